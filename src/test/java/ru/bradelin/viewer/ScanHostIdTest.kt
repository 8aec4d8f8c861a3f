package ru.bradelin.viewer

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * J4: the connect screen's scan button starts ScanHostIdActivity; after the camera permission
 * flow, recognised text (CameraOcrStandIn frames) that holds an ID on two frames in a row fills the
 * field. The mistake: a frame without an ID keeps the scanner searching.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w820dp-h480dp")
class ScanHostIdTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val steps = ConnectSteps(compose)

    @Test
    fun scannedIdFillsTheFieldAfterTheRationaleAndTwoFramesInARow() {
        steps.launch().use { scenario ->
            lateinit var main: MainActivity
            scenario.onActivity { main = it }
            compose.onNode(hasSetTextAction()).performTextReplacement("")
            val (request, scan) = startScan(main)

            // Refused once with a rationale to show: the rationale dialog's Allow asks again.
            shadowOf(steps.app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
            answerPermission(scan, granted = false)
            compose.onNodeWithText(steps.text(R.string.camera_grant)).performClick()
            answerPermission(scan, granted = true)
            steps.awaitNode(hasText(steps.text(R.string.scan_hint)))

            // A 10- or 11-digit ID is not cut down to the 9-digit ID of another machine, and a
            // frame without an ID between two with one breaks the streak: still searching.
            CameraOcrStandIn.frame("VU 123 456 789 0")
            CameraOcrStandIn.frame("VU-123 456 789 01")
            CameraOcrStandIn.frame("Remote ID\nVU 123 456 789")
            CameraOcrStandIn.frame("Shopping list: milk, 12 eggs")
            CameraOcrStandIn.frame("VU 123 456 789")
            compose.waitForIdle()
            assertFalse(steps.exists(hasText(steps.text(R.string.scan_found))))
            CameraOcrStandIn.frame("VU 123 456 789")
            steps.awaitNode(hasText(steps.text(R.string.scan_found)))
            // The Found frame stays on screen for 350 ms before the ID goes back.
            compose.mainClock.advanceTimeBy(400)
            assertTrue(scan.isFinishing)

            assertEquals(Activity.RESULT_OK, shadowOf(scan).resultCode)
            shadowOf(main).receiveResult(request, shadowOf(scan).resultCode, shadowOf(scan).resultIntent)
            steps.awaitNode(hasSetTextAction() and hasText("123 456 789"))
            assertEquals("VU-123 456 789", TokenStore.open(steps.app).lastHostId)
        }
    }

    @Test
    fun refusedCameraShowsTheDeniedDialogAndReturnsNothing() {
        steps.launch().use { scenario ->
            lateinit var main: MainActivity
            scenario.onActivity { main = it }
            val (_, scan) = startScan(main)
            answerPermission(scan, granted = false)
            steps.awaitNode(hasText(steps.text(R.string.camera_denied_title)))
            compose.onNodeWithText(steps.text(R.string.ok)).performClick()
            assertTrue(scan.isFinishing)
            assertEquals(Activity.RESULT_CANCELED, shadowOf(scan).resultCode)
        }
    }

    /** Taps the scan button and starts the activity MainActivity asked for, as the platform would. */
    private fun startScan(main: MainActivity): Pair<Intent, ScanHostIdActivity> {
        compose.onNodeWithContentDescription(steps.text(R.string.btn_scan)).performClick()
        val request = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(ScanHostIdActivity::class.java.name, request.component?.className)
        val scan = Robolectric.buildActivity(ScanHostIdActivity::class.java, request).setup().get()
        compose.waitForIdle()
        return request to scan
    }

    /** Answers the scanner's last camera permission request, as the system's permission dialog does. */
    private fun answerPermission(scan: ScanHostIdActivity, granted: Boolean) {
        val asked = shadowOf(scan).nextStartedActivityForResult.intent
        assertEquals(listOf(Manifest.permission.CAMERA), asked.getStringArrayExtra(NAMES)?.toList())
        if (granted) shadowOf(steps.app).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(scan).receiveResult(asked, Activity.RESULT_OK, Intent().putExtra(NAMES, arrayOf(Manifest.permission.CAMERA))
            .putExtra(RESULTS, intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED)))
        compose.waitForIdle()
    }

    private companion object {
        const val NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
        const val RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"
    }
}
