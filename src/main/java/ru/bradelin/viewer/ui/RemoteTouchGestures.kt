/*
 * Turns one touch sequence on the remote view, from the first finger down to the last finger up,
 * into mouse, wheel and local zoom or pan actions. Each pointer event is routed by how many
 * fingers are pressed: two or more go through a classifier that picks pinch-zoom, scroll or view
 * pan, and one finger drives cursor moves or left-button drags. The event where all fingers are up
 * decides between a release, a click, a double-click and a long-press right-click. Callbacks are
 * read through State.value at each use, so the latest lambdas apply. lastTrackpadTapUpMs carries
 * tap times across calls, which lets double-click and select-and-drag span two separate gestures.
 */
package ru.bradelin.viewer.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged
import ru.bradelin.viewer.session.SessionEngine
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.sign

/**
 * Handles one touch gesture on the remote view: taps, double taps, tap-drag, long press,
 * two-finger right-click, pinch-zoom, two-finger scroll and view pan, in trackpad or direct mode.
 * The state it reads and writes ([inputMode], [lastTrackpadTapUpMs], [lastTouch],
 * [trackpadFingerDown]) is owned by RemoteScreen and passed in.
 */
internal suspend fun AwaitPointerEventScope.remoteTouchGestures(
    cursorFn: State<() -> Pair<Short, Short>>,
    engine: SessionEngine,
    mapTouchFn: State<(Offset) -> Pair<Short, Short>?>,
    zoomNow: State<Float>,
    fitNow: State<Float>,
    pinchZoomFn: State<(Offset, Float) -> Unit>,
    dens: Float,
    viewPanFn: State<(Float, Float) -> Unit>,
    noteLeftClickFn: State<() -> Unit>,
    nativeW: Int,
    nativeH: Int,
    relativeMoveFn: State<(Float, Float, Int) -> Unit>,
    inputMode: MutableState<RemoteInputMode>,
    trackpadFingerDown: MutableState<Boolean>,
    lastTouch: MutableState<Offset?>,
    lastTrackpadTapUpMs: MutableState<Long>,
) {
    // requireUnconsumed = false lets the gesture start even if another handler has already
    // consumed the down event.
    val down = awaitFirstDown(requireUnconsumed = false)
    val trackpad = inputMode.value == RemoteInputMode.Trackpad
    // The flag stays true for the whole gesture and is cleared in the finally block, even if the
    // coroutine is cancelled.
    if (trackpad) trackpadFingerDown.value = true
    var lastPos: Offset = down.position
    lastTouch.value = down.position
    // This start time feeds both the double-tap candidate check below and heldMs on lift.
    val tapStartMs = System.currentTimeMillis()
    val touchSlop = viewConfiguration.touchSlop
    // In trackpad mode, a finger-down shortly after a tap is a select-and-drag candidate.
    val isDoubleTapCand = trackpad && (tapStartMs - lastTrackpadTapUpMs.value).let { it >= 1L && it < 350L }
    // Unspecified marks that no two-finger baseline exists yet; once set it is kept even after a
    // finger lifts, which the right-click check relies on.
    var pan0 = Offset.Unspecified
    // Holding a direct tap at least this long turns it into a right-click.
    val pressMs = 450L
    // A quick two-finger tap shorter than this is a right-click.
    val rightClickMaxMs = 300L
    var pressed = false
    var moved = false
    var scrollAcc = 0f
    var pinchDist0 = 0f
    // 0 = not yet classified, 1 = pinch-zoom, 2 = scroll, 3 = view pan
    var motionKind = 0
    var twoFingerTap = false
    var pinchStartMs = 0L
    var rightClickBroke = false
    // Two trackpad taps closer than this form a double-click.
    val doubleClickMs = 350L
    var peakedTwoFinger = false
    try {
        while (true) {
            val event = awaitPointerEvent()
            val pressedChanges = event.changes.filter { it.pressed }
            // Only the first two pressed pointers are used, and a third finger is ignored.
            if (pressedChanges.size >= 2) {
                // A second finger ends any held left button.
                if (pressed) {
                    // The held button is released where it was pressed from: at the cursor in
                    // trackpad mode, or at the mapped last touch in direct mode.
                    if (trackpad) {
                        val (cx, cy) = cursorFn.value()
                        releaseMouse(engine, MouseButtons.LEFT, cx, cy)
                    } else if (lastTouch.value != null) {
                        val remote = mapTouchFn.value(lastTouch.value!!)
                        if (remote != null) {
                            releaseMouse(engine, MouseButtons.LEFT, remote.first, remote.second)
                        }
                    }
                    pressed = false
                }
                val a = pressedChanges[0]
                val b = pressedChanges[1]
                val centroid = Offset(
                    (a.position.x + b.position.x) / 2f,
                    (a.position.y + b.position.y) / 2f,
                )
                val prevCentroid = Offset(
                    (a.previousPosition.x + b.previousPosition.x) / 2f,
                    (a.previousPosition.y + b.previousPosition.y) / 2f,
                )
                val dist = hypot(a.position.x - b.position.x, a.position.y - b.position.y)
                val prevDist = hypot(
                    a.previousPosition.x - b.previousPosition.x,
                    a.previousPosition.y - b.previousPosition.y,
                )
                // The first two-finger event fixes the baseline spread, centroid and time that all
                // later slop and classification checks compare against.
                if (pan0 == Offset.Unspecified) {
                    pinchStartMs = System.currentTimeMillis()
                    pinchDist0 = dist
                    pan0 = centroid
                }
                val distDelta = abs(dist - pinchDist0)
                val panDist = hypot(centroid.x - pan0.x, centroid.y - pan0.y)
                // Once either movement passes touch slop, nothing resets this, so the gesture can
                // no longer become a two-finger right-click.
                if (distDelta > touchSlop || panDist > touchSlop) rightClickBroke = true
                if (motionKind == 0) {
                    // For example, with a slop of 8, a spread change of 30 and a centroid shift of
                    // 10 give pinch, because 30 > 24 and 30 > 10. The classification is made once
                    // and kept until the gesture ends.
                    if (distDelta > 3f * touchSlop && distDelta > panDist) {
                        motionKind = 1
                    } else if (panDist > 2f * touchSlop) {
                        // Pan the local view only in direct mode while zoomed in past the fit level.
                        motionKind = if (trackpad || !(zoomNow.value > fitNow.value * 1.08f)) 2 else 3
                    }
                }
                when (motionKind) {
                    // Both spreads must exceed slop, so the scale ratio never divides by a
                    // near-zero distance. For example, prevDist 200 and dist 202 give scale 1.01,
                    // which passes the 0.004 dead band.
                    1 -> if (prevDist > touchSlop && dist > touchSlop) {
                        val scale = dist / prevDist
                        if (abs(scale - 1f) > 0.004f) {
                            pinchZoomFn.value(centroid, scale)
                        }
                    }
                    2 -> {
                        // Vertical centroid motion accumulates until it reaches one step. For
                        // example, with dens 2 the step is 56 px, and 130 px sends two wheel
                        // events and leaves 18 px for later.
                        scrollAcc += centroid.y - prevCentroid.y
                        val step = dens * 28f
                        while (abs(scrollAcc) >= step) {
                            // The wheel sign is opposite to the finger direction, so dragging down
                            // sends a negative value.
                            val wheel = if (scrollAcc > 0f) -120 else 120
                            if (trackpad) {
                                val (cx, _) = cursorFn.value()
                                mouseWheel(engine, cx, wheel.toShort())
                            } else {
                                val remote = mapTouchFn.value(centroid)
                                if (remote != null) {
                                    // In direct mode the pointer is first moved to the mapped
                                    // centroid, so the wheel acts at the fingers' location.
                                    moveMouse(engine, 0, remote.first, remote.second)
                                    mouseWheel(engine, remote.first, wheel.toShort())
                                }
                            }
                            scrollAcc -= sign(scrollAcc) * step
                        }
                    }
                    3 -> viewPanFn.value(centroid.x - prevCentroid.x, centroid.y - prevCentroid.y)
                }
                for (c in pressedChanges) {
                    // Only moved pointers are consumed, so other handlers do not also act on this
                    // motion.
                    if (c.positionChanged()) c.consume()
                }
                peakedTwoFinger = true
                continue
            }
            if (pressedChanges.isNotEmpty()) {
                val change = pressedChanges[0]
                // A short, stationary two-finger tap in trackpad mode is a right-click at the cursor.
                if (trackpad && !twoFingerTap && peakedTwoFinger && pan0 != Offset.Unspecified &&
                    motionKind == 0 && !rightClickBroke && pinchStartMs != 0L &&
                    System.currentTimeMillis() - pinchStartMs < rightClickMaxMs
                ) {
                    val (cx, cy) = cursorFn.value()
                    clickMouse(engine, MouseButtons.RIGHT, cx, cy)
                    // Zeroing the tap time keeps the next one-finger tap from pairing with this
                    // right-click as a double-click.
                    lastTrackpadTapUpMs.value = 0L
                    twoFingerTap = true
                }
                if (lastPos == Offset.Unspecified) {
                    lastPos = change.position
                    if (!trackpad) {
                        val remote = mapTouchFn.value(change.position)
                        if (remote != null) {
                            val (rx, ry) = remote
                            moveMouse(engine, 0, rx, ry)
                        }
                    }
                }
                val delta = change.position - lastPos
                // moved is set once the finger is farther than slop from the down point, however
                // small each event's step, and it stays true afterwards.
                val fromDown = change.position - down.position
                if (hypot(fromDown.x, fromDown.y) > touchSlop) moved = true
                lastPos = change.position
                lastTouch.value = change.position
                if (trackpad) {
                    // The second touch of a quick tap-then-drag presses button 1 at the cursor,
                    // and the relative moves below then carry the button flag 1, which gives
                    // select-and-drag.
                    if (isDoubleTapCand && moved && !pressed && !peakedTwoFinger) {
                        val (cx, cy) = cursorFn.value()
                        pressMouse(engine, MouseButtons.LEFT, cx, cy)
                        lastTrackpadTapUpMs.value = 0L
                        pressed = true
                    }
                    // Once two fingers have been seen, single-finger motion no longer moves the
                    // cursor, so the finger left behind after a pinch or scroll does nothing.
                    if (moved && !peakedTwoFinger) {
                        relativeMoveFn.value(delta.x, delta.y, if (pressed) MouseButtons.LEFT else 0)
                    }
                } else if (moved && !peakedTwoFinger) {
                    // In direct mode the first real movement presses button 1 at the touch-down
                    // point, and this and later moves drag with button flag 1.
                    if (!pressed) {
                        val remote = mapTouchFn.value(down.position)
                        if (remote != null) {
                            pressMouse(engine, MouseButtons.LEFT, remote.first, remote.second)
                            pressed = true
                        }
                    }
                    if (pressed) {
                        val remote = mapTouchFn.value(change.position)
                        if (remote != null) {
                            val (rx, ry) = remote
                            moveMouse(engine, MouseButtons.LEFT, rx, ry)
                        }
                    }
                }
                if (change.positionChanged()) change.consume()
                continue
            }
            // All fingers lifted.
            val heldMs = System.currentTimeMillis() - tapStartMs
            // Both fingers of a quick, stationary two-finger tap lifted in this same event: the
            // right-click above had no event with one finger left, so it is sent here.
            if (trackpad && !twoFingerTap && peakedTwoFinger && motionKind == 0 && !rightClickBroke &&
                System.currentTimeMillis() - pinchStartMs < rightClickMaxMs
            ) {
                val (cx, cy) = cursorFn.value()
                clickMouse(engine, MouseButtons.RIGHT, cx, cy)
                lastTrackpadTapUpMs.value = 0L
            }
            // A drag started in either mode ends here with a release, and noteLeftClickFn is
            // called.
            if (pressed) {
                if (trackpad) {
                    val (cx, cy) = cursorFn.value()
                    releaseMouse(engine, MouseButtons.LEFT, cx, cy)
                } else {
                    val touch = lastTouch.value
                    if (touch != null) {
                        val remote = mapTouchFn.value(touch)
                        if (remote != null) {
                            releaseMouse(engine, MouseButtons.LEFT, remote.first, remote.second)
                        }
                    }
                }
                noteLeftClickFn.value()
            } else if (!moved && !peakedTwoFinger && event.changes.none { it.isConsumed }) {
                // A tap counts only if nothing moved past slop and only one finger was ever down,
                // and not when a control drawn over the picture (the toolbar) took the lift.
                if (trackpad) {
                    val (cx, cy) = cursorFn.value()
                    engine.uiLog(
                        "input",
                        "trackpad-tap remote=$cx,$cy heldMs=$heldMs native=${nativeW}x$nativeH",
                    )
                    val now = System.currentTimeMillis()
                    // For example, a previous tap up at 1000 ms and this one at 1200 ms gives 200
                    // < 350, so a double-click is sent. Resetting to 0 then makes a third quick
                    // tap a single click.
                    if (now - lastTrackpadTapUpMs.value < doubleClickMs) {
                        doubleClickMouse(engine, MouseButtons.LEFT, cx, cy)
                        lastTrackpadTapUpMs.value = 0L
                    } else {
                        clickMouse(engine, MouseButtons.LEFT, cx, cy)
                        lastTrackpadTapUpMs.value = now
                    }
                    noteLeftClickFn.value()
                } else {
                    val touch = lastPos.takeUnless { it == Offset.Unspecified } ?: lastTouch.value
                    if (touch != null) {
                        val remote = mapTouchFn.value(touch)
                        if (remote != null) {
                            engine.uiLog(
                                "input",
                                "direct-tap touch=${touch.x},${touch.y} remote=${remote.first},${remote.second} heldMs=$heldMs",
                            )
                            // In direct mode a still hold of 450 ms or more becomes button 2. Only
                            // the shorter tap sends button 1 and calls noteLeftClickFn.
                            if (heldMs >= pressMs) {
                                clickMouse(engine, MouseButtons.RIGHT, remote.first, remote.second)
                            } else {
                                clickMouse(engine, MouseButtons.LEFT, remote.first, remote.second)
                                noteLeftClickFn.value()
                            }
                        }
                    }
                }
            } else if (trackpad && moved) {
                // A trackpad gesture that moved clears the tap time, so a following tap is not
                // read as the second half of a double-click.
                lastTrackpadTapUpMs.value = 0L
            }
            // Each call handles exactly one gesture and returns once all fingers are up.
            return
        }
    } finally {
        if (trackpad) trackpadFingerDown.value = false
    }
}
