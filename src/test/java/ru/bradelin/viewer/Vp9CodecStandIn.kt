package ru.bradelin.viewer

import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import android.media.MediaCodec
import android.media.MediaFormat
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowMediaCodec

/**
 * Stand-in for the device's hardware VP9 decoder and encoder (MediaCodec), which Robolectric
 * cannot run. [install] registers a VP9 decoder with Robolectric's ShadowMediaCodec that takes
 * frames of up to 1 MiB, and this shadow hands back each decoded frame as a plain grey YUV 4:2:0
 * image of the configured size (chroma rounded up for odd sizes, as a device gives it), so
 * `Vp9Decoder` runs its own code and `FramePipeline` gets the base frame that the VTIL tiles of the
 * stand-in desktop are painted on. [installEncoder] registers a pass-through VP9 encoder with room
 * for a 64x64 tile of `TileEncoder`; its input image lays the YUV planes over the input buffer
 * planar (I420), or semi-planar (NV12) while [semiPlanar] is set, as devices do. Use with
 * `@Config(shadows = [Vp9CodecStandIn::class])`.
 */
@Implements(MediaCodec::class)
class Vp9CodecStandIn : ShadowMediaCodec() {
    @RealObject private lateinit var codec: MediaCodec

    @Implementation
    protected fun getImage(input: Boolean, index: Int): Image {
        val format = if (input) codec.inputFormat else codec.outputFormat
        val w = format.getInteger(MediaFormat.KEY_WIDTH)
        val h = format.getInteger(MediaFormat.KEY_HEIGHT)
        val cw = (w + 1) / 2
        val ch = (h + 1) / 2
        if (!input) {
            fun grey(size: Int) = ByteBuffer.wrap(ByteArray(size) { 0x80.toByte() })
            return YuvImage(w, h, plane(grey(w * h), w, 1), plane(grey(cw * ch), cw, 1), plane(grey(cw * ch), cw, 1))
        }
        val buffer = getBuffer(true, index)
        fun part(offset: Int, size: Int) = buffer.duplicate().apply { limit(offset + size); position(offset) }.slice()
        val luma = plane(part(0, w * h), w, 1)
        return if (semiPlanar) YuvImage(w, h, luma, plane(part(w * h, 2 * cw * ch - 1), 2 * cw, 2), plane(part(w * h + 1, 2 * cw * ch - 1), 2 * cw, 2))
        else YuvImage(w, h, luma, plane(part(w * h, cw * ch), cw, 1), plane(part(w * h + cw * ch, cw * ch), cw, 1))
    }

    private class YuvImage(private val w: Int, private val h: Int, vararg planes: Image.Plane) : Image() {
        private val planes = arrayOf(*planes)
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = w
        override fun getHeight() = h
        override fun getTimestamp() = 0L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getCropRect() = Rect(0, 0, w, h)
        override fun getPlanes(): Array<Image.Plane> = planes
        override fun close() = Unit
    }

    companion object {
        /** The encoder's input image is semi-planar (NV12) while set; planar (I420) otherwise. */
        @Volatile var semiPlanar = false

        private fun plane(bytes: ByteBuffer, rowStride: Int, pixelStride: Int): Image.Plane = object : Image.Plane() {
            override fun getRowStride() = rowStride
            override fun getPixelStride() = pixelStride
            override fun getBuffer(): ByteBuffer = bytes
        }

        fun install() = ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_VP9,
            ShadowMediaCodec.CodecConfig(1 shl 20, 16) { input, _ -> input.position(input.limit()) })

        fun installEncoder() = ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_VP9,
            ShadowMediaCodec.CodecConfig(6144, 6144) { input, output -> output.put(input) })
    }
}
