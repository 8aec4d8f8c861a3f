/*
 * Supplier that returns, on every call, the host password captured at construction.
 */
package ru.bradelin.viewer.session

internal class ReconnectFullPassword(private val hostPassword: String) : () -> String {
    override fun invoke(): String = hostPassword
}
