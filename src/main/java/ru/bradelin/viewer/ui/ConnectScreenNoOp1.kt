/*
 * A callback object that does nothing when it is invoked.
 */
package ru.bradelin.viewer.ui

internal object ConnectScreenNoOp1 : () -> Unit {
    override fun invoke() {}
}
