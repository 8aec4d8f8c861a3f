/*
 * A no-argument callback that starts ScanHostIdActivity through an activity result launcher, so
 * the scan result comes back to the launcher's callback.
 */
package ru.bradelin.viewer.ui

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import ru.bradelin.viewer.ScanHostIdActivity

internal class ConnectScreenScanAction(
    private val scanLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val context: Context,
) : () -> Unit
    {
    override fun invoke() {
        // The explicit intent targets the scanner activity directly, and the launcher's registered
        // callback receives the ActivityResult.
        scanLauncher.launch(Intent(context, ScanHostIdActivity::class.java))
    }
}
