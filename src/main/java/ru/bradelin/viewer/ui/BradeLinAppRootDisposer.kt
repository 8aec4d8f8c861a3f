/*
 * The disposal half of a Compose DisposableEffect: when the effect leaves composition, it detaches
 * this exact listener from the session engine.
 */
package ru.bradelin.viewer.ui

import androidx.compose.runtime.DisposableEffectResult
import ru.bradelin.viewer.session.SessionEngine
import ru.bradelin.viewer.session.SessionUiState

class BradeLinAppRootDisposer(
    private val engine: SessionEngine,
    private val listener: (SessionUiState) -> Unit,
) : DisposableEffectResult
    {
    override fun dispose() {
        engine.removeObserver(listener)
    }
}
