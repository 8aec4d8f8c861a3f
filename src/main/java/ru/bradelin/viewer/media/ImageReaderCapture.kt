/*
 * Mirrors the screen of a MediaProjection into an ImageReader and turns each RGBA image it
 * receives into an opaque ARGB int array passed to onFrame. start first creates a dedicated
 * HandlerThread, and both the reader's image listener and the projection's stop callback run on
 * it, so drain and handleStop never run at the same time. drain throttles frames by wall-clock
 * time, reuses one pixel buffer and always closes the image. stop tears down the display, reader,
 * callback and thread in that order, and can also end the projection.
 */
package ru.bradelin.viewer.media

import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.Image
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.os.Handler
import android.os.HandlerThread
import android.util.Log

/**
 * Захват экрана через ImageReader (PixelFormat.RGBA_8888).
 *
 * Кадры отдаются через [onFrame] — каждый кадр это `IntArray` в формате
 * 0xAARRGGBB размером `width * height`, плюс ширина и высота.
 *
 * Колбэки ([onFrame]/[onStopped]) зовутся на background HandlerThread,
 * который создаётся в [start].
 */
class ImageReaderCapture(
    private val projection: MediaProjection,
    private val widthPx: Int,
    private val heightPx: Int,
    private val densityDpi: Int,
    private val maxFps: Int = 30,
    private val onFrame: (IntArray, Int, Int) -> Unit,
    private val onStopped: () -> Unit = {},
    private val onLog: (String, String) -> Unit = { t, m -> Log.i(t, m) }
) {

    private var imageReader: ImageReader? = null
    private var virtualDisplay: VirtualDisplay? = null
    private var pumpThread: HandlerThread? = null
    // Wall-clock time of the last frame passed to onFrame. It starts at 0, so the first image is
    // never throttled.
    private var lastFrameTimeMs: Long = 0
    /** Переиспользуемый буфер кадра, чтобы не выделять его на каждый кадр. */
    private var scratch: IntArray? = null
    // Volatile because the stop callback writes it on the pump thread while stop() writes it on
    // the caller's thread.
    @Volatile
    private var stopped = false

    // Runs on the pump thread when the projection ends without stop() being called, and reports
    // onStopped at most once.
    private val projectionCallback = object : MediaProjection.Callback() {
        override fun onStop() {
            onLog("capture", "projection stopped by OS/user")
            handleStop()
        }
    }

    fun start(): Boolean = try {
        // The thread must exist before the reader and callback are set up, since both are bound to
        // its looper.
        val thread = HandlerThread("bradelin-capture").also { it.start() }
        pumpThread = thread
        val handler = Handler(thread.looper)

        // The queue holds at most two images. acquireLatestImage in drain discards older ones, so
        // the queue does not fill up while frames are being skipped.
        // Stored at once, so stop() closes it even when the display below can't be created.
        val reader = ImageReader.newInstance(widthPx, heightPx, PixelFormat.RGBA_8888, 2).also { imageReader = it }
        reader.setOnImageAvailableListener({ r -> drain(r) }, handler)

        projection.registerCallback(projectionCallback, handler)
        virtualDisplay = projection.createVirtualDisplay(
            "BradeLinHostTiles",
            widthPx, heightPx, densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            reader.surface,
            null, null
        )
        onLog("capture", "imagereader ${widthPx}x$heightPx @${densityDpi}dpi")
        // Succeeds only when the projection returned a display. Any exception during setup gives
        // false instead of being thrown.
        virtualDisplay != null
    } catch (e: Exception) {
        onLog("capture", "imagereader start failed: ${e.message}")
        false
    }

    /**
     * Достаёт последний доступный кадр из очереди ImageReader (старые кадры
     * отбрасываются), ограничивает частоту кадров [maxFps] и конвертирует кадр
     * в ARGB IntArray.
     *
     * Пиксели лежат в буфере как R,G,B,A подряд с шагом pixelStride, rowStride
     * может быть шире width*pixelStride (выравнивание) — это учитывается ниже
     * при копировании построчно.
     */
    private fun drain(reader: ImageReader) {
        // Null when no image is queued, and then there is nothing to close.
        val image: Image = try { reader.acquireLatestImage() } catch (_: Exception) { null } ?: return
        try {
            val now = System.currentTimeMillis()
            // The rate is clamped to 1..60 fps. For example, maxFps 30 gives 1000 / 30 = 33 ms
            // between frames, and 0 or a negative value becomes 1000 ms.
            val minIntervalMs = 1000L / maxFps.coerceIn(1, 60)
            // Returning here still runs the finally block, so a skipped image is closed and its
            // queue slot freed.
            if (now - lastFrameTimeMs < minIntervalMs) return
            lastFrameTimeMs = now

            val plane = image.planes[0]
            val rowStride = plane.rowStride
            val pixelStride = plane.pixelStride
            val buffer = plane.buffer

            // The same array is handed to onFrame for every frame, so the next frame overwrites
            // it. It is reallocated only when its size differs from widthPx * heightPx.
            val pixels = (scratch?.takeIf { it.size == widthPx * heightPx } ?: IntArray(widthPx * heightPx).also { scratch = it })

            // Bytes left at the end of each row. For example, width 1080 with pixelStride 4 fills
            // 4320 bytes, and a rowStride of 4352 leaves 32 bytes to skip.
            val rowPadding = rowStride - widthPx * pixelStride
            var offset = 0
            var dst = 0
            for (row in 0 until heightPx) {
                for (col in 0 until widthPx) {
                    // Absolute gets leave the buffer position unchanged. The fourth byte of each
                    // pixel, alpha, is ignored.
                    val r = buffer[offset].toInt() and 0xFF
                    val g = buffer[offset + 1].toInt() and 0xFF
                    val b = buffer[offset + 2].toInt() and 0xFF
                    // Alpha is forced to 0xFF, so R=0x12, G=0x34, B=0x56 becomes 0xFF123456.
                    pixels[dst++] = 0xFF000000.toInt() or (r shl 16) or (g shl 8) or b
                    offset += pixelStride
                }
                offset += rowPadding
            }
            onFrame(pixels, widthPx, heightPx)
        } catch (e: Exception) {
            onLog("capture", "frame convert fail: ${e.message}")
        } finally {
            try { image.close() } catch (_: Exception) { /* ignore */ }
        }
    }

    private fun handleStop() {
        if (stopped) return
        stopped = true
        onStopped()
    }

    // Sets stopped without calling onStopped, so an explicit stop is not reported and a later
    // projection onStop is ignored. The display is released before the reader it draws into is
    // closed. Passing false leaves the projection running.
    fun stop(releaseProjection: Boolean = true) {
        stopped = true
        try { virtualDisplay?.release() } catch (_: Exception) { /* ignore */ }
        virtualDisplay = null
        try { imageReader?.close() } catch (_: Exception) { /* ignore */ }
        imageReader = null
        try { projection.unregisterCallback(projectionCallback) } catch (_: Exception) { /* ignore */ }
        try { pumpThread?.quitSafely() } catch (_: Exception) { /* ignore */ }
        pumpThread = null
        if (releaseProjection) {
            try { projection.stop() } catch (_: Exception) { /* ignore */ }
        }
    }
}
