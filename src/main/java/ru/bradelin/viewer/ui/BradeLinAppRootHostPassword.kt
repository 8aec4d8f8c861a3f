/*
 * A supplier fixed to one host id that reads that host's password from the token store each time
 * it is invoked.
 */
package ru.bradelin.viewer.ui

import ru.bradelin.viewer.TokenStore

internal class BradeLinAppRootHostPassword(
    private val tokens: TokenStore,
    private val hostId: String,
) : () -> String
    {
    override fun invoke(): String {
        return tokens.hostPassword(hostId)
    }
}
