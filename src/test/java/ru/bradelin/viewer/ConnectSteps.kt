package ru.bradelin.viewer

import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import ru.bradelin.viewer.ui.LegalDocuments

/** What the session job tests share: the app past its terms, connecting by ID, the stand-in's view. */
internal class ConnectSteps(private val compose: ComposeTestRule) {
    val app: BradeLinApp = ApplicationProvider.getApplicationContext()
    val standIn = StandIn.shared

    fun text(id: Int): String = app.getString(id)

    /** Starts MainActivity as the launcher does, terms accepted and the remote toolbar pinned open. */
    fun launch(): ActivityScenario<MainActivity> {
        // These writes must come before the launch so the first screen is the connect screen.
        // Without them the terms screen from LegalConsentTest appears first.
        LegalDocuments(app).acceptCurrentTerms()
        TokenStore.open(app).toolbarPinned = true
        return ActivityScenario.launch(MainActivity::class.java)
    }

    fun await(what: String, timeoutMs: Long = 60_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            assertTrue("timed out waiting for $what; stand-in: ${standIn.state()}", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Unlike onNode, this does not fail on zero matches, so it can be polled.
     */
    fun exists(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    fun awaitNode(matcher: SemanticsMatcher) = await(matcher.description) { exists(matcher) }

    /** Types [id] into the connect screen's field and taps Connect. */
    fun connect(id: String) {
        // Assumes exactly one editable field on screen; onNode fails if there are none or several.
        compose.onNode(hasSetTextAction()).performTextReplacement(id)
        compose.onNodeWithText(text(R.string.btn_connect)).performClick()
    }

    fun awaitRemote() = awaitNode(hasContentDescription(text(R.string.remote_end)))

    fun endSession() {
        compose.onNodeWithContentDescription(text(R.string.remote_end)).performClick()
        // Seeing Connect again confirms the app is back on the connect screen.
        awaitNode(hasText(text(R.string.btn_connect)))
    }

    /** What the stand-in desktop [id] has received so far (CONTRACT §6). */
    fun agent(id: String = DESKTOP): JsonObject = standIn.state()["agents"]!!.jsonObject[id]!!.jsonObject

    companion object {
        /**
         * DESKTOP is reached by typing "100200300" and LOCKED by "200300400"; LOCKED is the host
         * that asks for a password.
         */
        const val DESKTOP = "VU-100200300"
        const val LOCKED = "VU-200300400"
    }
}
