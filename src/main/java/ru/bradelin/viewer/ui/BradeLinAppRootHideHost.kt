/*
 * A callback that sets the shared showHost flag to false when invoked.
 */
package ru.bradelin.viewer.ui

import androidx.compose.runtime.MutableState

internal class BradeLinAppRootHideHost(
    private val showHost: MutableState<Boolean>,
) : () -> Unit
    {
    override fun invoke() {
        showHost.value = false
    }
}
