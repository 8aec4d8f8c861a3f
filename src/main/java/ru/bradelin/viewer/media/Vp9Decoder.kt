/*
 * Decodes one framed VP9 frame at a time with an Android MediaCodec decoder and returns it as an
 * ARGB Bitmap. decode parses the frame header with VideoWire, then calls ensure to build the codec
 * or rebuild it whenever the encoded size changes. It queues the bitstream, waits for one decoded
 * Image, copies it to NV21 and converts that to ARGB in a reused scratch array. Both public
 * methods are synchronized, so the codec, size fields and scratch array are guarded by the
 * instance lock. Any exception while decoding calls reset, so the next call configures a fresh
 * codec.
 */
package ru.bradelin.viewer.media

import android.graphics.Bitmap
import android.graphics.Rect
import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.util.Log
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean

class Vp9Decoder {

    private var codec: MediaCodec? = null
    private var width = 0
    private var height = 0
    /**
     * ensure reuses the codec only when this flag is true, codec is non-null and width and height
     * match the new frame.
     */
    private val configured = AtomicBoolean(false)
    // Buffer переиспользуется между кадрами, чтобы не дёргать GC.
    private var argbScratch: IntArray? = null

    @Synchronized
    fun reset() {
        // Stop and release each have their own try, so a failing stop still lets release run.
        // Zeroing the size forces the next ensure to rebuild.
        try { codec?.stop() } catch (_: Exception) {}
        try { codec?.release() } catch (_: Exception) {}
        codec = null
        configured.set(false)
        width = 0
        height = 0
        argbScratch = null
    }

    /** Decode one framed VVP9 frame. Returns ARGB Bitmap or null. */
    @Synchronized
    fun decode(framed: ByteArray, isKeyframe: Boolean = true): Bitmap? {
        // A missing header, an empty bitstream or a non-positive encoded size returns null before
        // the codec is touched.
        val hdr = VideoWire.parseVvp9Header(framed) ?: return null
        if (hdr.bitstream.isEmpty()) return null
        if (hdr.encW <= 0 || hdr.encH <= 0) return null

        if (!ensure(hdr.encW, hdr.encH)) return null
        val dec = codec ?: return null
        return try {
            // Waits up to 20 ms (20_000 µs) for an input slot. If none is free the frame is
            // dropped, but the codec is kept.
            val inIdx = dec.dequeueInputBuffer(20_000)
            if (inIdx < 0) { Log.w("vp9", "no input buffer"); return null }
            val inBuf = dec.getInputBuffer(inIdx) ?: return null
            inBuf.clear()
            inBuf.put(hdr.bitstream)
            // The presentation time comes from System.nanoTime converted to microseconds. The
            // keyframe flag is taken from the caller and defaults to true.
            dec.queueInputBuffer(
                inIdx, 0, hdr.bitstream.size,
                System.nanoTime() / 1000,
                if (isKeyframe) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0,
            )

            val info = MediaCodec.BufferInfo()
            // Waits up to 200 ms for output. Up to four format or buffer change notices are
            // skipped. Any negative index left after that, such as a timeout, makes decode return
            // null without a reset.
            var outIdx = dec.dequeueOutputBuffer(info, 200_000)
            // Пропускаем уведомления о смене формата/буферов (не более 4 раз).
            var safety = 0
            while ((outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED ||
                    outIdx == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) && safety < 4) {
                safety++
                outIdx = dec.dequeueOutputBuffer(info, 200_000)
            }
            if (outIdx < 0) {
                Log.w("vp9", "no output buffer idx=$outIdx")
                null
            } else {
                // The Image is read while the output buffer is still held. The buffer is returned
                // with render=false only after conversion, because there is no output surface.
                val image = dec.getOutputImage(outIdx)
                val bmp = if (image != null) imageToBitmap(image) else null
                dec.releaseOutputBuffer(outIdx, false)
                bmp
            }
        } catch (e: Exception) {
            Log.w("vp9", "decode fail: ${e.message}")
            // Any codec exception tears the decoder down, so the next decode starts again through
            // ensure.
            reset()
            null
        }
    }

    private fun ensure(w: Int, h: Int): Boolean {
        if (configured.get() && codec != null && width == w && height == h) return true
        // Any mismatch, or a codec that isn't running, means a full reset and a new decoder. If
        // configuration fails it returns false and codec stays null.
        reset()
        return try {
            val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_VP9, w, h)
            format.setInteger(
                MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible,
            )
            val d = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_VP9)
            // No surface is passed, so output is read as Images in the flexible YUV420 layout
            // requested above.
            // A decoder that fails to configure or start is released before the failure is logged.
            try {
                d.configure(format, null, null, 0)
                d.start()
            } catch (e: Exception) {
                d.release()
                throw e
            }
            codec = d
            width = w
            height = h
            configured.set(true)
            true
        } catch (e: Exception) {
            Log.e("vp9", "configure failed: ${e.message}")
            false
        }
    }

    /**
     * Конвертирует YUV_420_888 в Bitmap через NV21 + собственный YUV→ARGB.
     */
    private fun imageToBitmap(image: Image): Bitmap? {
        val crop = image.cropRect
        // The crop rectangle is preferred because decoders may pad. For example, a 1920x1088 image
        // with a 1920x1080 crop yields 1080 rows.
        val w = if (crop.width() > 0) crop.width() else image.width
        val h = if (crop.height() > 0) crop.height() else image.height
        if (w <= 0 || h <= 0) return null

        val nv21 = yuv420888ToNv21(image, crop.left, crop.top, w, h) ?: return null
        val n = w * h
        // The scratch array only grows. A smaller frame after a larger one reuses the bigger
        // array, and only its first w*h entries are written and read.
        val buf = if (argbScratch == null || argbScratch!!.size < n) {
            IntArray(n).also { argbScratch = it }
        } else argbScratch!!
        nv21ToArgb(nv21, w, h, buf)
        return Bitmap.createBitmap(buf, w, h, Bitmap.Config.ARGB_8888)
    }

    /** Y plane + interleaved VU (NV21). */
    private fun yuv420888ToNv21(image: Image, x: Int, y: Int, w: Int, h: Int): ByteArray {
        // Luma takes w*h bytes and the half-size chroma, rounded up for odd sizes, about another
        // w*h/2. For example, 640x480 gives 307200 + 153600 = 460800 bytes.
        val out = ByteArray(w * h + 2 * ((w + 1) / 2) * ((h + 1) / 2))
        val yPlane = image.planes[0].buffer
        val uPlane = image.planes[1].buffer
        val vPlane = image.planes[2].buffer
        val yRowStride = image.planes[0].rowStride
        val uRowStride = image.planes[1].rowStride
        val uPixStride = image.planes[1].pixelStride

        // Y
        if (x == 0 && y == 0 && yRowStride == w) {
            yPlane.position(0); yPlane.get(out, 0, w * h)
        } else {
            // Otherwise it starts at the crop origin and copies w bytes per row, stepping by
            // rowStride to skip padding.
            var src = y * yRowStride + x
            var dst = 0
            for (row in 0 until h) {
                yPlane.position(src); yPlane.get(out, dst, w)
                src += yRowStride; dst += w
            }
        }
        // VU interleaved into NV21 order [V, U]
        var outIdx = w * h
        // Chroma is subsampled by two in both directions. cw and ch are the chroma dimensions,
        // rounded up so an odd size keeps its last column and row, and left and top are the crop
        // origin in chroma units.
        val cw = (w + 1) / 2
        val ch = (h + 1) / 2
        val left = x / 2
        val top = y / 2
        for (row in 0 until ch) {
            val uOff = (top + row) * uRowStride
            for (col in 0 until cw) {
                // One index is used on both planes. Each pair is written V first, then U, as NV21
                // requires.
                val sIdx = uOff + (left + col) * uPixStride
                out[outIdx++] = vPlane.get(sIdx)
                out[outIdx++] = uPlane.get(sIdx)
            }
        }
        return out
    }

    companion object {
        /** Быстрый YUV420SP (NV21) → ARGB_8888, fixed-point. */
        fun nv21ToArgb(nv21: ByteArray, w: Int, h: Int, out: IntArray) {
            val frame = w * h
            var yp = 0
            for (j in 0 until h) {
                // Each chroma row serves two luma rows (j shr 1) and holds (w + 1) / 2 VU pairs.
                // The VU pair is read on even columns and reused on the following odd column.
                var uv = frame + (j shr 1) * (w + (w and 1))
                var u = 0; var v = 0
                for (i in 0 until w) {
                    val y = (nv21[yp].toInt() and 0xFF) - 16
                    if ((i and 1) == 0) {
                        v = (nv21[uv++].toInt() and 0xFF) - 128
                        u = (nv21[uv++].toInt() and 0xFF) - 128
                    }
                    val y1192 = 1192 * y.coerceAtLeast(0)
                    var r = (y1192 + 1634 * v) shr 10
                    var g = (y1192 - 833 * v - 400 * u) shr 10
                    var b = (y1192 + 2066 * u) shr 10
                    // Clamps each channel to 0..255, since large chroma values overshoot either
                    // way.
                    if (r < 0) r = 0 else if (r > 255) r = 255
                    if (g < 0) g = 0 else if (g > 255) g = 255
                    if (b < 0) b = 0 else if (b > 255) b = 255
                    // -0x1000000 is 0xFF000000 as an Int, which sets alpha fully opaque.
                    out[yp] = -0x1000000 or (r shl 16) or (g shl 8) or b
                    yp++
                }
            }
        }
    }
}
