/*
 * Delegates the quality step to the island actions, then writes the shared expanded flag if the
 * island is currently unpinned.
 */
package ru.bradelin.viewer.ui

import androidx.compose.runtime.MutableState

/** Cycle quality and expand an unpinned island. */
private class CycleQualityAction(
    private val actions: RemoteIslandActions,
    private val expandedState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        actions.onCycleQuality()
        if (!actions.pinned) expandedState.value = true
    }
}
