/*
 * Callback that does nothing, for places that require an action.
 */
package ru.bradelin.viewer

// Пустое действие
internal object HostActionNoop : () -> Unit {
    override fun invoke() {
    }
}
