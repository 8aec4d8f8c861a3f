/*
 * Mirrors a MediaProjection onto a Surface supplied by the caller through a virtual display, with
 * no frame processing of its own. start registers the stop callback and creates the display,
 * resize retargets it, and stop releases it and can end the projection. A projection that ends on
 * its own is reported once through onStopped, while an explicit stop() is not reported.
 */
package ru.bradelin.viewer.media

import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.projection.MediaProjection
import android.util.Log
import android.view.Surface

/**
 * Тонкая обёртка над MediaProjection + VirtualDisplay.
 */
class ScreenCapture(
    private val projection: MediaProjection,
    private val widthPx: Int,
    private val heightPx: Int,
    private val densityDpi: Int,
    private val onStopped: () -> Unit = {},
    /** Опциональный логгер для диагностики. */
    private val onLog: (tag: String, msg: String) -> Unit = { t, m -> Log.i(t, m) }
) {

    private var virtualDisplay: VirtualDisplay? = null
    @Volatile
    private var stopped = false

    private val projectionCallback = object : MediaProjection.Callback() {
        override fun onStop() {
            onLog("capture", "projection stopped by OS/user")
            handleStop()
        }
    }

    fun start(target: Surface): Boolean {
        return try {
            // A null handler means the stop callback runs on the looper of the thread calling
            // start.
            projection.registerCallback(projectionCallback, null)
            virtualDisplay = projection.createVirtualDisplay(
                "BradeLinHost",
                widthPx, heightPx, densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                target,
                null, null
            )
            onLog("capture", "virtual display ${widthPx}x$heightPx @${densityDpi}dpi")
            // True only if a display was created. Exceptions are logged and turned into false.
            virtualDisplay != null
        } catch (e: Exception) {
            onLog("capture", "createVirtualDisplay failed: ${e.message}")
            false
        }
    }

    /**
     * Меняет размер уже запущенного виртуального дисплея и перенацеливает его
     * на [target].
     */
    fun resize(width: Int, height: Int, dpi: Int, target: Surface) {
        // Does nothing before a successful start or after stop, since the display is then null.
        // Failures are only logged.
        try {
            virtualDisplay?.resize(width, height, dpi)
            virtualDisplay?.setSurface(target)
        } catch (e: Exception) {
            onLog("capture", "resize failed: ${e.message}")
        }
    }

    private fun handleStop() {
        if (stopped) return
        stopped = true
        onStopped()
    }

    // Marks stopped first, so a projection onStop that arrives later does not call onStopped. Pass
    // false to keep the projection running.
    fun stop(releaseProjection: Boolean = true) {
        stopped = true
        try { virtualDisplay?.release() } catch (_: Exception) { /* ignore */ }
        virtualDisplay = null
        try { projection.unregisterCallback(projectionCallback) } catch (_: Exception) { /* ignore */ }
        if (releaseProjection) {
            try { projection.stop() } catch (_: Exception) { /* ignore */ }
        }
    }
}
