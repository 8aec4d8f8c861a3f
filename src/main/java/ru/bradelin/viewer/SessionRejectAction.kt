/*
 * Callback that delegates to HostController.rejectIncoming each time it is invoked.
 */
package ru.bradelin.viewer

import ru.bradelin.viewer.host.HostController

internal class SessionRejectAction(private val controller: HostController) : () -> Unit {
    override fun invoke() {
        controller.rejectIncoming()
    }
}
