/*
 * Invokes the toggle callback only when the captured input mode is not already Trackpad.
 */
package ru.bradelin.viewer.ui

private class ToggleIfNotTrackpad(
    private val inputMode: RemoteInputMode,
    private val onToggleInputMode: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (inputMode != RemoteInputMode.Trackpad) {
            onToggleInputMode()
        }
    }
}
