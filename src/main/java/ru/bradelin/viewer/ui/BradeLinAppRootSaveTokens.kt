/*
 * A callback that writes an access and refresh token pair into the token store, access first and
 * then refresh.
 */
package ru.bradelin.viewer.ui

import ru.bradelin.viewer.TokenStore

internal class BradeLinAppRootSaveTokens(
    private val tokens: TokenStore,
) : (String, String) -> Unit
    {
    override fun invoke(access: String, refresh: String) {
        tokens.accessToken = access
        tokens.refreshToken = refresh
    }
}
