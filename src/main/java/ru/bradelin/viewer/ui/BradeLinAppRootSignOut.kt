/*
 * A sign-out callback that clears the stored account, blanks both tokens, and then regenerates the
 * install id.
 */
package ru.bradelin.viewer.ui

import ru.bradelin.viewer.TokenStore
import ru.bradelin.viewer.session.SessionEngine

internal class BradeLinAppRootSignOut(
    private val tokens: TokenStore,
    private val engine: SessionEngine,
) : () -> Unit
    {
    override fun invoke() {
        // Drop the stored account and all tokens.
        tokens.clearAccount()
        // Tokens are blanked both in the store and in the engine's auth client, because clearing
        // only one would leave the other holding them.
        tokens.accessToken = ""; tokens.refreshToken = ""; engine.authClient().clearTokens()
        // Generate a new install id.
        tokens.regenerateInstallId()
    }
}
