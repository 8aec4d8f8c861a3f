/*
 * Invokes the toggle callback only when the captured input mode is not already Direct.
 */
package ru.bradelin.viewer.ui

private class ToggleIfNotDirect(
    private val inputMode: RemoteInputMode,
    private val onToggleInputMode: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (inputMode != RemoteInputMode.Direct) {
            onToggleInputMode()
        }
    }
}
