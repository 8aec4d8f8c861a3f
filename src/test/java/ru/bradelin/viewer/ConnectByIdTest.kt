package ru.bradelin.viewer

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J2: connect to a remote host by its ID from the connect screen. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w820dp-h480dp")
class ConnectByIdTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val steps = ConnectSteps(compose)

    @Test
    fun connectsByIdShowsBackendErrorsAndRejectsABadId() {
        steps.launch().use {
            // An ID of five digits shows the field error and nothing reaches the backend.
            val before = steps.standIn.state().let { it["users"].toString() + it["sessions"].toString() }
            steps.connect("12345")
            steps.awaitNode(hasText(steps.text(R.string.err_invalid_host_id)))
            Thread.sleep(300)
            assertEquals(before, steps.standIn.state().let { it["users"].toString() + it["sessions"].toString() })

            steps.connect("400500600")
            steps.awaitNode(hasText(steps.text(R.string.err_host_offline)))

            // A lower-case prefix with spaces must still reach DESKTOP. The ID is stored as
            // "VU-100 200 300", keeping the grouping spaces, while the agent key has none.
            steps.connect("vu 100 200 300")
            steps.awaitRemote()
            steps.await("the desktop linked") { steps.agent()["linked"]!!.jsonPrimitive.boolean }
            assertEquals("VU-100 200 300", TokenStore.open(steps.app).lastHostId)
            // No sign-in step is performed, so a non-empty access token shows the app signed in by
            // itself during the connect.
            assertTrue("signed in on its own", TokenStore.open(steps.app).accessToken.isNotEmpty())
            steps.endSession()
            // endSession only waits for the connect screen, so the unlink on the desktop side is
            // awaited separately.
            steps.await("the session ended") { !steps.agent()["linked"]!!.jsonPrimitive.boolean }
        }
    }
}
