/*
 * A callback that sets the shared showHost flag to true, the counterpart of
 * BradeLinAppRootHideHost.
 */
package ru.bradelin.viewer.ui

import androidx.compose.runtime.MutableState

internal class BradeLinAppRootShowHost(
    private val showHost: MutableState<Boolean>,
) : () -> Unit
    {
    override fun invoke() {
        showHost.value = true
    }
}
