/*
 * Stand-in for ImageReaderCapture where no MediaProjection exists (under Robolectric, or when the
 * platform gave none for the grant): instead of the screen it draws the app's own window, the
 * decor view of the activity that granted capture, into a bitmap on the main thread at up to
 * maxFps, and hands the opaque ARGB pixels to onFrame, the callback ImageReaderCapture feeds.
 */
package ru.bradelin.viewer.media

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import java.lang.ref.WeakReference

class ViewFrameCapture(
    private val activity: WeakReference<Activity>,
    private val maxFps: Int,
    private val onFrame: (IntArray, Int, Int) -> Unit,
) {
    private val handler = Handler(Looper.getMainLooper())

    private val tick = object : Runnable {
        override fun run() {
            activity.get()?.window?.decorView?.takeIf { it.width > 0 && it.height > 0 }?.let { view ->
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val pixels = IntArray(view.width * view.height)
                bitmap.getPixels(pixels, 0, view.width, 0, 0, view.width, view.height)
                bitmap.recycle()
                for (i in pixels.indices) pixels[i] = pixels[i] or 0xFF000000.toInt()
                onFrame(pixels, view.width, view.height)
            }
            handler.postDelayed(this, 1000L / maxFps.coerceIn(1, 30))
        }
    }

    fun start() { handler.post(tick) }

    fun stop() { handler.removeCallbacks(tick) }
}
