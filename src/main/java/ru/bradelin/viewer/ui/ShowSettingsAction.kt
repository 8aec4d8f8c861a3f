/*
 * Writes two shared Compose flags as a no-argument action. The settings flag is always set, and
 * expansion is set only while the island is unpinned, checked at call time.
 */
package ru.bradelin.viewer.ui

import androidx.compose.runtime.MutableState

/** Open the Settings card and expand an unpinned island. */
private class ShowSettingsAction(
    private val actions: RemoteIslandActions,
    private val showSettingsState: MutableState<Boolean>,
    private val expandedState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showSettingsState.value = true
        if (!actions.pinned) expandedState.value = true
    }
}
