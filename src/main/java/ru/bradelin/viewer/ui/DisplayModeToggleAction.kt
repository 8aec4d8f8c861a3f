/*
 * Wraps a callback and a shared Compose flag as a no-argument action, reading the pinned flag at
 * each call rather than once at construction.
 */
package ru.bradelin.viewer.ui

import androidx.compose.runtime.MutableState

/** Toggle the session display mode and expand an unpinned island. */
private class DisplayModeToggleAction(
    private val actions: RemoteIslandActions,
    private val expandedState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        actions.onToggleDisplayMode()
        // A pinned island keeps whatever expansion it already has.
        if (!actions.pinned) expandedState.value = true
    }
}
