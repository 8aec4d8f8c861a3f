/*
 * Presses the connect screen's send-log button while the backend property points at a closed port,
 * so the upload fails and the log, together with a crash recorded just before, is kept as pending.
 * A later resume, with StandIn.shared touched first, sends that kept log on its own. A second
 * press then uploads a fresh log directly. Uploads are matched to this viewer by its public id in
 * the stored file names.
 */
package ru.bradelin.viewer

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import ru.bradelin.viewer.ui.LegalDocuments

/** J7: Send log from the connect screen, kept while the backend is down and sent on the next resume. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class SupportLogTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<BradeLinApp>()

    /**
     * Polls for up to 30 s. On each round it idles the main looper so that posted work and toasts
     * run, then sleeps 20 ms. The failure message carries the last toast actually shown.
     */
    private fun awaitToast(text: String) {
        val end = System.currentTimeMillis() + 30_000
        while (ShadowToast.getTextOfLatestToast() != text) {
            assertTrue("no toast \"$text\", last: ${ShadowToast.getTextOfLatestToast()}", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun sendLogUploadsOrKeepsItForTheNextResume() {
        LegalDocuments(app).acceptCurrentTerms()
        // A crash saved by BradeLinApp's handler goes with the next log.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom-j7"))
        // Binding port 0 and closing the socket at once leaves a loopback port where nothing
        // listens. The refused connection surfaces as NETWORK_UNREACHABLE with status 0 in the
        // toast below.
        val deadPort = ServerSocket(0).use { it.localPort }
        System.setProperty(StandIn.BACKEND, "http://127.0.0.1:$deadPort")
        // Read before launch, so the toasts and log names can be checked against it.
        val publicId = TokenStore.open(app).viewerPublicId()
        val sendLog = app.getString(R.string.remote_log_send)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNodeWithText(sendLog).performScrollTo().performClick()
            // The retry toast carries the failing step and the error code with its HTTP status.
            awaitToast(app.getString(R.string.remote_log_saved_retry, "auth: NETWORK_UNREACHABLE (0)"))
            assertNotNull(BradeLinApp.readPendingLog(app))

            // The stand-in is up (and the app pointed at it): the next resume sends the kept log.
            val standIn = StandIn.shared
            // A lambda, so each call re-reads the uploaded files; the later count sees the second
            // upload.
            val logs = { standIn.logs().filter { publicId in it.name } }
            // Stepping back to STARTED and then to RESUMED runs the activity's resume path again,
            // which sends the pending log.
            scenario.moveToState(Lifecycle.State.STARTED)
            scenario.moveToState(Lifecycle.State.RESUMED)
            awaitToast(app.getString(R.string.remote_log_pending_sent, publicId))
            // single() also fails if the resume uploaded more than one file.
            val log = logs().single().readText()
            // The sent log must carry the viewer id, the app version, the crash section holding
            // the message thrown above, and the section for the log kept while offline.
            for (part in listOf("viewer_public_id=$publicId", "app_version=3.0.87", "--- last crash ---", "boom-j7",
                    "--- earlier log, kept while it could not be sent ---")) {
                assertTrue("log lacks $part", log.contains(part))
            }
            // After a successful send both the pending log and the saved crash are gone, so the
            // next log does not repeat them.
            assertNull(BradeLinApp.readPendingLog(app))
            assertNull(BradeLinApp.readLastCrash(app))

            compose.onNodeWithText(sendLog).performScrollTo().performClick()
            awaitToast(app.getString(R.string.remote_log_uploaded, publicId))
            // Counted by public id: the resumed upload plus this direct one.
            assertEquals(2, logs().size)
        }
    }
}
