/*
 * Runs the host side of the app end to end: the accessibility service is started and connected by
 * hand, the app launches, the host console starts sharing after the capture consent, and
 * HostService is created from the app's start request. Viewers are then played through the
 * backend's /stub control calls: one is rejected, one is accepted, receives a keyframe and sends a
 * tap that must come out as an accessibility gesture at the same point, and Stop ends its session.
 * ask, session and viewer wrap those control calls and the backend's state JSON. A second test
 * checks that TileEncoder writes chroma interleaved when the encoder reports semi-planar input.
 */
package ru.bradelin.viewer

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.content.Intent
import android.graphics.Color
import android.graphics.RectF
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import ru.bradelin.viewer.host.BradeLinAccessibilityService
import ru.bradelin.viewer.host.HostService
import ru.bradelin.viewer.media.TileEncoder
import ru.bradelin.viewer.media.VtlkDecoder

/** J9: share this phone — host console, Start with consent, a viewer's request, Reject, Accept, its taps, Stop. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], shadows = [Vp9CodecStandIn::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShareThisPhoneTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val steps = ConnectSteps(compose)

    @Test
    fun sharesThePhoneWithAViewerWhoseTapsArePerformed() {
        // The encoder shadow must be in place before HostService starts encoding the screen.
        Vp9CodecStandIn.installEncoder()
        // Granted up front because HostService's foreground notification is checked below.
        shadowOf(steps.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The user has switched the accessibility service on; the platform connects it.
        val access = Robolectric.setupService(BradeLinAccessibilityService::class.java)
        // Called by reflection because AccessibilityService.onServiceConnected is protected and
        // setupService does not invoke it.
        ReflectionHelpers.callInstanceMethod<Unit>(access, "onServiceConnected")
        steps.launch().use { scenario ->
            val publicId = TokenStore.open(steps.app).viewerPublicId()
            compose.onNodeWithText(steps.text(R.string.host_title)).performClick()
            steps.awaitNode(hasText(steps.text(R.string.host_status_offline)))
            compose.onNodeWithText(publicId).assertExists()

            compose.onNodeWithText(steps.text(R.string.host_start)).performScrollTo().performClick()
            scenario.onActivity { activity ->
                steps.await("the consent screen") { shadowOf(activity).peekNextStartedActivityForResult() != null }
                val consent = shadowOf(activity).nextStartedActivityForResult
                shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, Intent())
            }
            // Built from the start request the app made; only create is run, which is where the
            // foreground notification is checked.
            val service = Robolectric.buildService(HostService::class.java, shadowOf(steps.app).nextStartedService).create().get()
            assertEquals(steps.text(R.string.host_notification_text),
                shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT))
            steps.awaitNode(hasText(steps.text(R.string.host_status_online)))
            compose.onNodeWithText(publicId).assertExists()

            // A viewer asks: its name shows in the console and in the session menu; Reject refuses it.
            val refused = ask(publicId, "Refused viewer")
            steps.awaitNode(hasText(steps.text(R.string.host_incoming_title)))
            // Twice in the console (status line, request card), once in the session menu.
            assertEquals(3, compose.onAllNodesWithText("Refused viewer").fetchSemanticsNodes().size)
            // One Accept button in the console and one in the session menu; the first of the two
            // is used.
            assertEquals(2, compose.onAllNodesWithText(steps.text(R.string.host_incoming_accept)).fetchSemanticsNodes().size)
            compose.onAllNodesWithText(steps.text(R.string.host_incoming_reject))[0].performClick()
            // Polls the backend's state until this session reads rejected.
            steps.await("the viewer refused") { session(refused)["state"]!!.jsonPrimitive.content == "rejected" }

            // The next one is accepted: the screen streams to it and its tap is performed.
            val sid = ask(publicId, "Tapping viewer")
            steps.awaitNode(hasText(steps.text(R.string.host_incoming_title)))
            compose.onAllNodesWithText(steps.text(R.string.host_incoming_accept))[0].performClick()
            // viewer returns null until the backend lists the viewer, counted as 0 keyframes until
            // then.
            steps.await("a keyframe at the viewer") { (viewer(sid)?.get("keyframes")?.jsonPrimitive?.int ?: 0) >= 1 }
            // Sends the tap at 40,60 through the backend as the accepted viewer.
            steps.standIn.control("/stub/viewer/$sid/tap", """{"x":40,"y":60}""")
            steps.await("the tap performed") { shadowOf(access).gesturesDispatched.isNotEmpty() }
            // Bounds of the first stroke's path of the first dispatched gesture; a tap is one
            // point, so the rectangle has zero size at 40,60.
            val at = RectF().also { shadowOf(access).gesturesDispatched[0].description().getStroke(0).path.computeBounds(it, true) }
            assertEquals(RectF(40f, 60f, 40f, 60f), at)

            // Stop may sit below the visible area, so it is scrolled into view before the click.
            compose.onNodeWithText(steps.text(R.string.host_stop)).performScrollTo().performClick()
            steps.awaitNode(hasText(steps.text(R.string.host_status_offline)))
            compose.onNodeWithText(publicId).assertExists()
            steps.await("the session ended") { session(sid)["state"]!!.jsonPrimitive.content == "ended" }
        }
    }

    @Test
    fun tilesAreWrittenInTheEncodersOwnInputLayout() {
        // An encoder whose flexible input is semi-planar (NV12) gets interleaved U, V bytes.
        Vp9CodecStandIn.installEncoder()
        // The flag is static, so it is reset in finally to keep other tests on the default layout
        // even if an assertion fails.
        Vp9CodecStandIn.semiPlanar = true
        try {
            // A 64 by 64 all-red frame; encode returns null on failure, which the !! turns into a
            // test failure.
            val vtlk = TileEncoder(64, 64, 64, 64).encode(IntArray(64 * 64) { Color.RED })!!
            val tile = VtlkDecoder().parse(vtlk)!!.tiles.single().payload
            // Red in BT.601: U 90, V 240.
            assertEquals(listOf(90, 240, 90, 240), tile.copyOfRange(64 * 64, 64 * 64 + 4).map { it.toInt() and 0xFF })
        } finally {
            Vp9CodecStandIn.semiPlanar = false
        }
    }

    /**
     * POSTs a connect for the host ID and viewer name and returns the session_id from the answer.
     */
    private fun ask(hostId: String, name: String): String =
        Json.parseToJsonElement(steps.standIn.control("/stub/connect", """{"host_id":"$hostId","viewer_name":"$name"}"""))
            .jsonObject["session_id"]!!.jsonPrimitive.content

    /**
     * Finds the session with this id in the state's sessions array; first throws when no session
     * matches.
     */
    private fun session(sid: String): JsonObject =
        steps.standIn.state()["sessions"]!!.jsonArray.map { it.jsonObject }.first { it["session_id"]!!.jsonPrimitive.content == sid }

    /**
     * Null until the state's viewers object holds an entry for this session id.
     */
    private fun viewer(sid: String): JsonObject? = steps.standIn.state()["viewers"]!!.jsonObject[sid]?.jsonObject
}
