/*
 * Adapts a no-argument toggle to a Boolean listener, ignoring the value passed in.
 */
package ru.bradelin.viewer.ui

private class AutoKeyboardToggle(
    private val onToggleAutoKeyboard: () -> Unit,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        onToggleAutoKeyboard()
    }
}
