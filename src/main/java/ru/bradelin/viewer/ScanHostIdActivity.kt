/*
 * Hosts ScanHostIdFlow and returns its outcome to the caller. A found id comes back as RESULT_OK
 * with the id under EXTRA_HOST_ID, cancelling returns RESULT_CANCELED, and both finish the
 * activity.
 */
package ru.bradelin.viewer

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.remember
import ru.bradelin.viewer.ui.theme.BradeLinTheme

class ScanHostIdActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and setContent, so ML Kit is initialized before the flow is
        // composed.
        MlKitBootstrap.ensure(applicationContext)
        super.onCreate(savedInstanceState)
        setContent {
            BradeLinTheme {
                // Remembered per activity so the callbacks keep the same
                // identity across recompositions.
                val onResult = remember(this) {
                    { id: String ->
                        setResult(
                            Activity.RESULT_OK,
                            Intent().putExtra(EXTRA_HOST_ID, id),
                        )
                        finish()
                    }
                }
                val onCancel = remember(this) {
                    {
                        setResult(Activity.RESULT_CANCELED)
                        finish()
                    }
                }
                ScanHostIdFlow(
                    onFound = onResult,
                    onCancel = onCancel,
                )
            }
        }
    }

    companion object {
        /**
         * Key of the intent extra that callers read the returned host id from.
         */
        const val EXTRA_HOST_ID = "host_id"
    }
}
