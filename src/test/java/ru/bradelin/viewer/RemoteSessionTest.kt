package ru.bradelin.viewer

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.KeyEvent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.bradelin.viewer.ConnectSteps.Companion.DESKTOP
import ru.bradelin.viewer.media.TileDecoder
import ru.bradelin.viewer.media.VideoWire
import ru.bradelin.viewer.media.Vp9Decoder

/** J5: the remote screen shows the host's picture, sends input and keeps going through a lost link. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w820dp-h480dp", shadows = [Vp9CodecStandIn::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RemoteSessionTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val steps = ConnectSteps(compose)
    private val picture = hasContentDescription(steps.text(R.string.remote_desktop))

    private fun clicks() = steps.agent()["clicks"]!!.jsonArray
    private fun typed() = steps.agent()["typed"]!!.jsonPrimitive.content
    private fun number(key: String) = steps.agent()[key]!!.jsonPrimitive.int

    /** The id of the desktop's session whose both ends are on the relay, if any. */
    private fun linkedSession() = steps.standIn.state()["sessions"]!!.jsonArray.map { it.jsonObject }
        .lastOrNull { it["host_id"]!!.jsonPrimitive.content == DESKTOP && it["relay_links"]!!.jsonPrimitive.int == 2 }
        ?.get("session_id")?.jsonPrimitive?.content

    /** Pixels of the window in the stand-in desktop's background colour (monitor 1), as Compose draws the latest frame. */
    private fun desktopPixels(scenario: ActivityScenario<MainActivity>): Int {
        compose.waitForIdle()
        var count = 0
        scenario.onActivity { activity: Activity ->
            val view = activity.window.decorView
            val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(shot))
            val pixels = IntArray(shot.width * shot.height).also { shot.getPixels(it, 0, shot.width, 0, 0, shot.width, shot.height) }
            count = pixels.count { abs(Color.red(it) - 32) < 16 && abs(Color.green(it) - 96) < 16 && abs(Color.blue(it) - 128) < 16 }
        }
        return count
    }

    /** Physical key presses, as a hardware keyboard (device 1) sends them. */
    private fun pressKeys(scenario: ActivityScenario<MainActivity>, vararg codes: Int) = scenario.onActivity { activity ->
        for (code in codes) for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            activity.dispatchKeyEvent(KeyEvent(0, 0, action, code, 0, 0, 1, 0))
        }
    }

    private fun tapPicture() {
        val before = clicks().size
        val box = compose.onNode(picture).fetchSemanticsNode().boundsInRoot
        compose.onRoot().performTouchInput { click(box.center) }
        steps.await("a click on the host") { clicks().size == before + 1 }
        val (x, y) = clicks().last().jsonArray.map { it.jsonPrimitive.int }
        assertTrue("click at $x,$y", abs(x - 640) < 24 && abs(y - 360) < 24)
    }

    /** One finger from the picture's centre 60 px to the right, in steps of about 1 px. */
    private fun dragPicture() {
        val center = compose.onNode(picture).fetchSemanticsNode().boundsInRoot.center
        compose.onRoot().performTouchInput { swipe(center, center + Offset(60f, 0f), 1_000) }
    }

    @Test
    fun showsTheHostPictureSendsInputAndKeepsGoingThroughALostLink() {
        Vp9CodecStandIn.install()
        steps.launch().use { scenario ->
            steps.connect("100200300")
            steps.awaitNode(picture)
            steps.await("the desktop's picture on screen") { desktopPixels(scenario) > 2000 }
            tapPicture()
            assertTrue("the screen's size went to the host", steps.agent()["last_vctl"] is JsonObject)

            // A slow drag (each step under the touch slop) presses where the finger came down.
            val tap = clicks().last()
            val drags = clicks().size
            dragPicture()
            steps.await("a drag on the host") { clicks().size == drags + 1 && number("cursor_x") > tap.jsonArray[0].jsonPrimitive.int + 20 }
            assertEquals(tap, clicks().last())

            // Hardware keys go to the host as key codes.
            pressKeys(scenario, KeyEvent.KEYCODE_H, KeyEvent.KEYCODE_I)
            steps.await("keys typed on the host") { typed().endsWith("hi") }

            // A tap beside the picture sends no click: the key sent after it arrives alone.
            val clicksBefore = clicks().size
            val box = compose.onNode(picture).fetchSemanticsNode().boundsInRoot
            assertTrue("the picture is fitted with a margin: $box", box.left > 8f)
            compose.onRoot().performTouchInput { click(Offset(box.left / 2, box.center.y)) }
            pressKeys(scenario, KeyEvent.KEYCODE_X)
            steps.await("the key after the tap") { typed().endsWith("hix") }
            assertEquals(clicksBefore, clicks().size)

            // Soft keyboard text (the keyboard may already be open: the tap on the host's text area
            // showed a text cursor, and the auto keyboard opened it).
            if (!steps.exists(hasSetTextAction())) compose.onNodeWithContentDescription(steps.text(R.string.remote_show_kb)).performClick()
            compose.onNode(hasSetTextAction()).performTextInput(" ok")
            steps.await("soft keyboard text on the host") { typed().endsWith("hix ok") }

            // The relay drops every link: the window connects again and takes input.
            val first = linkedSession()
            steps.standIn.control("/stub/relay/drop", "{}")
            steps.await("a new linked session") { linkedSession().let { it != null && it != first } }
            tapPicture()

            // Back from the background: the live link is checked and a whole picture asked for.
            val keyframes = number("keyframes")
            scenario.moveToState(Lifecycle.State.STARTED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            steps.await("a keyframe request after resume") { number("keyframes") > keyframes }

            // Next monitor.
            compose.onNode(hasText("1") and hasClickAction()).performClick()
            steps.await("the second monitor") { number("monitor") == 1 }

            // Trackpad mode: a slow drag moves the host's cursor and clicks nothing.
            compose.onNodeWithContentDescription(steps.text(R.string.remote_settings)).performClick()
            compose.onNodeWithText(steps.text(R.string.remote_mode_trackpad)).performClick()
            compose.onNodeWithText(steps.text(R.string.remote_help_close)).performClick()
            val cursor = number("cursor_x")
            val clicked = clicks().size
            dragPicture()
            steps.await("the trackpad moving the cursor") { number("cursor_x") > cursor + 20 }
            assertEquals(clicked, clicks().size)

            steps.endSession()
            steps.await("the session ended") { !steps.agent()["linked"]!!.jsonPrimitive.boolean }
        }
    }

    @Test
    fun damagedTileFramesAreDroppedAndOddSizedFramesDecodeWhole() {
        // A tile record whose length is near the Int maximum runs past the message: no frame.
        val vtil = ByteBuffer.allocate(32).order(ByteOrder.LITTLE_ENDIAN).put("VTIL".toByteArray()).put(1).put(0)
            .putShort(8).putShort(8).putShort(8).putShort(8).putShort(1)
            .putShort(0).putShort(0).putShort(4).putShort(4).putInt(Int.MAX_VALUE - 8).array()
        assertNull(TileDecoder.parse(vtil))

        // A 101x75 picture decodes to its last column and row (grey from the decoder stand-in).
        Vp9CodecStandIn.install()
        val frame = Vp9Decoder().decode(VideoWire.buildVvp9(101, 75, 101, 75, byteArrayOf(1)))
        assertEquals(Color.rgb(130, 130, 130), frame?.getPixel(100, 74))
    }
}
