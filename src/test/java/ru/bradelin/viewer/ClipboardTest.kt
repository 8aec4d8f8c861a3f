package ru.bradelin.viewer

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.bradelin.viewer.ConnectSteps.Companion.DESKTOP
import ru.bradelin.viewer.host.HostClipboardBridge

/** J6: text copied on either side arrives on the other while a session is live. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w820dp-h480dp")
class ClipboardTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val steps = ConnectSteps(compose)

    private fun hostClipboard() = steps.agent()["clipboard"]!!.jsonPrimitive.content

    @Test
    fun clipsCrossBothWaysAndAnEmptyClipSendsNothing() {
        val clipboard = steps.app.getSystemService(ClipboardManager::class.java)
        steps.launch().use {
            steps.connect("100200300")
            steps.awaitRemote()

            steps.standIn.control("/stub/agents/$DESKTOP/clipboard", """{"text":"from the desktop"}""")
            steps.await("the desktop's clip on the phone") { clipboard.primaryClip?.getItemAt(0)?.text?.toString() == "from the desktop" }

            clipboard.setPrimaryClip(ClipData.newPlainText("t", "from the phone"))
            steps.await("the phone's clip on the desktop") { hostClipboard() == "from the phone" }

            clipboard.setPrimaryClip(ClipData.newPlainText("t", ""))
            // An empty clip gives no event to wait for, so the test lets 500 ms pass with the main
            // looper idled. It then checks that the host still holds "from the phone", which shows
            // that nothing was sent.
            val settled = System.currentTimeMillis() + 500
            steps.await("half a second") { System.currentTimeMillis() > settled }
            assertEquals("from the phone", hostClipboard())

            steps.endSession()
        }
    }

    @Test
    fun forwardingSwitchStaysOffAfterARestart() {
        freshProcess()
        steps.launch().use {
            assertTrue(HostClipboardBridge.forwardingEnabled)
            // The only toggleable node inside the dialog is the forwarding switch. It must start
            // on, and one click turns it off.
            compose.onNodeWithText("📋").performClick()
            compose.onNode(isToggleable() and hasAnyAncestor(isDialog())).assertIsOn().performClick()
            assertFalse(HostClipboardBridge.forwardingEnabled)
        }
        // After the bridge's context is cleared again, the switch must still read off, both on the
        // bridge and in the dialog.
        freshProcess()
        steps.launch().use {
            assertFalse(HostClipboardBridge.forwardingEnabled)
            compose.onNodeWithText("📋").performClick()
            compose.onNode(isToggleable() and hasAnyAncestor(isDialog())).assertIsOff()
        }
    }

    /** The bridge is a process-wide object: forget its context as a new process would. */
    private fun freshProcess() {
        // Reflection on the private field named "ctx". Renaming that field makes getDeclaredField
        // throw NoSuchFieldException.
        HostClipboardBridge::class.java.getDeclaredField("ctx").apply { isAccessible = true }.set(HostClipboardBridge, null)
    }
}
