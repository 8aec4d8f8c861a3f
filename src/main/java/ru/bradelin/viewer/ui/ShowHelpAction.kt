/*
 * Writes two shared Compose flags as a no-argument action. Help is always shown, and expansion
 * happens only while the island is unpinned at call time.
 */
package ru.bradelin.viewer.ui

import androidx.compose.runtime.MutableState

/** Open the Help card and expand an unpinned island. */
private class ShowHelpAction(
    private val actions: RemoteIslandActions,
    private val showHelpState: MutableState<Boolean>,
    private val expandedState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showHelpState.value = true
        if (!actions.pinned) expandedState.value = true
    }
}
