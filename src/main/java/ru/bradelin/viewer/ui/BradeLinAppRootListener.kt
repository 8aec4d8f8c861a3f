/*
 * An observer callback that writes each SessionUiState it receives into a Compose MutableState, so
 * readers of that state recompose.
 */
package ru.bradelin.viewer.ui

import androidx.compose.runtime.MutableState
import ru.bradelin.viewer.session.SessionUiState

internal class BradeLinAppRootListener(
    private val ui: MutableState<SessionUiState>,
) : (SessionUiState) -> Unit
    {
    override fun invoke(state: SessionUiState) {
        ui.value = state
    }
}
