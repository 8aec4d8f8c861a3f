/*
 * Helpers that turn pointer actions into InputEvent sequences sent through
 * SessionEngine.sendInput. Button actions first move the pointer to the target so the press or
 * release lands there.
 */
package ru.bradelin.viewer.ui

import ru.bradelin.viewer.media.InputEvent
import ru.bradelin.viewer.media.InputEventType
import ru.bradelin.viewer.session.SessionEngine

fun clickMouse(engine: SessionEngine, button: Int, x: Short, y: Short) = with(engine) {
    sendInput(InputEvent(InputEventType.MouseMove, 0, x, y))
    sendInput(InputEvent(InputEventType.MouseButton, button, x, y))
    // For example, LEFT (1) ORed with UP (0x80) gives 0x81 as the release.
    sendInput(InputEvent(InputEventType.MouseButton, button or MouseButtons.UP, x, y))
}

fun doubleClickMouse(engine: SessionEngine, button: Int, x: Short, y: Short) = with(engine) {
    sendInput(InputEvent(InputEventType.MouseMove, 0, x, y))
    sendInput(InputEvent(InputEventType.MouseDoubleClick, button, x, y))
}

fun pressMouse(engine: SessionEngine, button: Int, x: Short, y: Short) = with(engine) {
    sendInput(InputEvent(InputEventType.MouseMove, 0, x, y))
    sendInput(InputEvent(InputEventType.MouseButton, button, x, y))
}

fun releaseMouse(engine: SessionEngine, button: Int, x: Short, y: Short) = with(engine) {
    sendInput(InputEvent(InputEventType.MouseMove, 0, x, y))
    sendInput(InputEvent(InputEventType.MouseButton, button or MouseButtons.UP, x, y))
}

/**
 * The held button flags travel with the move, for example LEFT during a drag.
 */
fun moveMouse(engine: SessionEngine, buttonsHeld: Int, x: Short, y: Short) = with(engine) {
    sendInput(InputEvent(InputEventType.MouseMove, buttonsHeld, x, y))
}

fun mouseWheel(engine: SessionEngine, x: Short, delta: Short) = with(engine) {
    // The wheel delta is carried in the event's y field.
    sendInput(InputEvent(InputEventType.MouseWheel, 0, x, delta))
}
