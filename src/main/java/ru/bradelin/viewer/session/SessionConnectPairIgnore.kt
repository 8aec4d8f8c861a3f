/*
 * No-op two-string callback; both arguments are accepted and discarded.
 */
package ru.bradelin.viewer.session

internal object SessionConnectPairIgnore : (String, String) -> Unit {
    override fun invoke(first: String, second: String) = Unit
}
