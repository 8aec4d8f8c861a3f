/*
 * A callback fixed to one host id that saves whatever password string it receives for that host
 * into the token store.
 */
package ru.bradelin.viewer.ui

import ru.bradelin.viewer.TokenStore

internal class BradeLinAppRootStoreHostPassword(
    private val tokens: TokenStore,
    private val hostId: String,
) : (String) -> Unit
    {
    override fun invoke(password: String) {
        tokens.setHostPassword(hostId, password)
    }
}
