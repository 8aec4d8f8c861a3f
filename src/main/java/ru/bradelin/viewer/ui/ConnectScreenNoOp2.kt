/*
 * A second stateless callback object whose invoke has an empty body.
 */
package ru.bradelin.viewer.ui

internal object ConnectScreenNoOp2 : () -> Unit {
    override fun invoke() {}
}
