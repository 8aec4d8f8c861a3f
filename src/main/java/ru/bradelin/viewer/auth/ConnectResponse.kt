/*
 * Holds the decoded JSON reply to a connect request: a session id, a signed ticket, relay
 * addressing and the connection mode, with defaults for any omitted field.
 */
package ru.bradelin.viewer.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Only sessionId, ticket and relayHost lack defaults, so decoding fails when one is missing;
 * hostEndpoint and quota stay untyped JSON.
 */
@Serializable
internal data class ConnectResponse(
    @SerialName("session_id") val sessionId: String,
    val ticket: SignedTicket,
    @SerialName("relay_host") val relayHost: String,
    @SerialName("relay_lan_host") val relayLanHost: String = "",
    @SerialName("relay_tcp_port") val relayTcpPort: Int = 3479,
    @SerialName("relay_tcp_tls") val relayTcpTls: Boolean = false,
    @SerialName("relay_node_id") val relayNodeId: String = "",
    @SerialName("requires_accept") val requiresAccept: Boolean = false,
    @SerialName("preferred_mode") val preferredMode: String = "c2s_tcp",
    @SerialName("host_endpoint") val hostEndpoint: JsonObject? = null,
    val quota: JsonElement? = null,
)
