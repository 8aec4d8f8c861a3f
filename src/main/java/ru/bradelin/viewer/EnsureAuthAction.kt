/*
 * Gets working tokens from the auth client and copies them into the token store, returning an
 * empty string on success and an error message otherwise.
 */
package ru.bradelin.viewer

import ru.bradelin.viewer.auth.AuthClient

internal class EnsureAuthAction(
    private val auth: AuthClient,
    private val tokens: TokenStore
) {
    suspend fun run(): String {
        // An existing access token is refreshed first; login is used only when there is no token
        // or the refresh fails.
        if (auth.accessToken.isNotEmpty()) {
            if (auth.refreshAccess().isSuccess) {
                tokens.accessToken = auth.accessToken
                tokens.refreshToken = auth.refreshToken
                return ""
            }
        }
        val (email, pass) = tokens.ensureAccount()
        var res = auth.login(email, pass)
        // Any login failure leads to a registration attempt with the same credentials, and its
        // result replaces res.
        if (res.isFailure) res = auth.registerUser(email, pass, "BradeLin Android")
        res.onSuccess {
            tokens.accessToken = it.accessToken
            tokens.refreshToken = it.refreshToken
        }
        // When both fail, the registration error message is returned, or "login failed" if it has
        // none.
        return if (res.isSuccess) "" else res.exceptionOrNull()?.message ?: "login failed"
    }
}
