/*
 * Callback that delegates to HostController.acceptIncoming each time it is invoked.
 */
package ru.bradelin.viewer

import ru.bradelin.viewer.host.HostController

internal class SessionAcceptAction(private val controller: HostController) : () -> Unit {
    override fun invoke() {
        controller.acceptIncoming()
    }
}
