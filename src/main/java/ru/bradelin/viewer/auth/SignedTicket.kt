/*
 * A session ticket as the backend signs it (stubs/CONTRACT.md §3): the base64url JSON of a
 * SessionTicketPayload and its HMAC. Only the backend and the relay check sig; the app decodes the
 * payload and sends the ticket as it came in relay Hello and Ticket messages.
 */
package ru.bradelin.viewer.auth

import java.util.Base64
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Serializable
data class SignedTicket(
    val payload: String = "",
    val sig: String = "",
) {
    /** The decoded payload; an undecodable one gives an empty SessionTicketPayload. */
    fun ticketPayload(): SessionTicketPayload = runCatching {
        ticketJson.decodeFromString<SessionTicketPayload>(Base64.getUrlDecoder().decode(payload.trim()).toString(Charsets.UTF_8))
    }.getOrDefault(SessionTicketPayload())

    /** The ticket's JSON, as relay Hello and Ticket messages carry it. */
    fun toJson(): String = ticketJson.encodeToString(this)
}

private val ticketJson = Json { ignoreUnknownKeys = true }
