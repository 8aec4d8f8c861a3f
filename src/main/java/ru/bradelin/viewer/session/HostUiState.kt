/*
 * Snapshot of the phone's host role that HostController pushes to the host console and the session
 * menu: the status, this phone's public ID, and the name of the viewer that asks to connect or is
 * connected (awaitingApproval while its request waits for Accept/Reject).
 */
package ru.bradelin.viewer.session

data class HostUiState(
    val status: HostStatus = HostStatus.Idle,
    val publicId: String = "",
    val viewerName: String = "",
    val awaitingApproval: Boolean = false,
)
