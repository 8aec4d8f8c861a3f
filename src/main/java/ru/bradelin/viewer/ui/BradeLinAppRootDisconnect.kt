/*
 * A no-argument callback that forwards directly to the session engine's disconnect call.
 */
package ru.bradelin.viewer.ui

import ru.bradelin.viewer.session.SessionEngine

internal class BradeLinAppRootDisconnect(
    private val engine: SessionEngine,
) : () -> Unit
    {
    override fun invoke() {
        engine.disconnect()
    }
}
