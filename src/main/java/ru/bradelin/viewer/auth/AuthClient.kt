/*
 * The backend client of viewer and phone host (stubs/CONTRACT.md §2): sign-in with refreshable
 * tokens, device status and password checks, connect signalling, heartbeats, log upload and the
 * host side's register/poll/accept calls. Every call posts JSON through the Cronet transport when
 * it has an engine, else through the plain HTTP one, on Dispatchers.IO. A non-200 answer becomes
 * ApiException(code, httpStatus) from its ApiError body; a 401 UNAUTHORIZED refreshes the tokens
 * once and repeats the call.
 */
package ru.bradelin.viewer.auth

import android.net.Network
import java.io.IOException
import java.net.SocketTimeoutException
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import ru.bradelin.viewer.EnsureAuthAction
import ru.bradelin.viewer.TokenStore
import ru.bradelin.viewer.net.BradeLinHttp
import ru.bradelin.viewer.net.CronetAuthHttp

class AuthClient(
    private val http: AuthHttpTransport,
    network: Network?,
    private val transport: AuthHttpTransport? = null,
) {
    @Volatile var accessToken: String = ""
    @Volatile var refreshToken: String = ""

    /** The network the process was bound to when last asked (the process binding routes the calls). */
    @Volatile var network: Network? = network
        private set

    private val refreshLock = Any()

    @Serializable
    data class Tokens(
        @SerialName("access_token") val accessToken: String = "",
        @SerialName("refresh_token") val refreshToken: String = "",
        @SerialName("user_id") val userId: String = "",
    )

    @Serializable
    data class DeviceStatus(
        @SerialName("public_id") val publicId: String = "",
        val online: Boolean = false,
        @SerialName("password_required") val passwordRequired: Boolean = false,
        val name: String = "",
    )

    /** A viewer's request waiting for this phone as host. */
    @Serializable
    data class IncomingRequest(
        @SerialName("session_id") val sessionId: String = "",
        @SerialName("viewer_name") val viewerName: String = "",
        @SerialName("viewer_public_id") val viewerPublicId: String = "",
    )

    @Serializable
    data class HostAcceptResponse(
        @SerialName("session_id") val sessionId: String,
        val ticket: SignedTicket,
        @SerialName("relay_host") val relayHost: String,
        @SerialName("relay_tcp_port") val relayTcpPort: Int = 3479,
        @SerialName("relay_tcp_tls") val relayTcpTls: Boolean = false,
    )

    @Serializable
    private data class Poll(val request: IncomingRequest? = null)

    @Serializable
    private data class Ok(val ok: Boolean = false)

    fun setTokens(access: String, refresh: String) {
        accessToken = access
        refreshToken = refresh
    }

    fun clearTokens() = setTokens("", "")

    fun setBoundNetwork(network: Network?) {
        this.network = network
    }

    suspend fun login(email: String, password: String): Result<Tokens> =
        call<Tokens>("/v1/auth/login", mapOf("email" to email, "password" to password), auth = false).onSuccess(::keep)

    suspend fun registerUser(email: String, password: String, name: String): Result<Tokens> =
        call<Tokens>("/v1/auth/register", mapOf("email" to email, "password" to password, "name" to name), auth = false)
            .onSuccess(::keep)

    suspend fun refreshAccess(): Result<Tokens> = withContext(Dispatchers.IO) { runCatching { refreshNow(accessToken) } }

    /** Signs in (stored tokens refreshed, else login, else register), copying the tokens into [tokens]. */
    suspend fun ensureLogin(tokens: TokenStore): String = EnsureAuthAction(this, tokens).run()

    internal suspend fun connectToHost(
        hostId: String,
        password: String,
        eph: String,
        viewerPublicId: String,
        viewerName: String,
        appVersion: String,
        clientKind: String,
    ): Result<ConnectResponse> = call(
        "/v1/connect",
        mapOf(
            "host_id" to hostId, "password" to password, "eph" to eph, "viewer_public_id" to viewerPublicId,
            "viewer_name" to viewerName, "app_version" to appVersion, "client_kind" to clientKind,
        ),
        // The backend holds an empty-password connect up to 60 s while the host decides.
        timeoutMs = 75_000,
    )

    suspend fun deviceStatus(publicId: String): Result<DeviceStatus> =
        call("/v1/devices/status", mapOf("public_id" to publicId))

    suspend fun verifyHostPassword(publicId: String, password: String): Result<Boolean> =
        call<Ok>("/v1/devices/verify_password", mapOf("public_id" to publicId, "password" to password)).map { it.ok }

    suspend fun endSession(sessionId: String): Result<Unit> =
        call<Ok>("/v1/sessions/end", mapOf("session_id" to sessionId)).map { }

    suspend fun heartbeat(sessionId: String): Result<HeartbeatResponse> =
        call("/v1/sessions/heartbeat", mapOf("session_id" to sessionId))

    /** Uploads a support log; throws on failure. */
    suspend fun uploadLog(publicId: String, content: String) {
        call<Ok>("/v1/logs/upload", mapOf("public_id" to publicId, "content" to content), timeoutMs = 30_000).getOrThrow()
    }

    suspend fun hostRegister(publicId: String, name: String, installId: String, hostPub: String): Result<RegisteredDevice> =
        call(
            "/v1/host/register",
            mapOf("public_id" to publicId, "name" to name, "install_id" to installId, "host_pub" to hostPub),
        )

    /** Waits up to 20 s for a viewer's request; null when none came. */
    suspend fun hostPoll(deviceId: String): Result<IncomingRequest?> =
        call<Poll>("/v1/host/poll", mapOf("device_id" to deviceId), timeoutMs = 35_000).map { it.request }

    suspend fun hostAccept(deviceId: String, sessionId: String): Result<HostAcceptResponse> =
        call("/v1/host/accept", mapOf("device_id" to deviceId, "session_id" to sessionId))

    suspend fun hostReject(deviceId: String, sessionId: String): Result<Unit> =
        call<Ok>("/v1/host/reject", mapOf("device_id" to deviceId, "session_id" to sessionId)).map { }

    suspend fun hostOffline(deviceId: String): Result<Unit> =
        call<Ok>("/v1/host/offline", mapOf("device_id" to deviceId)).map { }

    private fun keep(t: Tokens) = setTokens(t.accessToken, t.refreshToken)

    private suspend inline fun <reified T> call(
        path: String,
        body: Map<String, String>,
        auth: Boolean = true,
        timeoutMs: Int = 15_000,
    ): Result<T> = withContext(Dispatchers.IO) {
        runCatching { json.decodeFromString<T>(send(path, body, auth, timeoutMs)) }
    }

    /** The 200 answer's body; throws ApiException otherwise. */
    private fun send(path: String, body: Map<String, String>, auth: Boolean, timeoutMs: Int): String {
        val usedToken = accessToken
        var (status, text) = post(path, body, if (auth) usedToken else null, timeoutMs)
        if (auth && status == 401 && apiError(status, text).error == "UNAUTHORIZED" && refreshToken.isNotEmpty()) {
            refreshNow(usedToken)
            val again = post(path, body, accessToken, timeoutMs)
            status = again.first
            text = again.second
        }
        if (status != 200) throw ApiException(apiError(status, text).error, status)
        return text
    }

    /** Refreshes the tokens unless another call already did since [usedToken] was sent. */
    private fun refreshNow(usedToken: String): Tokens = synchronized(refreshLock) {
        if (accessToken != usedToken && accessToken.isNotEmpty()) return Tokens(accessToken, refreshToken)
        val (status, text) = post("/v1/auth/refresh", mapOf("refresh_token" to refreshToken), null, 15_000)
        if (status != 200) throw ApiException(apiError(status, text).error, status)
        json.decodeFromString<Tokens>(text).also(::keep)
    }

    private fun apiError(status: Int, text: String): ApiError =
        runCatching { json.decodeFromString<ApiError>(text) }.getOrDefault(ApiError(httpStatus = status))

    private fun post(path: String, body: Map<String, String>, bearer: String?, timeoutMs: Int): Pair<Int, String> {
        val headers = if (bearer != null) mapOf("Authorization" to "Bearer $bearer") else emptyMap()
        val payload = JsonObject(body.mapValues { JsonPrimitive(it.value) }).toString()
        val via = transport?.takeIf { it !is CronetAuthHttp || it.hasEngine } ?: http
        return try {
            via.post(BradeLinHttp.backendUrl() + path, payload, headers, timeoutMs)
        } catch (e: SocketTimeoutException) {
            throw ApiException("CONNECTION_TIMEOUT", 0).apply { initCause(e) }
        } catch (e: SSLException) {
            throw ApiException("NETWORK_SSL", 0).apply { initCause(e) }
        } catch (e: IOException) {
            throw ApiException("NETWORK_UNREACHABLE", 0).apply { initCause(e) }
        }
    }

    private companion object {
        val json = Json { ignoreUnknownKeys = true; coerceInputValues = true }
    }
}
