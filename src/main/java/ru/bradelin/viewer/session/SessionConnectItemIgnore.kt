/*
 * No-op single-string callback that accepts its argument and discards it.
 */
package ru.bradelin.viewer.session

internal object SessionConnectItemIgnore : (String) -> Unit {
    override fun invoke(it: String) = Unit
}
