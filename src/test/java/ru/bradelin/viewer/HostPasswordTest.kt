/*
 * Walks the host password dialog of LOCKED through four connects in one activity: a wrong then a
 * right password with saving ticked, a connect with no dialog, a host-side accept, and a cancel.
 * The test opens the same TokenStore as the app, so it reads and clears the saved password
 * directly between connects.
 */
package ru.bradelin.viewer

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.bradelin.viewer.ConnectSteps.Companion.LOCKED

/** J3: the host password dialog of a host that requires one. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w820dp-h480dp")
class HostPasswordTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val steps = ConnectSteps(compose)
    /**
     * The dialog is recognised by its title text alone.
     */
    private val dialog = hasText(steps.text(R.string.dialog_host_password_title))

    private fun submit(password: String) {
        compose.onNode(hasSetTextAction()).performTextReplacement(password)
        compose.onNodeWithText(steps.text(R.string.btn_connect)).performClick()
    }

    @Test
    fun passwordDialogConnectsSavesAcceptsAndCancels() {
        val tokens = TokenStore.open(steps.app)
        steps.launch().use {
            steps.connect("200300400")
            steps.awaitNode(dialog)
            submit("wrong-one")
            steps.awaitNode(hasText(steps.text(R.string.err_bad_host_password)))
            // The only toggleable node is ticked before the correct password is sent, which is why
            // LOCKED's saved password equals "letmein" afterwards.
            compose.onNode(isToggleable()).performClick()
            submit("letmein")
            steps.awaitRemote()
            assertEquals("letmein", tokens.hostPassword(LOCKED))
            steps.endSession()

            // The saved password is used next time: no dialog.
            steps.connect("200300400")
            steps.awaitRemote()
            steps.endSession()

            // Without a password, the host user's accept lets "continue without password" go on.
            tokens.setHostPassword(LOCKED, "")
            steps.connect("200300400")
            steps.awaitNode(dialog)
            steps.standIn.control("/stub/agents/$LOCKED/accept", "{}")
            steps.awaitNode(hasText(steps.text(R.string.btn_login_without_password)))
            compose.onNodeWithText(steps.text(R.string.btn_login_without_password)).performClick()
            steps.awaitRemote()
            steps.endSession()

            steps.connect("200300400")
            steps.awaitNode(dialog)
            // Cancel must close the dialog without connecting and leave the Connect button
            // showing.
            compose.onNodeWithText(steps.text(R.string.btn_cancel)).performClick()
            steps.await("the dialog closed") { !steps.exists(dialog) }
            assertTrue(steps.exists(hasText(steps.text(R.string.btn_connect))))
        }
    }
}
