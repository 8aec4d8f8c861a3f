/*
 * Turns ARGB frames into VP9 or VP8 bitstreams with a single Android MediaCodec encoder and wraps
 * each one in a VideoWire payload. The companion's pickEncoder probes the installed encoders and
 * picks a codec, size, scale and bitrate mode, and ensure creates and starts the codec once from
 * that choice. Each encode call converts one frame to I420 (downscaling if needed), queues it, and
 * polls for the matching output. Any exception sets the sticky failed flag, so later calls return
 * null. release frees the codec.
 */
package ru.bradelin.viewer.media

import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.util.Log
import java.util.Locale

/**
 * Full-frame VP9/VP8 encoder.
 *
 * One reused [MediaCodec]. Colour conversion ARGB→I420 is a plain integer matrix,
 * box-filtered from full res down to the chosen encoder size.
 *
 * Encoder selection is probed, not assumed: every VP9 encoder, then every VP8 encoder,
 * is tried at full, ½ and ¼ resolution; for each size CBR is tried first (when the
 * encoder advertises it), then VBR. The first format the encoder accepts wins.
 * Nothing qualifies → [prepare] returns false.
 *
 * Every frame is requested as an I-frame (i-frame-interval 0).
 */
class Vp9FullEncoder(
    private val srcW: Int,
    private val srcH: Int,
    private val nativeW: Int,
    private val nativeH: Int,
    private val bitrateKbps: Int = 6000,
    private val onLog: (tag: String, msg: String) -> Unit = { tag, m -> Log.i(tag, m) },
) {
    // One probed configuration. w and h are the even-rounded source size divided by scale, and cbr
    // records which bitrate mode passed isFormatSupported.
    data class Choice(
        val codecName: String,
        val mime: String,
        val w: Int,
        val h: Int,
        /** 1 = full, 2 = half, 4 = quarter (box-filter downscale src→encoder). */
        val scale: Int,
        val cbr: Boolean,
    )

    /** The encoder tier actually in use (null until [prepare] / first encode). */
    @Volatile var choice: Choice? = null
        private set

    /** Encoder output frame size. */
    val outW: Int get() = choice?.w ?: even(srcW)
    // Before a choice exists these fall back to the even-rounded source size, e.g. 1921x1081
    // reports 1920x1080.
    val outH: Int get() = choice?.h ?: even(srcH)

    // Created lazily by ensure and nulled by release. After release, the next ensure probes and
    // configures again, because failed is not reset.
    private var codec: MediaCodec? = null
    // Sticky: once set by a failed probe, configure or encode, both ensure and encode return null
    // from then on.
    @Volatile var failed = false
        private set

    /** Probe + configure the tier (idempotent). Returns false if no encoder qualified. */
    fun prepare(): Boolean = ensure() != null

    private fun ensure(): MediaCodec? {
        // A started codec is reused, which is what makes prepare idempotent.
        codec?.let { return it }
        if (failed) return null
        // desc is the probe log and is reported whether or not a choice was found.
        val (pick, desc) = pickEncoder(srcW, srcH, bitrateKbps)
        if (pick == null) {
            onLog("encode", "no encoder accepts ${srcW}x$srcH — $desc")
            failed = true
            return null
        }
        // choice is published before configure, so it stays set even if configure then throws.
        choice = pick
        onLog("encode", "encoder ${pick.codecName} ${pick.mime} ${pick.w}x${pick.h} scale=${pick.scale} cbr=${pick.cbr} — $desc")
        return try {
            val mc = MediaCodec.createByCodecName(pick.codecName)
            // A codec that fails to configure or start is released before the failure is logged.
            try {
                mc.configure(formatFor(pick.mime, pick.w, pick.h, bitrateKbps, pick.cbr), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                mc.start()
            } catch (e: Exception) {
                mc.release()
                throw e
            }
            codec = mc
            mc
        } catch (e: Exception) {
            // The probe accepted the format but configure rejected it.
            onLog("encode", "configure failed AFTER isFormatSupported=true: ${pick.codecName} ${pick.mime} ${pick.w}x${pick.h}: ${e.javaClass.simpleName}: ${e.message ?: "no message"}")
            failed = true
            null
        }
    }

    /**
     * Encode one ARGB frame (row stride = srcW) → tagged VVP8/VVP9 wire payload,
     * or null (failed / encoder busy / no output yet).
     */
    fun encode(argb: IntArray): ByteArray? {
        // Frames shorter than srcW*srcH pixels are dropped without marking failure.
        if (failed || argb.size < srcW * srcH) return null
        val mc = ensure() ?: return null
        val ch = choice ?: return null
        return try {
            // The timeout is in microseconds: 60 ms to wait for a free input slot. If none is
            // free, the frame is skipped.
            val inIdx = mc.dequeueInputBuffer(60_000)
            if (inIdx < 0) return null
            // The flexible YUV input is written through the input image, in the encoder's own
            // layout (planar or semi-planar, with its strides).
            val inImage = mc.getInputImage(inIdx) ?: return null
            fillI420(inImage, argb, ch.w, ch.h, ch.scale)
            // The size is the I420 size, e.g. 1920x1080 gives 2073600 luma bytes plus 1036800
            // chroma bytes, 3110400 in all. The timestamp is wall time in microseconds.
            mc.queueInputBuffer(inIdx, 0, ch.w * ch.h * 3 / 2, System.nanoTime() / 1000, 0)

            val info = MediaCodec.BufferInfo()
            var outIdx = mc.dequeueOutputBuffer(info, 200_000)
            // Output can lag — poll up to 8 more times.
            var tries = 0
            // Status codes and empty polls are retried at most 8 times at 200 ms each. Together
            // with the first poll, that can block up to about 1.8 s before giving up.
            while ((outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED ||
                        outIdx == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED ||
                        outIdx < 0) && tries < 8) {
                tries++
                outIdx = mc.dequeueOutputBuffer(info, 200_000)
            }
            if (outIdx < 0) return null
            // Only one extra dequeue follows a codec-config buffer. If it times out, the frame
            // yields null.
            if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                mc.releaseOutputBuffer(outIdx, false)
                // Discard the config blob, next buffer is the real bitstream.
                outIdx = mc.dequeueOutputBuffer(info, 200_000)
                if (outIdx < 0) return null
            }
            val outBuf = mc.getOutputBuffer(outIdx) ?: return null
            // position and limit restrict the read to this buffer's valid bytes.
            outBuf.position(info.offset)
            outBuf.limit(info.offset + info.size)
            val bitstream = ByteArray(info.size)
            outBuf.get(bitstream)
            mc.releaseOutputBuffer(outIdx, false)
            // An empty buffer produces no payload. The MIME picks the VP9 or VP8 builder, which
            // receives both the encoder size and the native size.
            if (bitstream.isEmpty()) null else if (ch.mime == MediaFormat.MIMETYPE_VIDEO_VP9)
                VideoWire.buildVvp9(ch.w, ch.h, nativeW, nativeH, bitstream)
            else
                VideoWire.buildVvp8(ch.w, ch.h, nativeW, nativeH, bitstream)
        } catch (e: Exception) {
            onLog("encode", "full ${ch.mime} encode fail: ${e.javaClass.simpleName}: ${e.message}")
            failed = true
            null
        }
    }

    /**
     * ARGB (`srcW` row stride) → I420 at (w,h), box-filtered by [scale] (1/2/4).
     */
    private fun fillI420(dst: Image, argb: IntArray, w: Int, h: Int, scale: Int) {
        // I420 layout: a w*h luma plane, then quarter-size U and V planes.
        val cw = w / 2
        val ch = h / 2
        val y = ByteArray(w * h)
        val u = ByteArray(cw * ch)
        val v = ByteArray(cw * ch)
        // The number of source pixels averaged per output pixel, e.g. 4 for half scale.
        val area = scale * scale
        for (oy in 0 until h) {
            for (ox in 0 until w) {
                val r: Int
                val g: Int
                val b: Int
                if (scale == 1) {
                    val p = argb[oy * srcW + ox]
                    r = (p ushr 16) and 0xFF; g = (p ushr 8) and 0xFF; b = p and 0xFF
                } else {
                    // Output pixel (ox,oy) covers the scale-by-scale source block starting at
                    // (ox*scale, oy*scale).
                    val sx0 = ox * scale
                    val sy0 = oy * scale
                    var rs = 0
                    var gs = 0
                    var bs = 0
                    for (dy in 0 until scale) {
                        val row = (sy0 + dy) * srcW + sx0
                        for (dx in 0 until scale) {
                            val p = argb[row + dx]
                            rs += (p ushr 16) and 0xFF
                            gs += (p ushr 8) and 0xFF
                            bs += p and 0xFF
                        }
                    }
                    // Integer division truncates: four red samples of 10, 11, 11 and 11 sum to 43,
                    // and 43/4 gives 10.
                    r = rs / area; g = gs / area; b = bs / area
                }
                // BT.601 integer (×256).
                y[oy * w + ox] = (((66 * r + 129 * g + 25 * b + 128) shr 8) + 16).coerceIn(0, 255).toByte()
                // Chroma is taken from the pixel at even row and even column of each 2x2 block,
                // with no averaging. For white, U = ((0*255+128) shr 8) + 128 = 128.
                if (oy and 1 == 0 && ox and 1 == 0) {
                    val ci = (oy / 2) * cw + (ox / 2)
                    u[ci] = (((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128).coerceIn(0, 255).toByte()
                    v[ci] = (((112 * r - 94 * g - 18 * b + 128) shr 8) + 128).coerceIn(0, 255).toByte()
                }
            }
        }
        // Each plane goes into the image's own plane at its strides.
        TileEncoder.putPlane(dst.planes[0], y, w, h)
        TileEncoder.putPlane(dst.planes[1], u, cw, ch)
        TileEncoder.putPlane(dst.planes[2], v, cw, ch)
    }

    // Exceptions from stop and release are swallowed so teardown always clears codec.
    fun release() {
        try { codec?.stop() } catch (_: Exception) {}
        try { codec?.release() } catch (_: Exception) {}
        codec = null
    }

    companion object {
        private const val FPS = 30

        /**
         * Clears the low bit and keeps at least 2, e.g. 1081 becomes 1080 and 1 becomes 2.
         */
        private fun even(v: Int) = Math.max(2, v and 1.inv())

        private fun formatFor(mime: String, w: Int, h: Int, kbps: Int, cbr: Boolean): MediaFormat {
            val f = MediaFormat.createVideoFormat(mime, w, h)
            f.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
            f.setInteger(MediaFormat.KEY_BIT_RATE, kbps * 1000)
            f.setInteger(MediaFormat.KEY_FRAME_RATE, FPS)
            // An I-frame interval of 0 asks for every frame to be a key frame.
            f.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 0)
            f.setInteger(
                MediaFormat.KEY_BITRATE_MODE,
                if (cbr) MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR
                else MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR,
            )
            return f
        }

        /**
         * Probe every VP9 (then VP8) encoder × scale divisor 1/2/4. For each size CBR is
         * tried first when the encoder supports it, then VBR. Returns the choice (or null)
         * together with the probe log.
         */
        fun pickEncoder(srcW: Int, srcH: Int, kbps: Int): Pair<Choice?, String> {
            val log = StringBuilder()
            val mimes = listOf(MediaFormat.MIMETYPE_VIDEO_VP9, MediaFormat.MIMETYPE_VIDEO_VP8)
            // If the codec list cannot be built, the probe stops with no choice.
            val infos = try {
                MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.filter { it.isEncoder }
            } catch (e: Exception) {
                return null to "codec list failed: ${e.message}"
            }
            for (mime in mimes) {
                for (ci in infos) {
                    // Encoders that do not list this MIME are skipped, as are encoders whose
                    // capabilities throw or lack video capabilities. These skipped encoders leave
                    // no entry in the log.
                    if (ci.supportedTypes.none { it.equals(mime, ignoreCase = true) }) continue
                    val caps = try {
                        ci.getCapabilitiesForType(mime)
                    } catch (e: Exception) {
                        continue
                    }
                    val vc = caps.videoCapabilities ?: continue
                    // Recorded only for the log; selection does not depend on it.
                    val flex = caps.colorFormats.contains(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
                    val cbrMode = try {
                        caps.encoderCapabilities?.isBitrateModeSupported(
                            MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR) == true
                    } catch (_: Exception) {
                        false
                    }
                    log.append("${ci.name} w=${vc.supportedWidths} h=${vc.supportedHeights} yuv420flex=$flex cbr=$cbrMode")
                    for (scale in intArrayOf(1, 2, 4)) {
                        // Sizes come from integer division, then even rounding, e.g. 1920x1080
                        // gives 1920x1080, 960x540 and 480x270.
                        val w = even(srcW / scale)
                        val h = even(srcH / scale)
                        val sizeOk = try { vc.isSizeSupported(w, h) } catch (_: Exception) { false }
                        log.append(" [x$scale ${w}x$h size=$sizeOk")
                        if (!sizeOk) {
                            log.append(']')
                            continue
                        }
                        // When CBR is unsupported, both entries are false, so VBR is tried once
                        // and the break ends the loop. When CBR is supported, CBR is tried first
                        // and VBR second.
                        for (useCbr in booleanArrayOf(cbrMode, false)) {
                            val fmtOk = try {
                                caps.isFormatSupported(formatFor(mime, w, h, kbps, useCbr))
                            } catch (_: Exception) {
                                false
                            }
                            log.append(if (useCbr) " cbr" else " vbr").append('=').append(fmtOk)
                            if (fmtOk) {
                                log.append("] <- chosen")
                                return Choice(ci.name, mime, w, h, scale, useCbr) to log.toString()
                            }
                            // VBR is always the last attempt for a size.
                            if (!useCbr) break
                        }
                        log.append(']')
                    }
                    log.append("; ")
                }
            }
            // The log is empty only when no encoder got past the filters above.
            return null to log.toString().ifEmpty { "no VP9/VP8 encoder" }
        }

        /** Comma-separated list of the video MIME types that have an encoder. */
        fun encodersDescription(): String {
            return try {
                // A LinkedHashSet drops repeated types and keeps them in first-seen order. Types
                // are lowercased, so case variants merge into one entry.
                val mimes = LinkedHashSet<String>()
                MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.forEach { ci ->
                    if (ci.isEncoder) ci.supportedTypes.forEach { t ->
                        if (t.startsWith("video/", ignoreCase = true)) mimes += t.lowercase(Locale.ROOT)
                    }
                }
                mimes.joinToString(",")
            } catch (e: Exception) {
                "probe failed: ${e.message}"
            }
        }
    }
}
