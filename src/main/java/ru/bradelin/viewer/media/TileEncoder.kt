/*
 * Turns packed ARGB frames into VTLK messages by cutting each frame into 64-pixel tiles and
 * encoding each tile alone with the platform VP9 encoder. encode compares every tile with the
 * previous frame kept in prev, encodes the key or changed ones through encodeTile, and hands them
 * to VideoWire.buildVtlk with a rising sequence number. encodeTile converts a tile to I420 with
 * fillI420 and runs it through a per-size codec from the codecs cache, built by createEncoder.
 * reset drops the codecs and the baseline so the next frame is a key frame.
 */
package ru.bradelin.viewer.media

import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.util.Log

/**
 * Кодер «VTLK» (тайлы).
 *
 * Каждый кадр делим на сетку 64×64 (по числу КОДИРУЕМЫХ пикселей). На КЛЮЧЕВОМ
 * (первом или принудительном) кадре — все тайлы; дальше — только ИЗМЕНИВШИЕСЯ.
 * Статичный экран → тайлов 0 → кадр не шлём вовсе.
 *
 * Каждый тайл кодируем ОДНИМ изолированным I-фреймом через платформенный кодек
 * `video/x-vnd.on2.vp9`; результат кладём в VTLK как есть.
 */
class TileEncoder(
    private val encW: Int,
    private val encH: Int,
    private val nativeW: Int,
    private val nativeH: Int,
    private val onLog: (tag: String, msg: String) -> Unit = { t, m -> Log.i(t, m) },
) {
    // Once set, every later encode returns null; reset does not clear it.
    @Volatile
    var failed: Boolean = false
        private set
    // Ceiling division: encW 1000 gives 16 columns, the last one 1000 − 960 = 40 pixels wide.
    private val cols = (encW + TILE - 1) / TILE
    private val rows = (encH + TILE - 1) / TILE
    private var prev: IntArray? = null
    private var seq = 0L
    // Кэш кодеков по размеру тайла (ключ — ew << 32 | eh); сломанный кодек из кэша убирается.
    private val codecs = HashMap<Long, MediaCodec>()

    /**
     * Закодировать ARGB-кадр [argb] (упакованный IntArray encW×encH) в VTLK.
     * Ключевой кадр ([forceFull]=true или первый после сброса) содержит ВСЕ тайлы
     * и флаг FLAG_FULL_REFRESH; иначе — только изменившиеся относительно прошлого кадра.
     * Возврат null → слать нечего, либо кодек упал ([failed]=true): тогда
     * вызывающий должен перейти на fallback (VVP9).
     */
    fun encode(argb: IntArray, forceFull: Boolean = false): ByteArray? {
        if (failed) return null
        // A too-short array is rejected before the baseline is touched, so the next delta is still
        // measured against the last good frame.
        if (argb.size < encW * encH) return null
        val isKey = forceFull || prev == null
        val list = ArrayList<VideoWire.TileKeyframe>()
        val prevArgb = prev
        for (ty in 0 until rows) for (tx in 0 until cols) {
            val tx0 = tx * TILE; val ty0 = ty * TILE
            val tw = minOf(TILE, encW - tx0); val th = minOf(TILE, encH - ty0)
            if (tw <= 0 || th <= 0) continue
            // On a delta frame a tile is encoded only if at least one of its pixels differs from
            // the baseline.
            if (!isKey && prevArgb != null && !tileChanged(argb, prevArgb, tx0, ty0, tw, th)) continue
            val payload = encodeTile(argb, tx0, ty0, tw, th)
            // One failed tile aborts the whole frame, and prev is not updated.
            if (payload == null) {
                failed = true
                onLog("vtlk", "tile encode fail x=$tx0 y=$ty0 — fall back to VVP9")
                return null
            }
            // tile_id: биты 16–31 — номер строки, нижние 16 — номер столбца.
            val tileId = ((ty.toLong() and 0xFFFF) shl 16) or (tx.toLong() and 0xFFFF)
            // For the tile at row 2, column 5, the id is (2 shl 16) or 5 = 131077.
            list.add(VideoWire.TileKeyframe(tileId, payload))
        }
        // Обновить baseline.
        prev = argb.copyOf()
        // Дельта-кадр без тайлов (статичный экран) не шлём; ключевой уходит всегда.
        if (!isKey && list.isEmpty()) return null  // экран не обновился — ничего не шлём
        // Counts only frames that are returned, so the first frame after reset carries seq 1.
        seq++
        // FLAG_END_OF_FRAME — каждый кадр однопакетный; FLAG_FULL_REFRESH — на ключевом кадре.
        val flags = (if (isKey) FLAG_FULL_REFRESH else 0) or
            // A key frame gets flags 3 and a delta frame gets flags 2.
            FLAG_END_OF_FRAME
        return VideoWire.buildVtlk(encW, encH, nativeW, nativeH, seq, flags, list)
    }

    // Row-major scan that stops at the first differing pixel; offsets use the full frame stride
    // encW.
    private fun tileChanged(cur: IntArray, prev: IntArray, x: Int, y: Int, w: Int, h: Int): Boolean {
        for (yy in 0 until h) {
            val off = (y + yy) * encW + x
            for (xx in 0 until w) if (cur[off + xx] != prev[off + xx]) return true
        }
        return false
    }

    /** Один тайл → один I-фрейм платформенного VP9-кодека. */
    private fun encodeTile(argb: IntArray, x: Int, y: Int, w: Int, h: Int): ByteArray? {
        // Rounds odd sizes up, so 41 becomes 42 and 40 stays 40; the codec is then keyed by this
        // even size, so a 64×40 edge tile gets its own encoder.
        val ew = (w + 1) and 1.inv(); val eh = (h + 1) and 1.inv()  // чёт для 4:2:0
        val key = (ew.toLong() shl 32) or eh.toLong()
        val codec = codecs[key] ?: createEncoder(ew, eh)?.also { codecs[key] = it } ?: return null
        try {
            val inIdx = codec.dequeueInputBuffer(40_000)
            if (inIdx < 0) return null
            // The flexible YUV input is written through the input image, in the encoder's own
            // layout (planar or semi-planar, with its strides).
            val image = codec.getInputImage(inIdx) ?: return null
            fillI420(image, argb, x, y, w, h, ew, eh)
            // Y plus two quarter-size chroma planes: 64×64 gives 4096 + 2 × 1024 = 6144 bytes.
            codec.queueInputBuffer(inIdx, 0, ew * eh * 3 / 2, System.nanoTime() / 1000, 0)
            val info = MediaCodec.BufferInfo()
            var outIdx = codec.dequeueOutputBuffer(info, 120_000)
            var spin = 0
            // Waits through format or buffer changes up to 8 times, but retries a plain timeout
            // only while fewer than 6 retries have been spent.
            while ((outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED || outIdx == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED ||
                    (outIdx < 0 && spin < 6)) && spin < 8) { spin++; outIdx = codec.dequeueOutputBuffer(info, 120_000) }
            if (outIdx < 0) return null
            // A codec-config buffer holds no picture, so it is released and one more output is
            // awaited.
            if ((info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                codec.releaseOutputBuffer(outIdx, false)
                outIdx = codec.dequeueOutputBuffer(info, 120_000)
                if (outIdx < 0) return null
            }
            val obuf = codec.getOutputBuffer(outIdx) ?: return null
            // Copies only the valid range the codec reported for this buffer.
            obuf.position(info.offset); obuf.limit(info.offset + info.size)
            val out = ByteArray(info.size); obuf.get(out)
            codec.releaseOutputBuffer(outIdx, false)
            return if (out.isEmpty()) null else out
        } catch (e: Exception) {
            onLog("vtlk", "tile codec fail: ${e.message}")
            // Сломанный кодек — убрать из кэша, чтобы следующий тайл пересоздал.
            try { codec.stop() } catch (_: Exception) {}
            try { codec.release() } catch (_: Exception) {}
            // The next tile of this size then creates a fresh encoder.
            codecs.remove(key)
            return null
        }
    }

    /** ARGB src-тайл (x,y,w,h) → I420 (ew×eh), BT.601 limited-range (Y 16–235, Cb/Cr 16–240). */
    private fun fillI420(dst: Image, argb: IntArray, x: Int, y: Int, w: Int, h: Int, ew: Int, eh: Int) {
        val cw = ew / 2; val ch = eh / 2
        val yp = ByteArray(ew * eh); val up = ByteArray(cw * ch); val vp = ByteArray(cw * ch)
        for (j in 0 until eh) {
            // Rows and columns past the tile repeat its last row or column, so padding from 41 to
            // 42 duplicates column 40.
            val sy = (y + minOf(j, h - 1)).coerceIn(0, encH - 1)
            for (i in 0 until ew) {
                val sx = (x + minOf(i, w - 1)).coerceIn(0, encW - 1)
                val p = argb[sy * encW + sx]
                val r = (p shr 16) and 0xFF; val g = (p shr 8) and 0xFF; val b = p and 0xFF
                // White (255, 255, 255) gives (220 × 255 + 128) shr 8 = 219, plus 16 = 235.
                val yy = (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).coerceIn(0, 255)
                yp[j * ew + i] = yy.toByte()
                // Chroma is taken from the top-left pixel of each 2×2 block, not averaged; for
                // white both planes get 128.
                if (j % 2 == 0 && i % 2 == 0) {
                    val cbv = (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).coerceIn(0, 255)
                    val crv = (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).coerceIn(0, 255)
                    val ci = (j / 2) * cw + i / 2
                    up[ci] = cbv.toByte(); vp[ci] = crv.toByte()
                }
            }
        }
        // Writes the Y, Cb and Cr planes into the image's planes 0, 1 and 2.
        putPlane(dst.planes[0], yp, ew, eh); putPlane(dst.planes[1], up, cw, ch); putPlane(dst.planes[2], vp, cw, ch)
    }

    private fun createEncoder(w: Int, h: Int): MediaCodec? {
        return try {
            val fmt = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_VP9, w, h).apply {
                setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
                // Small tiles hit the floor: 64×64 × 8 = 32768, so 200000 is used.
                setInteger(MediaFormat.KEY_BIT_RATE, maxOf(200_000, w * h * 8))
                setInteger(MediaFormat.KEY_FRAME_RATE, 30)
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 0)           // все I-фреймы
                setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR)
            }
            MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_VP9).apply {
                // An encoder that fails to configure or start is released before the failure is
                // logged.
                try { configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE); start() } catch (e: Exception) { release(); throw e }
            }
        } catch (e: Exception) {
            // A null here makes encodeTile return null, which makes encode set failed.
            onLog("vtlk", "tile encoder ${w}×${h} configure failed: ${e.message}")
            null
        }
    }

    /** Освободить кодеки и сбросить baseline и счётчик кадров. */
    fun reset() {
        // Each codec is stopped and released separately, so one throwing codec does not stop the
        // rest from being freed.
        for (c in codecs.values) { try { c.stop() } catch (_: Exception) {}; try { c.release() } catch (_: Exception) {} }
        codecs.clear(); prev = null; seq = 0L
    }

    companion object {
        /**
         * Writes a packed w×h plane into an encoder's input image plane at the plane's own row and
         * pixel strides, so planar and semi-planar layouts both get their bytes in place.
         */
        internal fun putPlane(plane: Image.Plane, src: ByteArray, w: Int, h: Int) {
            val buf = plane.buffer
            val rowStride = plane.rowStride
            val pixelStride = plane.pixelStride
            for (row in 0 until h) for (col in 0 until w) buf.put(row * rowStride + col * pixelStride, src[row * w + col])
        }

        const val TILE = 64
        // Флаги VTLK-кадра.
        const val FLAG_FULL_REFRESH = 1
        /**
         * Separate bits, so both flags can be combined on one frame.
         */
        const val FLAG_END_OF_FRAME = 2
    }
}
