/*
 * Serializable heartbeat reply; a missing ok reads as true, and a missing fresh_ticket reads as
 * null.
 */
package ru.bradelin.viewer.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HeartbeatResponse(
    val ok: Boolean = true,
    @SerialName("fresh_ticket") val freshTicket: SignedTicket? = null,
)
