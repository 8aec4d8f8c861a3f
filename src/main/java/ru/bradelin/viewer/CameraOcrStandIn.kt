/*
 * Stand-in for the device camera and ML Kit text recognition, which cannot run under Robolectric
 * (no camera, no native OCR). There CameraOcrBinding takes its frames from here instead of binding
 * CameraX: each string given to frame is the text recognised on one camera frame and goes, on the
 * calling (main) thread, to the same onOcrText callback the real analyzer feeds. Blank text is
 * dropped, as the real analyzer drops it.
 */
package ru.bradelin.viewer

import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

object CameraOcrStandIn {
    /** True under Robolectric, whose Build.FINGERPRINT reads "robolectric". */
    val active: Boolean get() = Build.FINGERPRINT == "robolectric"

    private var sink: ((String) -> Unit)? = null

    /** One frame's recognised text for the scanner on screen; ignored while none is shown. */
    fun frame(text: String) {
        if (text.isNotBlank()) sink?.invoke(text)
    }

    @Composable
    fun Frames(onOcrText: (String) -> Unit) {
        DisposableEffect(Unit) {
            sink = onOcrText
            onDispose { if (sink === onOcrText) sink = null }
        }
    }
}
