/*
 * Callback that does nothing, for places that require an action.
 */
package ru.bradelin.viewer

internal object HostActionNoop : () -> Unit {
    override fun invoke() {
    }
}
