/*
 * A connect callback that starts a session on the engine for the given host id and supplies
 * callbacks backed by the token store: account creation, sign-out when the account is lost, the
 * auto-email check, token saving, and reading and writing the host password. The password
 * callbacks are built anew on each call, so they stay tied to the host id passed in.
 */
package ru.bradelin.viewer.ui

import ru.bradelin.viewer.TokenStore
import ru.bradelin.viewer.session.SessionEngine

internal class BradeLinAppRootConnect(
    private val engine: SessionEngine,
    private val tokens: TokenStore,
) : (String) -> Unit
    {
    override fun invoke(hostId: String) {
        // The second parameter is left at its default.
        engine.connect(
            hostId = hostId,
            ensureAccount = BradeLinAppRootEnsureAccount(tokens),
            onAccountGone = BradeLinAppRootSignOut(tokens, engine),
            isAutoEmail = BradeLinAppRootIsAutoEmail(TokenStore.Companion),
            saveTokens = BradeLinAppRootSaveTokens(tokens),
            hostPassword = BradeLinAppRootHostPassword(tokens, hostId),
            storeHostPassword = BradeLinAppRootStoreHostPassword(tokens, hostId),
        )
    }
}
