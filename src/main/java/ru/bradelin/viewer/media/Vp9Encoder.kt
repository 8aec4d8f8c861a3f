/*
 * Encodes whatever is drawn onto an input Surface into VP9 with a MediaCodec encoder, and hands
 * each packet to onEncoded. start configures a constant-bitrate encoder, creates the surface and
 * launches a daemon thread that runs drainLoop. drainLoop frames each data packet with
 * VideoWire.buildVvp9 using the encoded and native sizes, and tags it with an increasing id.
 * requestKeyframe and setBitrate change the running codec through parameter bundles. The running
 * flag is shared between the caller and the drain thread, and stop clears it before releasing the
 * codec and surface.
 */
package ru.bradelin.viewer.media

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Bundle
import android.view.Surface
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

class Vp9Encoder(
    private val encW: Int,
    private val encH: Int,
    private val nativeW: Int,
    private val nativeH: Int,
    private val fps: Int = 30,
    private val bitrateKbps: Int = 6000,
    private val onEncoded: (frameId: Long, isKey: Boolean, framed: ByteArray) -> Unit,
    private val onLog: (tag: String, message: String) -> Unit = { t, m -> android.util.Log.i(t, m) },
) {
    private var codec: android.media.MediaCodec? = null
    // Volatile because inputSurface is read from caller threads. It is null before start and after
    // stop.
    @Volatile private var surface: Surface? = null
    private val running = AtomicBoolean(false)
    // The first delivered id is 1. stop never resets it, so ids keep rising after a restart.
    private val frameId = AtomicLong(0)
    // start and requestKeyframe set this, and the drain thread clears it when a keyframe packet
    // comes out.
    private val wantKeyframe = AtomicBoolean(true)
    private var outputThread: Thread? = null

    fun inputSurface(): Surface? = surface

    fun start(): Boolean {
        // A second start while running returns true without reconfiguring.
        if (running.get()) return true
        return try {
            val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_VP9, encW, encH).apply {
                setInteger(
                    MediaFormat.KEY_COLOR_FORMAT,
                    android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface,
                )
                // Converts kbps to bits per second, so the default 6000 becomes 6_000_000.
                setInteger(MediaFormat.KEY_BIT_RATE, bitrateKbps * 1000)
                setInteger(MediaFormat.KEY_FRAME_RATE, fps)
                // I-frame интервал большой: keyframe запрашивается явно через requestKeyframe().
                setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, Int.MAX_VALUE)
                setInteger(
                    MediaFormat.KEY_BITRATE_MODE,
                    android.media.MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR,
                )
            }
            // Stored at once, so a failing configure or start still has it released below.
            val c = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_VP9).also { codec = it }
            c.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            // The input surface is created between configure and start, the only point where
            // MediaCodec allows it.
            surface = c.createInputSurface()
            c.start()
            running.set(true)
            wantKeyframe.set(true)
            // The thread starts only after running is true, otherwise drainLoop would exit at
            // once. It is a daemon so it cannot keep the process alive.
            outputThread = Thread({ drainLoop() }, "vp9-enc-out").apply {
                isDaemon = true
                start()
            }
            onLog("encode", "vp9 encoder start ${encW}x$encH native=${nativeW}x$nativeH ${bitrateKbps}kbps")
            true
        } catch (e: Exception) {
            onLog("encode", "vp9 encoder start failed: ${e.message}")
            // On failure any partly built codec and surface are released, and running stays false.
            stopInternal()
            false
        }
    }

    fun requestKeyframe() {
        wantKeyframe.set(true)
        try {
            // Asks the encoder to make its next frame a sync frame. The request is silently
            // dropped when there is no codec or setParameters throws.
            val c = codec ?: return
            val b = Bundle()
            b.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0)
            c.setParameters(b)
        } catch (_: Exception) {}
    }

    fun setBitrate(kbps: Int) {
        try {
            val c = codec ?: return
            val b = Bundle()
            // Clamps to 200..40000 kbps, so 50000 is sent as 40_000_000 bps and 100 as 200_000
            // bps.
            b.putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, kbps.coerceIn(200, 40_000) * 1000)
            c.setParameters(b)
        } catch (_: Exception) {}
    }

    private fun drainLoop() {
        // The codec is captured once. The 100 ms dequeue timeout lets the loop notice
        // running=false within about that long.
        val c = codec ?: return
        val info = MediaCodec.BufferInfo()
        while (running.get()) {
            val idx = try {
                c.dequeueOutputBuffer(info, 100_000L)
            } catch (e: Exception) {
                if (running.get()) onLog("encode", "dequeue fail: ${e.message}")
                break
            }
            when {
                // A non-negative index is a packet. Negative status codes such as timeouts or
                // format changes fall through to the empty branch and the loop polls again.
                idx >= 0 -> {
                    try {
                        val isConfig = (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0
                        val isKey = (info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0
                        // Codec config buffers and empty buffers are never delivered. Only real
                        // data packets are framed.
                        if (!isConfig && info.size > 0) {
                            val buf = c.getOutputBuffer(idx)
                            if (buf != null) {
                                // Bounds the buffer to this packet before copying it out, since
                                // the buffer goes back to the codec on release.
                                buf.position(info.offset)
                                buf.limit(info.offset + info.size)
                                val bs = ByteArray(info.size)
                                buf.get(bs)
                                if (isKey) wantKeyframe.set(false)
                                val fid = frameId.incrementAndGet()
                                val framed = VideoWire.buildVvp9(encW, encH, nativeW, nativeH, bs)
                                onEncoded(fid, isKey, framed)
                            }
                        }
                        // Every dequeued index is released, including skipped config buffers, so
                        // the codec does not run out of output slots.
                        c.releaseOutputBuffer(idx, false)
                    } catch (e: Exception) {
                        if (running.get()) onLog("encode", "drain fail: ${e.message}")
                        break
                    }
                    if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break
                }
                else -> {}
            }
        }
    }

    fun stop() {
        // Joins for at most 500 ms, and stopInternal runs even if the thread has not finished.
        // Because running is already false, errors the release causes in the drain thread are not
        // logged.
        running.set(false)
        try { outputThread?.join(500) } catch (_: InterruptedException) {}
        outputThread = null
        stopInternal()
    }

    private fun stopInternal() {
        // Each step has its own try so one failure doesn't stop the rest. The surface is released
        // after the codec.
        try { codec?.stop() } catch (_: Exception) {}
        try { codec?.release() } catch (_: Exception) {}
        codec = null
        try { surface?.release() } catch (_: Exception) {}
        surface = null
    }
}
