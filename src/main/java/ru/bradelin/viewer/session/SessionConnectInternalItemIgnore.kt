/*
 * Another single-string no-op callback; invoking it has no effect at all.
 */
package ru.bradelin.viewer.session

internal object SessionConnectInternalItemIgnore : (String) -> Unit {
    override fun invoke(it: String) = Unit
}
