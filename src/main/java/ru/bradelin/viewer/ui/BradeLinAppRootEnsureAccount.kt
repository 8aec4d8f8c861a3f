/*
 * Adapts the token store's ensureAccount into a supplier that returns its pair of strings
 * unchanged.
 */
package ru.bradelin.viewer.ui

import ru.bradelin.viewer.TokenStore

internal class BradeLinAppRootEnsureAccount(
    private val tokens: TokenStore,
) : () -> Pair<String, String>
    {
    override fun invoke(): Pair<String, String> {
        return tokens.ensureAccount()
    }
}
