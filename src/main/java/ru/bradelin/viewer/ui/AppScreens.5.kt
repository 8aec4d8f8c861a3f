/*
 * Shows the remote desktop session. It draws the latest host frame scaled into the viewport, turns
 * touch gestures into host mouse input and forwards soft-keyboard edits and hardware keys to the
 * host. Screen-local state lives in remembered Compose variables. Keyed LaunchedEffects react to
 * the session snapshot, the viewport size and the IME inset, so the zoom fit, keyboard-aware
 * panning, the cursor position and monitor-switch tracking stay consistent. Gesture handlers read
 * the current logic through rememberUpdatedState, and toolbar actions both change that state and
 * persist preferences in TokenStore.
 */
package ru.bradelin.viewer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateCentroid
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import ru.bradelin.viewer.R
import ru.bradelin.viewer.TokenStore
import ru.bradelin.viewer.media.WinVkMap
import ru.bradelin.viewer.session.SessionEngine
import ru.bradelin.viewer.session.SessionStatus
import ru.bradelin.viewer.session.SessionUiState

/**
 * Reads the session only through the immutable state snapshot and sends all input through engine.
 * Preferences for the keyboard, quality, input mode, sensitivity and toolbar pin are loaded from
 * tokens once and written back whenever they are toggled.
 */
@Composable
private fun RemoteScreen(
    state: SessionUiState,
    engine: SessionEngine,
    tokens: TokenStore,
    onDisconnect: () -> Unit,
    onUploadLog: () -> Unit,
) {
    // Stays IntSize.Zero until onSizeChanged reports a measurement, which is why several effects
    // below check for a positive width or height first.
    var viewSize by remember { mutableStateOf(IntSize.Zero) }
    var displayMode by remember { mutableStateOf(RemoteDisplayMode.Fit) }
    // A zoom of 0 means "not fitted yet"; the first-fit effect replaces it and effectiveZoom falls
    // back to the fit scale meanwhile.
    var zoom by remember { mutableFloatStateOf(0f) }
    // Origin of the scaled content in view pixels, as produced by centeredOrigin and
    // clampContentOrigin and consumed by computeViewport.
    var panOffset by remember { mutableStateOf(Offset.Zero) }
    var lastTouch by remember { mutableStateOf<Offset?>(null) }
    var keyboardVisible by remember { mutableStateOf(false) }
    // Mirrors the hidden text field's content; every edit is diffed against it, and it is emptied
    // whenever the keyboard opens or closes so a new session of typing starts from nothing.
    var imeBuffer by remember { mutableStateOf("") }
    var autoKeyboard by remember { mutableStateOf(tokens.autoKeyboard) }
    var quality by remember { mutableStateOf(RemoteQuality.fromTradeoff(tokens.encodeTradeoff)) }
    var monitorSwitching by remember { mutableStateOf(false) }
    // Monitor-switch bookkeeping: the start time drives the 10 s timeout, the ack time stays 0
    // until the host reports a different active monitor, the previous index is what that change is
    // compared against, and the frame base is the frameSeq seen at the moment of the ack.
    var monitorSwitchStartedAt by remember { mutableLongStateOf(0L) }
    var monitorAckedAt by remember { mutableLongStateOf(0L) }
    var monitorPrevActive by remember { mutableStateOf(0) }
    var monitorAckFrameBase by remember { mutableLongStateOf(0L) }

    // Снимаем статус переключения экрана только когда хост подтвердил новый
    // активный экран (смена activeMonitor) И пришёл уже реально другой кадр
    // (frameSeq растёт относительно кадра в момент подтверждения). Просто
    // получения одного кадра мало — он может быть остаточным со старого
    // экрана. Жёсткая страховка — 10с таймаут.
    LaunchedEffect(state.activeMonitor) {
        // Example: the previous active monitor is 0 and monitor 1 is requested; when
        // state.activeMonitor becomes 1 while frameSeq is 500, the ack is stamped with base 500.
        if (monitorSwitching && state.activeMonitor != monitorPrevActive) {
            monitorAckedAt = System.currentTimeMillis()
            monitorAckFrameBase = state.frameSeq
        }
    }
    // Keyed on frameSeq, so it reruns on every new frame; Compose cancels the running coroutine
    // each time, so the timeout is always measured from monitorSwitchStartedAt rather than from
    // the latest rerun.
    LaunchedEffect(monitorSwitching, state.frameSeq, monitorAckedAt) {
        if (!monitorSwitching) return@LaunchedEffect
        // Continuing the example, the first frame with frameSeq 501 or higher after the ack clears
        // the switching state.
        if (monitorAckedAt != 0L && state.frameSeq > monitorAckFrameBase) {
            monitorSwitching = false
            return@LaunchedEffect
        }
        // Remaining timeout budget; a switch started 7 000 ms ago waits a further 3 000 ms.
        val left = 10_000L - (System.currentTimeMillis() - monitorSwitchStartedAt)
        if (left <= 0L) { monitorSwitching = false; return@LaunchedEffect }
        delay(left)
        // Both conditions are checked again after the wait, so a switch that has since finished or
        // been restarted is not cleared by a stale timer.
        if (monitorSwitching && System.currentTimeMillis() - monitorSwitchStartedAt >= 10_000L) {
            monitorSwitching = false
        }
    }

    // Set only after a positive IME inset has been seen, so a zero inset can close the toggle only
    // after the keyboard was really observed open.
    var sawImeOpen by remember { mutableStateOf(false) }
    var lastKbCloseAt by remember { mutableLongStateOf(0L) }
    var lastLeftClickAt by remember { mutableLongStateOf(0L) }
    // Vertical pan saved when the keyboard starts covering the view and restored when it stops;
    // null means nothing has been saved.
    var panBeforeImeY by remember { mutableStateOf<Float?>(null) }
    // Tallest viewport height measured while no keyboard was shown; it is the reference used to
    // detect a shrunken viewport.
    var idleViewH by remember { mutableIntStateOf(0) }
    val imeFocus = remember { FocusRequester() }
    val surfaceFocus = remember { FocusRequester() }
    val softKeyboard = LocalSoftwareKeyboardController.current
    val density = LocalDensity.current
    // IME inset in pixels; it is 0 whenever the window reports no keyboard inset.
    val imeBottom = WindowInsets.ime.getBottom(density)

    // Запоминаем наибольшую высоту вьюпорта, пока клавиатура скрыта.
    LaunchedEffect(viewSize.height, keyboardVisible, imeBottom) {
        // Only ever grows, so a temporary small measurement never lowers the reference height.
        if (!keyboardVisible && imeBottom == 0 && viewSize.height > 0) {
            idleViewH = maxOf(idleViewH, viewSize.height)
        }
    }

    // Часть вьюпорта, закрытая клавиатурой: по IME-инсету, а если его нет —
    // по тому, насколько вьюпорт сжался относительно высоты без клавиатуры.
    val kbShrunk = idleViewH > 0 && viewSize.height < idleViewH - 24
    val imeCoverPx = if (imeBottom > 0) imeBottom
        else if (keyboardVisible && kbShrunk) idleViewH - viewSize.height else 0

    // Runs once for each change of the toggle; the toggle is the single source of truth for
    // opening and closing the keyboard here.
    LaunchedEffect(keyboardVisible) {
        if (!keyboardVisible) {
            // закрытие: фиксируем момент (ловушка ниже не даст сразу переоткрыть
            // IME), гасим клавиатуру и через кадр возвращаем фокус на поверхность.
            lastKbCloseAt = System.currentTimeMillis()
            softKeyboard?.hide()
            imeBuffer = ""
            // The same frame-length pause precedes the focus request on both paths, giving the
            // focus change time to apply after the keyboard is hidden or shown.
            delay(32)
            // requestFocus throws when the requester is not attached to a focusable node, so the
            // failure is swallowed instead of crashing the screen.
            runCatching { surfaceFocus.requestFocus() }
        } else {
            // открытие: фокус на поле ввода и показ клавиатуры.
            imeBuffer = ""
            // The hidden text field is composed only while keyboardVisible is true, so this pause
            // gives it time to enter composition and attach imeFocus before focus is requested.
            delay(32)
            runCatching { imeFocus.requestFocus() }
            softKeyboard?.show()
        }
    }

    // Синхронизация тумблера клавиатуры с IME-инсетом. Сразу после нашего
    // закрытия (lastKbCloseAt) 500 мс IME тумблер не переоткрывает.
    LaunchedEffect(imeBottom) {
        // Example: after a close at time t, an inset that is still positive at t+300 ms (for
        // instance while the keyboard animates away) does not reopen the toggle.
        if (imeBottom > 0) {
            val sinceClose = System.currentTimeMillis() - lastKbCloseAt
            if (!keyboardVisible && sinceClose < 500) return@LaunchedEffect
            sawImeOpen = true
            if (!keyboardVisible) keyboardVisible = true
        } else if (sawImeOpen) {
            sawImeOpen = false
            if (keyboardVisible) keyboardVisible = false
        }
    }
    // Авто-клавиатура: курсор стал текстовым (cursorShapeId == 1) в пределах
    // 600 мс после нашего левого клика → показываем клавиатуру. Только показ,
    // скрытие здесь не делается.
    LaunchedEffect(state.cursorShapeId, lastLeftClickAt, autoKeyboard) {
        if (!autoKeyboard) return@LaunchedEffect
        // With no click recorded yet, a text cursor alone never opens the keyboard.
        if (lastLeftClickAt == 0L) return@LaunchedEffect
        if (state.cursorShapeId == 1 && !keyboardVisible) {
            val since = System.currentTimeMillis() - lastLeftClickAt
            // The range also rejects a negative interval, so a clock that steps backwards does not
            // trigger the keyboard.
            if (since in 0L..600L) keyboardVisible = true
        }
    }

    var toolbarPinned by remember { mutableStateOf(tokens.toolbarPinned) }
    var inputMode by remember {
        // Any stored value other than "trackpad", including an unset one, starts in Direct mode.
        mutableStateOf(if (tokens.inputMode == "trackpad") RemoteInputMode.Trackpad else RemoteInputMode.Direct)
    }
    // Cursor position in host-native pixels; it is clamped against nativeW and nativeH before
    // being sent.
    var localCursorX by remember { mutableFloatStateOf(0f) }
    var localCursorY by remember { mutableFloatStateOf(0f) }
    var lastTrackpadTapUpMs by remember { mutableStateOf(0L) }
    // Тачпад: курсор «свой» после того, как мы поставили его в центр экрана хоста.
    var trackpadCursorOwned by remember { mutableStateOf(false) }
    var trackpadFingerDown by remember { mutableStateOf(false) }
    // Чувствительность тачпада в процентах
    var trackpadSensitivity by remember { mutableIntStateOf(tokens.trackpadSensitivity) }
    val trackpadGain = trackpadSensitivity / 100f

    // При входе в тачпад курсор снова центрируется (эффект ниже).
    LaunchedEffect(inputMode) {
        // Clearing ownership makes the next effect recenter the cursor each time trackpad mode is
        // entered.
        if (inputMode == RemoteInputMode.Trackpad) trackpadCursorOwned = false
    }

    // Прямой режим: локальный курсор следует за курсором хоста. Тачпад: если
    // курсор ещё не наш и палец не на экране — ставим его в центр экрана хоста.
    LaunchedEffect(inputMode, state.nativeW, state.nativeH, trackpadCursorOwned, trackpadFingerDown) {
        if (inputMode != RemoteInputMode.Trackpad) {
            if (state.hasCursorState) {
                localCursorX = state.cursorX.toFloat()
                localCursorY = state.cursorY.toFloat()
            }
            return@LaunchedEffect
        }
        // Waits for a known host size and a lifted finger, so the cursor never jumps to the centre
        // in the middle of a drag.
        if (!trackpadCursorOwned && !trackpadFingerDown && state.nativeW > 1 && state.nativeH > 1) {
            localCursorX = state.nativeW / 2f
            localCursorY = state.nativeH / 2f
            trackpadCursorOwned = true
            // Clamped to 0..size-1 and narrowed to Short for moveMouse; on a 1920×1080 host this
            // sends (960, 540).
            val x = localCursorX.roundToInt().coerceIn(0, state.nativeW - 1).toShort()
            val y = localCursorY.roundToInt().coerceIn(0, state.nativeH - 1).toShort()
            // The first argument is the button state; 0 here is the same no-button form used to
            // release after a tap.
            engine.moveMouse(0, x, y)
        }
    }
    // Keyed on the host cursor coordinates, so in Direct mode the local cursor follows every host
    // update, while the effect above only reacts to mode and size changes.
    LaunchedEffect(state.cursorX, state.cursorY, state.hasCursorState, inputMode) {
        if (inputMode != RemoteInputMode.Trackpad && state.hasCursorState) {
            localCursorX = state.cursorX.toFloat()
            localCursorY = state.cursorY.toFloat()
        }
    }

    val frame = state.frame
    // Drawing a recycled Bitmap throws, so a recycled frame is treated the same as no frame.
    val frameOk = frame != null && !frame.isRecycled
    // Reconnect messages take priority even when a frame is still on screen; otherwise a valid
    // frame shows the connected text.
    val connectionText = when {
        state.message.startsWith("Восстановление") ||
            state.message.startsWith("Переподключение") -> state.message
        frameOk -> stringResource(R.string.remote_connected)
        state.status == SessionStatus.LinkCapped -> state.message
        else -> state.message.ifBlank { stringResource(R.string.remote_waiting_video) }
    }
    // Unlike the text above, LinkCapped is checked before frameOk here, so a capped link reports
    // Offline even while an old frame remains visible.
    val status = when {
        state.message.startsWith("Восстановление") ||
            state.message.startsWith("Переподключение") -> RemoteStatus.Reconnecting
        state.status == SessionStatus.LinkCapped -> RemoteStatus.Offline
        frameOk -> RemoteStatus.Connected
        else -> RemoteStatus.Waiting
    }
    val picture = pictureSize(frame?.width ?: 0, frame?.height ?: 0, state.nativeW, state.nativeH)
    val frameW = picture.width
    val frameH = picture.height
    // Forced to at least 1, so an unknown host size of 0 never reaches the keyboard pan
    // calculation as zero.
    val nativeW = state.nativeW.coerceAtLeast(1)
    val nativeH = state.nativeH.coerceAtLeast(1)

    // Первый подбор масштаба: как только известны размер вьюпорта и кадра,
    // а зум ещё не задан — вписываем кадр и центрируем его.
    LaunchedEffect(viewSize, frameW, frameH) {
        // The zoom <= 0 guard makes this a one-time fit; later changes to the viewport or frame
        // size leave a chosen zoom alone.
        if (viewSize.width > 0 && frameW > 0 && frameH > 0 && zoom <= 0f) {
            zoom = fitZoom(viewSize, frameW, frameH)
            displayMode = RemoteDisplayMode.Fit
            val contentW = frameW * zoom
            val contentH = frameH * zoom
            panOffset = centeredOrigin(viewSize, contentW, contentH)
        }
    }

    // Сообщаем хосту размер вьюпорта и выбранное качество; при смене любого
    // из них шлём подсказку заново.
    LaunchedEffect(quality, viewSize) {
        // No hint is sent before the viewport is measured; after that, every size or quality
        // change sends the hint again with quality.tradeoff.
        if (viewSize.width > 0 && viewSize.height > 0) {
            engine.sendEncodeHint(0, viewSize.width, viewSize.height, quality.tradeoff)
        }
    }

    // Пока зум не задан, используем масштаб «вписать».
    val effectiveZoom = if (zoom > 0f) zoom else fitZoom(viewSize, frameW, frameH)

    // Вьюпорт зоны показа: окно кадра с учётом зума, панорамы и перекрытия
    // клавиатурой.
    val viewport = computeViewport(
        viewSize,
        frameW,
        frameH,
        state.nativeW,
        state.nativeH,
        effectiveZoom,
        panOffset,
        imeCoverPx,
    )

    // При появлении клавиатуры панорамируем так, чтобы курсор удалённого ПК
    // остался над её краем; при скрытии возвращаем прежнюю вертикаль панорамы.
    LaunchedEffect(imeCoverPx, keyboardVisible, localCursorY, viewSize, frameW, frameH, effectiveZoom, nativeH) {
        val contentW = frameW * effectiveZoom
        val contentH = frameH * effectiveZoom
        if (keyboardVisible && imeCoverPx > 0) {
            // Saved only on the first run with the keyboard covering the view, so reruns while
            // typing do not overwrite the original position.
            if (panBeforeImeY == null) panBeforeImeY = panOffset.y
            val target = panOriginToKeepRemotePointAbove(
                panOffset,
                viewSize,
                contentW,
                contentH,
                nativeW,
                nativeH,
                localCursorY.roundToInt(),
                (viewSize.height - imeCoverPx).toFloat().coerceAtLeast(1f),
            )
            if (target != panOffset) panOffset = target
            return@LaunchedEffect
        }
        val restoreY = panBeforeImeY
        panBeforeImeY = null
        if (restoreY != null) {
            // The saved Y is clamped again because the viewport size or zoom may have changed
            // while the keyboard was open.
            panOffset = clampContentOrigin(Offset(panOffset.x, restoreY), viewSize, contentW, contentH)
        }
    }

    // Актуальные обработчики для жестов (pointerInput не перезапускается при их смене).
    val pinchZoomFn = rememberUpdatedState({ centroid: Offset, factor: Float -> applyPinchZoom(centroid, factor) })
    val viewPanFn = rememberUpdatedState({ dx: Float, dy: Float -> applyViewPan(dx, dy) })
    val relativeMoveFn = rememberUpdatedState({ dx: Float, dy: Float, buttons: Int -> applyRelativeMove(dx, dy, buttons) })
    val mapTouchFn = rememberUpdatedState({ pos: Offset -> mapToRemote(pos) })
    val cursorFn = rememberUpdatedState({ cursorCoords() })
    // Stamps the click time that the auto-keyboard effect compares against its 600 ms window.
    val noteLeftClickFn = rememberUpdatedState({ lastLeftClickAt = System.currentTimeMillis() })
    val zoomNow = rememberUpdatedState(effectiveZoom)
    val fitNow = rememberUpdatedState(fitZoom(viewSize, frameW, frameH))
    val dens = density.density

    // The surface itself is focusable, so focus has somewhere to return when the hidden text field
    // goes away.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(if (state.frame == null) MaterialTheme.colorScheme.background else Color.Black)
            .clipToBounds()
            .focusRequester(surfaceFocus)
            .focusable()
            .onSizeChanged { viewSize = it }
            .pointerInput(inputMode, dens) {
                awaitEachGesture {
                    // requireUnconsumed = false lets a gesture start even if another handler
                    // already consumed the down event.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    val trackpad = inputMode == RemoteInputMode.Trackpad
                    if (trackpad) trackpadFingerDown = true
                    var travelled = 0f
                    var multiTouch = false
                    while (true) {
                        val event = awaitPointerEvent()
                        val pressed = event.changes.filter { it.pressed }
                        if (pressed.isEmpty()) break
                        // Once a second finger has appeared, multiTouch stays set for the rest of
                        // the gesture, so returning to one finger neither moves the pointer nor
                        // produces a tap.
                        if (pressed.size > 1) {
                            // два пальца: зум и панорама вьюпорта
                            multiTouch = true
                            pinchZoomFn.value(event.calculateCentroid(), event.calculateZoom())
                            val pan = event.calculatePan()
                            viewPanFn.value(pan.x, pan.y)
                        } else if (!multiTouch) {
                            val delta = pressed[0].positionChange()
                            // Path length accumulates over the whole gesture. Example: if the slop
                            // were 8 px, three 3 px moves give 3, 6 and 9, and only the third move
                            // is applied, so the first 6 px are dropped.
                            travelled += delta.getDistance()
                            if (travelled > viewConfiguration.touchSlop) {
                                // In trackpad mode one finger moves the pointer relatively with no
                                // button held; in Direct mode it pans the view instead.
                                if (trackpad) relativeMoveFn.value(delta.x, delta.y, 0)
                                else viewPanFn.value(delta.x, delta.y)
                            }
                        }
                        // Every change is consumed so no other handler reacts to the same touches.
                        event.changes.forEach { it.consume() }
                    }
                    if (trackpad) trackpadFingerDown = false
                    if (!multiTouch && travelled <= viewConfiguration.touchSlop) {
                        // тап: левый клик в позиции курсора (тачпад) или под пальцем
                        val (x, y) = if (trackpad) cursorFn.value() else mapTouchFn.value(down.position)
                        noteLeftClickFn.value()
                        // A press with button state 1 followed at once by a release with 0, both
                        // at the same point, gives a single left click.
                        engine.moveMouse(1, x, y)
                        engine.moveMouse(0, x, y)
                        if (trackpad) lastTrackpadTapUpMs = System.currentTimeMillis()
                    }
                }
            }
    ) {
        if (frameOk) {
            viewport?.let { vp ->
                key(state.frameSeq) {
                    Image(
                        bitmap = frame!!.asImageBitmap(),
                        contentDescription = stringResource(R.string.remote_desktop),
                        modifier = Modifier
                            .layout { measurable, constraints ->
                                val drawWidth = vp.drawW.roundToInt().coerceAtLeast(1)
                                val drawHeight = vp.drawH.roundToInt().coerceAtLeast(1)
                                val placeable = measurable.measure(Constraints.fixed(drawWidth, drawHeight))
                                layout(constraints.maxWidth, constraints.maxHeight) {
                                    placeable.place(0, 0)
                                }
                            },
                        contentScale = ContentScale.FillBounds,
                    )
                }
            }
        } else {
            Column(modifier = Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                // A capped link shows only the error message, with no spinner, because no video is
                // expected.
                if (state.status == SessionStatus.LinkCapped) {
                    Text(state.message, modifier = Modifier.padding(24.dp), color = MaterialTheme.colorScheme.error)
                } else {
                    CircularProgressIndicator()
                    Spacer(Modifier.height(12.dp))
                    Text(connectionText, color = MaterialTheme.colorScheme.onBackground)
                }
            }
        }
        // Курсор удалённой мыши поверх кадра.
        HostCursorOverlay(
            viewport,
            localCursorX.roundToInt(),
            localCursorY.roundToInt(),
            inputMode == RemoteInputMode.Trackpad || state.hasCursorState,
            state.cursorShapeId,
            state.cursorShapes,
        )
        // The field exists only while the toggle is on, which is also what attaches imeFocus for
        // the open path above.
        if (keyboardVisible) {
            // Невидимое поле ввода для IME: изменения буфера уходят на хост
            // «дельтой» (новые символы / количество backspace).
            BasicTextField(
                value = imeBuffer,
                onValueChange = { newValue ->
                    // дельта относительно предыдущего буфера: общий префикс не трогаем
                    val common = newValue.commonPrefixWith(imeBuffer).length
                    val back = imeBuffer.length - common
                    if (back > 0) engine.sendHostBackspace(back)
                    if (newValue.length > common) engine.sendHostText(newValue.substring(common))
                    imeBuffer = if (newValue.length > 80) "" else newValue
                },
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(1.dp)
                    .alpha(0.01f)
                    .focusRequester(imeFocus)
                    // Клавиши, известные WinVkMap, уходят на хост как VK/скан-коды;
                    // остальные идут в поле ввода.
                    .onPreviewKeyEvent { ke ->
                        val vk = WinVkMap.fromKeyEvent(ke.nativeKeyEvent)
                            ?: return@onPreviewKeyEvent false  // обычная печать: дальше в поле ввода
                        // Both key-down and key-up events are sent, with the down flag saying
                        // which one it is.
                        val down = ke.nativeKeyEvent.action == android.view.KeyEvent.ACTION_DOWN
                        engine.sendHostKey(down, vk.first, vk.second)
                        true  // съели: в поле ввода НЕ идёт
                    },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = {
                    engine.sendHostText("\n")
                    // Явное «готово»: гасим клавиатуру сразу.
                    softKeyboard?.hide()
                    keyboardVisible = false
                })
            )
        }
        // Затемнение на время переключения экрана хоста.
        if (monitorSwitching) {
            // Dims the picture by 30 % while a monitor switch is pending.
            Box(modifier = Modifier.matchParentSize().background(Color.Black.copy(alpha = 0.3f)))
        }
        // RemoteIslandActions is built from positional arguments, so the order of the values and
        // callbacks below must match its parameter order.
        RemoteToolbarIsland(
            RemoteIslandActions(
                displayMode,
                inputMode,
                keyboardVisible,
                autoKeyboard,
                quality,
                state.monitors.map { monitor ->
                    RemoteMonitor(
                        monitor.index,
                        "#${monitor.index + 1} ${monitor.w}×${monitor.h}" + (if (monitor.primary) " *" else ""),
                        monitor.index == state.activeMonitor,
                    )
                },
                monitorSwitching,
                toolbarPinned,
                status,
                connectionText,
                trackpadSensitivity,
                { value: Int ->
                    trackpadSensitivity = value.coerceIn(50, 300)
                    tokens.trackpadSensitivity = trackpadSensitivity
                },
                {
                    // Toggles between the Fit and ActualSize presets.
                    setDisplayPreset(
                        if (displayMode == RemoteDisplayMode.Fit) RemoteDisplayMode.ActualSize else RemoteDisplayMode.Fit
                    )
                },
                {
                    inputMode = if (inputMode == RemoteInputMode.Direct) RemoteInputMode.Trackpad else RemoteInputMode.Direct
                    // Stored as the same strings that are read back when the screen is created.
                    tokens.inputMode = if (inputMode == RemoteInputMode.Trackpad) "trackpad" else "direct"
                },
                { clickAt(1) },
                { clickAt(2) },
                { keyboardVisible = !keyboardVisible },
                {
                    autoKeyboard = !autoKeyboard
                    tokens.autoKeyboard = autoKeyboard
                },
                {
                    // quality.next() picks the following quality level; its tradeoff is persisted
                    // and the hint effect resends it to the host.
                    val next = quality.next()
                    quality = next
                    tokens.encodeTradeoff = next.tradeoff
                },
                {
                    // Следующий экран хоста по кругу; повторно не жмём, пока идёт переключение.
                    val monitors = state.monitors
                    if (monitors.isNotEmpty() && !monitorSwitching) {
                        // Example with three monitors: if the active monitor sits at position 2
                        // the choice wraps to position 0; if it is not in the list, indexOfFirst
                        // gives -1, which is coerced to 0, and position 1 is chosen.
                        val current = monitors.indexOfFirst { it.index == state.activeMonitor }
                        val next = monitors[(current.coerceAtLeast(0) + 1) % monitors.size]
                        engine.selectMonitor(next.index)
                        // Records the current index to detect the host's acknowledgement and
                        // clears any older ack, so only a change after this request ends the
                        // switch.
                        monitorPrevActive = state.activeMonitor
                        monitorAckedAt = 0L
                        monitorSwitchStartedAt = System.currentTimeMillis()
                        monitorSwitching = true
                    }
                },
                onUploadLog,
                onDisconnect,
                {
                    // The pin state is persisted immediately, so it survives the next session.
                    toolbarPinned = !toolbarPinned
                    tokens.toolbarPinned = toolbarPinned
                },
            ),
            Modifier.align(Alignment.TopCenter),
        )
    }

}
