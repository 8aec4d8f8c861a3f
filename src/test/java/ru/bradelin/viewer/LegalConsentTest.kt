/*
 * Launches MainActivity directly rather than through ConnectSteps.launch, so the terms start out
 * unaccepted. Continue is tested disabled, then enabled once the box is ticked, and acceptance is
 * checked in LegalDocuments. The documents screen is then opened from the connect screen. Clearing
 * the legal preferences afterwards makes the second launch a fresh start, where Exit must finish
 * the activity.
 */
package ru.bradelin.viewer

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.bradelin.viewer.ui.LegalDocuments

/** J1: the terms consent on first start, and the legal documents from the connect screen. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w820dp-h480dp")
class LegalConsentTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val steps = ConnectSteps(compose)
    /**
     * Clicks the node showing the given string resource; it fails if that text is missing or
     * appears more than once.
     */
    private fun click(id: Int) = compose.onNodeWithText(steps.text(id)).performClick()

    @Test
    fun consentGatesTheSessionAndDocumentsOpenFromTheConnectScreen() {
        ActivityScenario.launch(MainActivity::class.java).use {
            steps.awaitNode(hasText(steps.text(R.string.legal_start_title)))
            // The terms open from the start screen and must close back to it before the consent
            // box is touched.
            click(R.string.legal_terms)
            steps.awaitNode(hasText(steps.text(R.string.legal_close)))
            click(R.string.legal_close)
            // Continue stays disabled until the box is ticked.
            compose.onNodeWithText(steps.text(R.string.legal_continue)).assertIsNotEnabled().performClick()
            assertTrue(steps.exists(hasText(steps.text(R.string.legal_start_title))))
            // The consent box is the only toggleable node on the start screen.
            compose.onNode(isToggleable()).performClick()
            compose.onNodeWithText(steps.text(R.string.legal_continue)).assertIsEnabled().performClick()
            steps.awaitNode(hasText(steps.text(R.string.btn_connect)))
            assertTrue(LegalDocuments(steps.app).acceptedCurrentTerms())

            // On the 820x480 screen the documents link may be out of view, so it is scrolled to
            // before the click.
            compose.onNodeWithText(steps.text(R.string.legal_documents)).performScrollTo().performClick()
            steps.awaitNode(hasText(steps.text(R.string.legal_back)))
            click(R.string.legal_privacy)
            steps.awaitNode(hasText(steps.text(R.string.legal_close)))
            click(R.string.legal_close)
            click(R.string.legal_back)
            steps.awaitNode(hasText(steps.text(R.string.btn_connect)))
        }
        // Declining (Exit) on a fresh start closes the activity.
        steps.app.getSharedPreferences("bradelin_legal", 0).edit().clear().commit()
        ActivityScenario.launch(MainActivity::class.java).use {
            steps.awaitNode(hasText(steps.text(R.string.legal_exit)))
            click(R.string.legal_exit)
            // onActivity runs its block on the main thread, so isFinishing is copied into a local
            // for await to test on each pass.
            steps.await("the activity finished") { var finishing = false; it.onActivity { a -> finishing = a.isFinishing }; finishing }
        }
    }
}
