/*
 * Runs AuthClient against scripted HTTP answers with no real network. client() serves (status,
 * body) pairs from a queue in call order and records each call's path and bearer in calls. The
 * tests cover three things: how backend errors and thrown transport exceptions become ApiException
 * code/status pairs, the single refresh-and-retry after a 401, and ensureLogin's fallback from
 * refresh to login to register.
 */
package ru.bradelin.viewer.auth

import java.net.ConnectException
import java.net.SocketTimeoutException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import ru.bradelin.viewer.TokenStore

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class AuthClientTest {
    /** "path bearer" of every post. */
    private val calls = mutableListOf<String>()

    /**
     * removeFirst throws once the queue is empty, so a client making more calls than there are
     * answers fails the test.
     */
    private fun client(vararg answers: Pair<Int, String>): AuthClient {
        val queue = ArrayDeque(answers.toList())
        // Only the part from "/v1/" on is kept, so the host does not matter. A call without
        // Authorization records a trailing space, as in "/v1/auth/refresh ".
        return AuthClient(http = { url, _, headers, _ ->
            calls += url.substring(url.indexOf("/v1/")) + " " + headers["Authorization"].orEmpty()
            queue.removeFirst()
        }, network = null)
    }

    /**
     * Builds an error answer whose JSON repeats the code and status.
     */
    private fun err(code: String, status: Int) = status to """{"error":"$code","http_status":$status}"""
    private val fresh = 200 to """{"access_token":"a2","refresh_token":"r2","user_id":"u1"}"""
    /**
     * The cast throws if the call succeeded or failed with another exception type.
     */
    private fun code(r: Result<*>) = (r.exceptionOrNull() as ApiException).let { it.code to it.httpStatus }

    @Test
    fun backendErrorsAndTransportFailuresBecomeApiExceptions() = runBlocking {
        assertEquals("HOST_OFFLINE" to 409, code(client(err("HOST_OFFLINE", 409)).deviceStatus("VU-100200300")))
        // A body that is not JSON still keeps its HTTP status, under the code UNKNOWN.
        assertEquals("UNKNOWN" to 502, code(client(502 to "<html>bad gateway</html>").heartbeat("s1")))
        // Exceptions thrown by the transport map to status 0, with a code per exception type.
        val down = AuthClient({ _, _, _, _ -> throw ConnectException("refused") }, null)
        assertEquals("NETWORK_UNREACHABLE" to 0, code(down.login("a@b.c", "password1")))
        val slow = AuthClient({ _, _, _, _ -> throw SocketTimeoutException("read") }, null)
        assertEquals("CONNECTION_TIMEOUT" to 0, code(slow.connectToHost("VU-100200300", "", "e", "VU-1", "n", "1", "android")))
    }

    @Test
    fun unauthorizedRefreshesOnceAndRepeatsTheCall() = runBlocking {
        // Three answers: the 401, the refresh's new tokens, and the repeated call's result.
        val c = client(err("UNAUTHORIZED", 401), fresh, 200 to """{"ok":true}""").apply { setTokens("a1", "r1") }
        assertTrue(c.verifyHostPassword("VU-200300400", "letmein").getOrThrow())
        // The refresh itself is sent without a bearer; the repeat uses the new access token a2.
        assertEquals(listOf("/v1/devices/verify_password Bearer a1", "/v1/auth/refresh ", "/v1/devices/verify_password Bearer a2"), calls)
        assertEquals("a2" to "r2", c.accessToken to c.refreshToken)
        // A refused refresh ends the call with its own code; nothing is repeated.
        calls.clear()
        // When the refresh is refused, only two calls are made, and the refresh's error is
        // returned instead of the first 401.
        val d = client(err("UNAUTHORIZED", 401), err("INVALID_REFRESH", 401)).apply { setTokens("a1", "r1") }
        assertEquals("INVALID_REFRESH" to 401, code(d.heartbeat("s1")))
        assertEquals(2, calls.size)
    }

    @Test
    fun ensureLoginRefreshesElseLogsInElseRegisters() = runBlocking {
        // ensureLogin writes the new tokens into this store, as the check below shows.
        val store = TokenStore.open(RuntimeEnvironment.getApplication())
        val c = client(err("INVALID_REFRESH", 401), err("INVALID_CREDENTIALS", 401), fresh).apply { setTokens("a1", "r1") }
        // An empty string means signed in. Here the refresh and the login both fail and the
        // register call succeeds.
        assertEquals("", c.ensureLogin(store))
        assertEquals(listOf("/v1/auth/refresh", "/v1/auth/login", "/v1/auth/register"), calls.map { it.substringBefore(' ') })
        assertEquals("a2" to "r2", store.accessToken to store.refreshToken)
        calls.clear()
        // A refresh that succeeds needs no further calls.
        assertEquals("", client(fresh).apply { setTokens("a2", "r2") }.ensureLogin(store))
        assertEquals(listOf("/v1/auth/refresh"), calls.map { it.substringBefore(' ') })
        // Both failing: the registration's error is the answer.
        assertEquals("EMAIL_TAKEN (409)", client(err("INVALID_CREDENTIALS", 401), err("EMAIL_TAKEN", 409)).ensureLogin(store))
    }
}
