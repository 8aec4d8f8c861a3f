/*
 * A string predicate that delegates to TokenStore.Companion.isAutoEmail, with the companion passed
 * in as a dependency.
 */
package ru.bradelin.viewer.ui

import ru.bradelin.viewer.TokenStore

internal class BradeLinAppRootIsAutoEmail(
    private val companion: TokenStore.Companion,
) : (String) -> Boolean
    {
    override fun invoke(value: String): Boolean {
        return companion.isAutoEmail(value)
    }
}
