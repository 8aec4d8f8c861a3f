/*
 * Exercises the rules behind SessionEngine's connect flow, SessionKeys' media key with MediaSealer
 * and MediaOpener, and ClipboardPacket's relay, under Robolectric at SDK 35. Connect tests run a
 * real engine against StandIn.shared and poll the engine's state until it reaches a wanted status.
 * Checks read StandIn's state() JSON (users, sessions) to see what the engine sent. Accounts come
 * from System.nanoTime, so tests sharing that state do not collide.
 */
package ru.bradelin.viewer.session

import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.bradelin.viewer.StandIn
import ru.bradelin.viewer.auth.AuthClient
import ru.bradelin.viewer.net.BradeLinHttp
import ru.bradelin.viewer.transport.MediaClass
import ru.bradelin.viewer.transport.MediaOpener
import ru.bradelin.viewer.transport.MediaSealer

/** Rules the connect flow, the media key and the clipboard relay rest on. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class SessionRulesTest {
    private val standIn = StandIn.shared

    /**
     * Each call builds a new engine, so no connect state carries over between tests or loop
     * rounds.
     */
    private fun engine() = SessionEngine(AuthClient(BradeLinHttp.authTransport(), null), null)

    private fun SessionEngine.connectAs(hostId: String, account: () -> Pair<String, String>, regen: () -> Unit = {}) =
        connect(hostId, ensureAccount = account, onAccountGone = regen, isAutoEmail = { it.endsWith("@auto.test") })

    /**
     * Polls every 20 ms for up to 20 s. A timeout fails with the current status and message, and a
     * match returns the state as it was then.
     */
    private fun SessionEngine.awaitStatus(vararg wanted: SessionStatus): SessionUiState {
        val end = System.currentTimeMillis() + 20_000
        while (state.status !in wanted) {
            assertTrue("status ${state.status} ${state.message}", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
        return state
    }

    /**
     * toString gives JSON text, so a string state keeps its quotes, for example "\"ended\"".
     */
    private fun lastSessionState() = standIn.state()["sessions"]!!.jsonArray.last().jsonObject["state"].toString()

    private fun fresh() = "u${System.nanoTime()}@auto.test" to "password-1"

    @Test
    fun connectErrorsArePublishedAsTheirCodes() {
        val account = fresh()
        // Snapshot taken before a bad id is used, to show that nothing is registered.
        val users = standIn.state()["users"].toString()
        // The result is read right after connect returns, with no waiting. ensureAccount throws if
        // it is called, so the check also proves that no sign-in was tried for "12345".
        engine().apply { connect("12345", ensureAccount = { error("no sign-in for a bad id") }, onAccountGone = {}, isAutoEmail = { false }) }
            .let { assertEquals("INVALID_HOST_ID", it.state.message) }
        assertEquals("an invalid id sends nothing", users, standIn.state()["users"].toString())
        // Each host id must end in Error, with the message equal to the code listed beside it.
        for ((id, code) in listOf("VU-400500600" to "HOST_OFFLINE", "VU-999888777" to "HOST_NOT_FOUND", "VU-300400500" to "CONNECTION_REJECTED")) {
            val e = engine().apply { connectAs(id, { account }) }
            assertEquals(code, e.awaitStatus(SessionStatus.Error).message)
        }
    }

    @Test
    fun aLostAutoAccountIsReplacedOnce() {
        val lost = fresh()
        // The address is taken with another password, so the account handed out cannot be used.
        // The test expects onAccountGone to swap in the replacement.
        runBlocking { engine().auth.registerUser(lost.first, "other-password", "someone").getOrThrow() }
        val replacement = fresh()
        var account = lost
        val e = engine().apply { connectAs("VU-100200300", { account }, regen = { account = replacement }) }
        // Either status counts as a completed connect.
        e.awaitStatus(SessionStatus.WaitingVideo, SessionStatus.Streaming)
        assertEquals(replacement, account)
        e.disconnect()
    }

    @Test
    fun aStaleParallelConnectEndsItsSessionAndLeavesTheStateAlone() = runBlocking {
        val e = engine()
        val account = fresh()
        e.auth.registerUser(account.first, account.second, "t").getOrThrow()
        val eph = SessionKeys.publicB64(SessionKeys.newKeyPair())
        // With the current generation at 2, an accept tagged with generation 1 is stale.
        e.parallelConnectGen = 2
        // The stale accept must end its session and leave deferredConnect null and the status
        // Idle.
        connectInternalAccept(e, "VU-100200300", eph, gen = 1)
        assertNull(e.deferredConnect)
        assertEquals(SessionStatus.Idle, e.state.status)
        assertEquals("the stale session is ended", "\"ended\"", lastSessionState())
        // An accept with the current generation is kept: the session is accepted and the host
        // password is asked for.
        connectInternalAccept(e, "VU-100200300", eph, gen = 2)
        assertNotNull(e.deferredConnect)
        assertEquals("\"accepted\"", lastSessionState())
        assertTrue(e.state.hostAcceptedPending && e.state.askHostPassword)
        // Cancels so that the accepted session does not stay open.
        e.cancelConnect()
    }

    @Test
    fun bothEndsDeriveOneKeyAndOpenEachOthersFrames() {
        val viewer = SessionKeys.newKeyPair()
        val host = SessionKeys.newKeyPair()
        // Each side uses its own private key and the other side's public key, with the same sid as
        // salt. A different sid ("s-2") must give a different key.
        val key = SessionKeys.deriveSessionKey(viewer.private, SessionKeys.publicB64(host), "s-1")
        assertEquals(32, key.size)
        assertArrayEquals(key, SessionKeys.deriveSessionKey(host.private, SessionKeys.publicB64(viewer), "s-1"))
        assertFalse(key.contentEquals(SessionKeys.deriveSessionKey(host.private, SessionKeys.publicB64(viewer), "s-2")))
        // The sealer and opener are on opposite sides, as a viewer's frame arrives at the host.
        val sealer = MediaSealer().apply { setKey(key, viewerSide = true) }
        val opener = MediaOpener().apply { setKey(key, viewerSide = false) }
        // Byte values wrap through -128..127. Each sealed packet is opened in order, and only the
        // last result must carry the whole 40,000-byte payload.
        val plain = ByteArray(40_000) { it.toByte() }
        val opened = sealer.seal(MediaClass.Control, 1, plain).map(opener::open).last()
        assertArrayEquals(plain, opened.payload)
    }

    @Test
    fun clipboardPacketsAreRelayedOnceAndEmptyTextIsNotSent() {
        // Empty text gives no packet, so nothing is sent.
        assertNull(ClipboardPacket.text(""))
        // The non-ASCII "✓" checks the UTF-8 round trip.
        val made = ClipboardPacket.parse(ClipboardPacket.text("hello ✓")!!)!!
        assertEquals("hello ✓", String(made.data, Charsets.UTF_8))
        val relayed = ClipboardPacket.parse(made.nextHop()!!)!!
        assertFalse(relayed.image)
        // A packet made by nextHop yields no further hop, so a clip travels one hop at most.
        assertNull("a relayed copy is not relayed again", relayed.nextHop())
        assertNull("only PNG/JPEG images", ClipboardPacket.image("GIF89a....".toByteArray()))
        // Bytes FF D8 open a JPEG, and these four bytes are enough for the packet to be flagged as
        // an image.
        assertTrue(ClipboardPacket.parse(ClipboardPacket.image(byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 1, 2))!!)!!.image)
    }
}
