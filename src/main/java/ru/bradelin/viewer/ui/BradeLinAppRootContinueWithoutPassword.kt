/*
 * A no-argument callback that forwards to the engine's continueWithoutPassword call and adds no
 * logic of its own.
 */
package ru.bradelin.viewer.ui

import ru.bradelin.viewer.session.SessionEngine

internal class BradeLinAppRootContinueWithoutPassword(
    private val engine: SessionEngine,
) : () -> Unit
    {
    override fun invoke() {
        engine.continueWithoutPassword()
    }
}
