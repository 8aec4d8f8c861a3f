/*
 * Initializes ML Kit at most once per process: the volatile flag is checked without locking, and
 * the second check inside the lock stops a racing thread from initializing again.
 */
package ru.bradelin.viewer

import android.content.Context
import com.google.mlkit.common.MlKit

/** ML Kit must be initialized before barcode/text recognizers. */
object MlKitBootstrap {
    @Volatile
    private var ready = false
    private val lock = Any()

    fun ensure(context: Context) {
        if (ready) return
        synchronized(lock) {
            if (ready) return
            try {
                MlKit.initialize(context.applicationContext)
            } catch (e: IllegalStateException) {
                // Already initialized.
            }
            ready = true
        }
    }
}
