/*
 * Passes each received clipboard packet to HostClipboardBridge, along with the session engine
 * fixed at construction.
 */
package ru.bradelin.viewer

import ru.bradelin.viewer.host.HostClipboardBridge
import ru.bradelin.viewer.session.ClipboardPacket
import ru.bradelin.viewer.session.SessionEngine

internal class ClipboardPacketHandler(private val session: SessionEngine) : (ClipboardPacket) -> Unit {
    override fun invoke(packet: ClipboardPacket) {
        HostClipboardBridge.receive(packet, fromViewer = session)
    }
}
