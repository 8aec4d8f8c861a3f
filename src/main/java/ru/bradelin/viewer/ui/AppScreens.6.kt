/*
 * Turns touch gestures on a remote screen into viewport changes and input events sent through
 * SessionEngine. Compose state values hold the pan origin, zoom, display mode and virtual cursor
 * position, and the small read and write helpers are the only code here that touches them.
 * Relative moves update the cursor in remote pixel units, scroll the view to keep the cursor away
 * from the edges, then send a mouse move. Clicks use either the virtual cursor or the last direct
 * touch. Pinch, pan and preset changes all pass every new origin through clampContentOrigin or
 * centeredOrigin.
 */
package ru.bradelin.viewer.ui

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import kotlin.math.abs
import kotlin.math.roundToInt
import ru.bradelin.viewer.media.InputEvent
import ru.bradelin.viewer.media.InputEventType
import ru.bradelin.viewer.session.SessionEngine
import ru.bradelin.viewer.session.SessionUiState

// Remote screen helpers that read and write viewport size, content origin, touch position,
// cursor position and zoom, send keyboard input, and map, clamp and pan the remote view.
// Declared elsewhere in this file and used here:
//   private fun setDisplayMode(state: MutableState<RemoteDisplayMode>, mode: RemoteDisplayMode)
//   private fun setZoom(state: MutableFloatState, zoom: Float)
//   internal fun setTouchOffset(state: MutableState<Offset?>, offset: Offset?)
//   private fun setLastClickTime(state: MutableLongState, time: Long)
//   private fun setCursorX(state: MutableFloatState, x: Float)
//   private fun setCursorY(state: MutableFloatState, y: Float)

// ── State helpers ────────────────────────────────────────────────────────────

private fun readViewportSize(state: MutableState<IntSize>): IntSize = state.value

/**
 * Writing a MutableState notifies Compose readers of the new value, so each writer here can cause
 * recomposition of code that reads the same state.
 */
private fun writeViewportSize(
    state: MutableState<IntSize>,
    value: IntSize,
) {
    state.value = value
}

private fun readDisplayMode(state: MutableState<RemoteDisplayMode>): RemoteDisplayMode = state.value

private fun readZoom(state: MutableFloatState): Float = state.floatValue

private fun readTouch(state: MutableState<Offset>): Offset = state.value

private fun writeTouch(
    state: MutableState<Offset>,
    value: Offset,
) {
    state.value = value
}

internal fun readTouchOffset(state: MutableState<Offset?>): Offset? = state.value

private fun readFlag44(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag45(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readText47(state: MutableState<String>): String = state.value

private fun readFlag50(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag51(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readQuality53(state: MutableState<RemoteQuality>): RemoteQuality = state.value

private fun readFlag56(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag57(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readLong59(state: MutableLongState): Long = state.longValue

private fun readLong62(state: MutableLongState): Long = state.longValue

private fun readInt65(state: MutableState<Int>): Int = state.value

private fun writeInt66(
    state: MutableState<Int>,
    value: Int,
) {
    state.value = value
}

private fun readLong68(state: MutableLongState): Long = state.longValue

private fun readFlag71(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag72(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readLong74(state: MutableLongState): Long = state.longValue

private fun readLong77(state: MutableLongState): Long = state.longValue

private fun readFloat80(state: MutableState<Float?>): Float? = state.value

private fun readIntState83(state: MutableIntState): Int = state.intValue

/**
 * Sends one key event: action 1 for press and 0 for release, with zero coordinates and the key
 * code and modifier bits passed straight through.
 */
private fun sendHostKey(engine: SessionEngine, pressed: Boolean, keyCode: Int, modifiers: Int) {
    engine.sendInput(InputEvent(InputEventType.Key, if (pressed) 1 else 0, 0, 0, keyCode, modifiers))
}

/**
 * Types text one character at a time, using the character code as the payload rather than a key
 * code; NUL characters are skipped.
 */
private fun sendHostText(engine: SessionEngine, text: String) {
    text.forEach { character ->
        if (character != '\u0000') {
            // Every character is sent as a press followed by a release, so the host sees two
            // KeyText events per character.
            engine.sendInput(InputEvent(InputEventType.KeyText, 1, 0, 0, 0, character.code))
            engine.sendInput(InputEvent(InputEventType.KeyText, 0, 0, 0, 0, character.code))
        }
    }
}

/**
 * A negative or zero count sends nothing, because count is raised to at least 0 before repeating.
 */
private fun sendHostBackspace(engine: SessionEngine, count: Int = 1) {
    repeat(count.coerceAtLeast(0)) {
        // 8 is the backspace key code
        sendHostKey(engine, true, 8, 0)
        sendHostKey(engine, false, 8, 0)
    }
}

private fun readFlag92(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag93(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

internal fun readInputMode95(state: MutableState<RemoteInputMode>): RemoteInputMode = state.value

private fun readCursorX(state: MutableFloatState): Float = state.floatValue

private fun readCursorY(state: MutableFloatState): Float = state.floatValue

internal fun readLong104(state: MutableState<Long>): Long = state.value

internal fun writeLong105(
    state: MutableState<Long>,
    value: Long,
) {
    state.value = value
}

private fun readFlag107(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag108(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readFlag110(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlag111(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readIntState113(state: MutableIntState): Int = state.intValue

/**
 * Stores the touch point in touchOffset before mapping it, so the stored value changes even when
 * the result is null because there is no viewport.
 */
private fun mapToRemote(
    viewport: RemoteViewport?,
    touchOffset: MutableState<Offset?>,
    touch: Offset,
): Pair<Short, Short>? {
    setTouchOffset(touchOffset, touch)
    return viewport?.mapTouchToRemote(touch)
}

// ── Virtual cursor helpers ────────────────────────────────────────────────────

private fun cursorCoords(
    nativeWidth: Int,
    nativeHeight: Int,
    cursorX: MutableFloatState,
    cursorY: MutableFloatState,
): Pair<Short, Short> =
    Pair(
        readCursorX(cursorX)
            .roundToInt()
            .coerceIn(0, nativeWidth - 1)
            .toShort(),
        readCursorY(cursorY)
            .roundToInt()
            .coerceIn(0, nativeHeight - 1)
            .toShort(),
    )

/**
 * Shifts the pan origin so the virtual cursor stays at least the edge margin inside the visible
 * area. The view only moves along an axis where the scaled content is larger than the viewport.
 */
private fun edgeScrollToCursor(
    contentWidth: Int,
    zoom: Float,
    contentHeight: Int,
    density: Density,
    topInset: Int,
    nativeWidth: Int,
    nativeHeight: Int,
    viewportSize: MutableState<IntSize>,
    touchOffset: MutableState<Offset>,
    cursorX: MutableFloatState,
    cursorY: MutableFloatState,
) {
    // With no measured viewport there is no visible area to scroll within, so nothing is changed.
    if (readViewportSize(viewportSize).width <= 0 ||
        readViewportSize(viewportSize).height <= 0
    ) {
        return
    }
    val fullScaledWidth = contentWidth * zoom
    val fullScaledHeight = contentHeight * zoom
    // Keep the cursor at least 100dp away from the viewport edges
    val edgeScrollPx = density.density * 100f
    // The stored origin is clamped before use, so an out-of-range origin does not skew where the
    // cursor is placed on screen.
    val fixedOrigin = readTouch(touchOffset)
    val origin =
        clampContentOrigin(
            fixedOrigin,
            readViewportSize(viewportSize),
            fullScaledWidth,
            fullScaledHeight,
            topInset.toFloat(),
        )
    // The cursor position becomes a 0..1 fraction of the native size, which is then scaled by the
    // zoomed content size to get its screen position.
    val fracX = (readCursorX(cursorX) / nativeWidth).coerceIn(0f, 1f)
    val fracY = (readCursorY(cursorY) / nativeHeight).coerceIn(0f, 1f)
    val cursorScreenX = origin.x + fracX * fullScaledWidth
    val cursorScreenY = origin.y + fracY * fullScaledHeight
    // The top inset is taken off the vertical space, and the result is kept at 1 or more so later
    // comparisons still work when the inset fills the viewport.
    val visibleHeight = (readViewportSize(viewportSize).height - topInset).toFloat().coerceAtLeast(1f)

    var scrollX = 0f
    var scrollY = 0f
    // For example, at density 2 the margin is 200px; in a 1000px-wide viewport a cursor at x=900
    // passes the 800 limit, so scrollX is 800−900 = −100 and the content moves 100px left.
    if (fullScaledWidth > readViewportSize(viewportSize).width) {
        if (cursorScreenX < edgeScrollPx) {
            scrollX = edgeScrollPx - cursorScreenX
        } else if (cursorScreenX > readViewportSize(viewportSize).width - edgeScrollPx) {
            scrollX = (readViewportSize(viewportSize).width - edgeScrollPx) - cursorScreenX
        }
    }
    if (fullScaledHeight > visibleHeight) {
        if (cursorScreenY < edgeScrollPx) {
            scrollY = edgeScrollPx - cursorScreenY
        } else if (cursorScreenY > visibleHeight - edgeScrollPx) {
            scrollY = (visibleHeight - edgeScrollPx) - cursorScreenY
        }
    }
    // The origin is written only when a scroll is needed, and it is clamped again so the scroll
    // cannot move the content past its allowed bounds.
    if (scrollX != 0f || scrollY != 0f) {
        writeTouch(
            touchOffset,
            clampContentOrigin(
                Offset(origin.x + scrollX, origin.y + scrollY),
                readViewportSize(viewportSize),
                fullScaledWidth,
                fullScaledHeight,
                topInset.toFloat(),
            ),
        )
    }
}

/**
 * Moves the virtual cursor by a screen delta converted to dp, so finger travel feels the same at
 * any density. For example, 30px at density 3 moves the cursor 10 remote pixels, times the sign
 * for that axis.
 */
private fun applyRelativeMove(
    deltaScreenPx: Float,
    density: Density,
    nativeWidth: Int,
    nativeHeight: Int,
    engine: SessionEngine,
    cursorMoving: MutableState<Boolean>,
    cursorX: MutableFloatState,
    cursorY: MutableFloatState,
    contentWidth: Int,
    zoom: Float,
    contentHeight: Int,
    topInset: Int,
    viewportSize: MutableState<IntSize>,
    touchOffset: MutableState<Offset>,
    deltaXSign: Float,
    deltaYSign: Float,
    buttons: Int,
) {
    val deltaDp = deltaScreenPx / density.density
    // The moving flag is set to true here and is never cleared by this function.
    writeFlag108(cursorMoving, true)
    // The cursor is kept within 0..native−1 on each axis, which matches the range cursorCoords
    // rounds into.
    setCursorX(
        cursorX,
        (readCursorX(cursorX) + deltaXSign * deltaDp).coerceIn(0f, (nativeWidth - 1).toFloat()),
    )
    setCursorY(
        cursorY,
        (readCursorY(cursorY) + deltaYSign * deltaDp).coerceIn(0f, (nativeHeight - 1).toFloat()),
    )
    // Edge scrolling runs after the cursor update so it works from the new cursor position.
    edgeScrollToCursor(
        contentWidth,
        zoom,
        contentHeight,
        density,
        topInset,
        nativeWidth,
        nativeHeight,
        viewportSize,
        touchOffset,
        cursorX,
        cursorY,
    )
    // The move is sent with the rounded and clamped cursor position, along with any buttons
    // currently held.
    val (remoteX, remoteY) = cursorCoords(nativeWidth, nativeHeight, cursorX, cursorY)
    moveMouse(engine, buttons, remoteX, remoteY)
}

private fun clickAt(
    state: SessionUiState,
    engine: SessionEngine,
    nativeWidth: Int,
    nativeHeight: Int,
    viewport: RemoteViewport?,
    inputMode: MutableState<RemoteInputMode>,
    cursorX: MutableFloatState,
    cursorY: MutableFloatState,
    lastTouchMs: MutableLongState,
    touchOffset: MutableState<Offset?>,
    buttons: Int,
) {
    // Clicks go to the virtual cursor in Trackpad mode or when the session reports cursor state;
    // otherwise they go to a touch point on screen.
    val useVirtualCursor =
        readInputMode95(
            inputMode,
        ) == RemoteInputMode.Trackpad || state.hasCursorState
    var directTouch: Offset? = null
    val (remoteX, remoteY) =
        if (useVirtualCursor) {
            cursorCoords(nativeWidth, nativeHeight, cursorX, cursorY)
        } else {
            // The last touch is used if there is one, otherwise the viewport centre; with neither,
            // the function returns and no click is sent.
            val touch = readTouchOffset(touchOffset) ?: viewport?.centerTouch() ?: return
            directTouch = touch
            // If the direct mapping gives null, mapToRemote stores the touch and tries again; a
            // second null ends the click without sending anything.
            viewport?.mapTouchToRemote(touch) ?: mapToRemote(viewport, touchOffset, touch) ?: return
        }
    // Because directTouch is only set in the touch branch, a null value shows that the click used
    // the virtual cursor.
    val logMessage =
        if (directTouch == null) {
            "toolbar-click mode=trackpad btn=$buttons remote=${remoteX.toInt()},${remoteY.toInt()} native=${nativeWidth}x$nativeHeight"
        } else {
            "toolbar-click mode=direct btn=$buttons touch=${directTouch.x},${directTouch.y} remote=${remoteX.toInt()},${remoteY.toInt()}"
        }
    engine.uiLog(
        "input",
        logMessage,
    )
    clickMouse(
        engine,
        buttons,
        remoteX,
        remoteY,
    )
    // The click time is recorded only when buttons is exactly 1.
    if (buttons == 1) {
        setLastClickTime(lastTouchMs, System.currentTimeMillis())
    }
}

/**
 * Pans by moving the current viewport's left and top by dx and dy, clamped to the zoomed content.
 * Nothing changes when there is no viewport.
 */
private fun applyViewPan(
    contentWidth: Int,
    zoom: Float,
    contentHeight: Int,
    viewport: RemoteViewport?,
    topInset: Int,
    viewportSize: MutableState<IntSize>,
    touchOffset: MutableState<Offset>,
    dx: Float,
    dy: Float,
) {
    val fullScaledWidth = contentWidth * zoom
    val fullScaledHeight = contentHeight * zoom
    val pannedViewport = viewport ?: return
    writeTouch(
        touchOffset,
        clampContentOrigin(
            Offset(pannedViewport.left + dx, pannedViewport.top + dy),
            readViewportSize(viewportSize),
            fullScaledWidth,
            fullScaledHeight,
            topInset.toFloat(),
        ),
    )
}

private fun applyPinchZoom(
    contentWidth: Int,
    contentHeight: Int,
    zoom: Float,
    viewportSize: MutableState<IntSize>,
    touchOffset: MutableState<Offset>,
    zoomState: MutableFloatState,
    displayMode: MutableState<RemoteDisplayMode>,
    focusPx: Offset,
    zoomChange: Float,
) {
    // An unmeasured viewport or empty content would give meaningless zoom limits, so the pinch is
    // ignored.
    if (contentWidth <= 0 || contentHeight <= 0 || readViewportSize(viewportSize).width <= 0) {
        return
    }
    val newZoom =
        (zoom * zoomChange).coerceIn(
            minZoom(readViewportSize(viewportSize), contentWidth, contentHeight),
            maxZoom(readViewportSize(viewportSize), contentWidth, contentHeight),
        )
    // Changes under 0.0001 are dropped, so a pinch stuck at a zoom limit leaves origin and mode as
    // they are.
    if (abs(newZoom - zoom) < 0.0001f) return
    val fitZoomValue = fitZoom(readViewportSize(viewportSize), contentWidth, contentHeight)
    // At or below fit zoom, the content is centred. Above fit zoom, panAfterZoom works out the
    // origin from the old and new zoom, the current origin and the pinch focus point.
    val fixedOrigin =
        if (newZoom <= fitZoomValue + 0.0001f) {
            centeredOrigin(
                readViewportSize(viewportSize),
                contentWidth * newZoom,
                contentHeight * newZoom,
            )
        } else {
            panAfterZoom(
                readViewportSize(viewportSize),
                contentWidth,
                contentHeight,
                zoom,
                newZoom,
                readTouch(touchOffset),
                focusPx,
            )
        }
    writeTouch(touchOffset, fixedOrigin)
    setZoom(zoomState, newZoom)
    // The mode follows whichever preset the new zoom is closer to, and a tie goes to ActualSize.
    // For example, zoom 0.8 with fit 0.5 gives distances 0.2 and 0.3, so the mode is ActualSize.
    setDisplayMode(
        displayMode,
        if (abs(newZoom - 1f) <= abs(newZoom - fitZoomValue)) {
            RemoteDisplayMode.ActualSize
        } else {
            RemoteDisplayMode.Fit
        },
    )
}

/**
 * Applies a preset's zoom and recentres the content; unlike pinch, the preset zoom is not held
 * within minZoom and maxZoom.
 */
private fun setDisplayPreset(
    contentWidth: Int,
    contentHeight: Int,
    displayMode: MutableState<RemoteDisplayMode>,
    viewportSize: MutableState<IntSize>,
    zoomState: MutableFloatState,
    touchOffset: MutableState<Offset>,
    mode: RemoteDisplayMode,
) {
    setDisplayMode(displayMode, mode)
    val nextZoom =
        when (mode) {
            RemoteDisplayMode.Fit -> fitZoom(readViewportSize(viewportSize), contentWidth, contentHeight)
            RemoteDisplayMode.ActualSize -> actualZoom()
        }
    setZoom(zoomState, nextZoom)
    // The zoom state is read back after setZoom, so the centring uses the preset zoom that was
    // just applied and not an older value.
    writeTouch(
        touchOffset,
        centeredOrigin(
            readViewportSize(viewportSize),
            contentWidth * readZoom(zoomState),
            contentHeight * readZoom(zoomState),
        ),
    )
}
