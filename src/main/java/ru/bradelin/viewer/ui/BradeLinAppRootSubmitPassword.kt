/*
 * A callback that passes the entered host password and the remember flag straight to the engine's
 * submitHostPassword.
 */
package ru.bradelin.viewer.ui

import ru.bradelin.viewer.session.SessionEngine

internal class BradeLinAppRootSubmitPassword(
    private val engine: SessionEngine,
) : (String, Boolean) -> Unit
    {
    override fun invoke(pass: String, remember: Boolean) {
        engine.submitHostPassword(pass, remember)
    }
}
