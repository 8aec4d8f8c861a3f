/*
 * A no-argument callback that forwards directly to the engine's cancelConnect call.
 */
package ru.bradelin.viewer.ui

import ru.bradelin.viewer.session.SessionEngine

internal class BradeLinAppRootCancelConnect(
    private val engine: SessionEngine,
) : () -> Unit
    {
    override fun invoke() {
        engine.cancelConnect()
    }
}
