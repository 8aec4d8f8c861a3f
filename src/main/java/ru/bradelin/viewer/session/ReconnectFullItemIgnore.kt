/*
 * Single-string callback that discards its argument and does nothing.
 */
package ru.bradelin.viewer.session

internal object ReconnectFullItemIgnore : (String) -> Unit {
    override fun invoke(it: String) = Unit
}
