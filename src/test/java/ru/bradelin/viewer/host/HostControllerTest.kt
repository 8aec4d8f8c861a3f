/*
 * Points the backend property at a closed loopback port, calls goOnline, and polls lastState for
 * up to 20 s, idling the main looper each round, until it reports Error. It then checks that the
 * controller is offline and that HostService was stopped. The finally block restores or clears the
 * property so later tests in the same JVM see the value they had.
 */
package ru.bradelin.viewer.host

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.bradelin.viewer.session.HostStatus

/** Going online when the backend can't be reached. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class HostControllerTest {
    @Test
    fun aFailedSignInEndsInErrorAndStopsTheService() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val saved = System.getProperty("bradelin.backend")
        // A loopback port that was free a moment ago: nothing answers there.
        val closedPort = ServerSocket(0).use { it.localPort }
        System.setProperty("bradelin.backend", "http://127.0.0.1:$closedPort")
        try {
            HostController.goOnline(app)
            val end = System.currentTimeMillis() + 20_000
            while (HostController.lastState.status != HostStatus.Error) {
                assertTrue("timed out at ${HostController.lastState.status}", System.currentTimeMillis() < end)
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            assertFalse(HostController.isOnline())
            // The shadow application records each stopService intent; the first recorded one must
            // name HostService.
            assertEquals(HostService::class.java.name, shadowOf(app).nextStoppedService?.component?.className)
        } finally {
            if (saved == null) System.clearProperty("bradelin.backend") else System.setProperty("bradelin.backend", saved)
        }
    }
}
