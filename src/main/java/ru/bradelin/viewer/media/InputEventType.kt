/*
 * Lists the input event kinds together with their one-byte wire codes.
 */
package ru.bradelin.viewer.media

/**
 * Типы input-событий; [code] записывается первым байтом в [InputEvent.toBytes].
 */
enum class InputEventType(val code: Int) {
    MouseMove(1),
    MouseButton(2),
    MouseWheel(3),
    Key(4),
    MouseDoubleClick(5),
    KeyText(6);

    companion object {
        /**
         * Returns null for any code not listed, such as 0 or 7.
         */
        fun from(code: Int): InputEventType? = entries.firstOrNull { it.code == code }
    }
}
