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
 * Stand-in for the device's hardware VP9 decoder (MediaCodec), which Robolectric cannot run.
 * [install] registers a VP9 decoder with Robolectric's ShadowMediaCodec that takes frames of up
 * to 1 MiB, and this shadow hands back each decoded frame as a plain grey YUV 4:2:0 image of the
 * configured size, so `Vp9Decoder` runs its own code and `FramePipeline` gets the base frame that
 * the VTIL tiles of the stand-in desktop are painted on. Use with
 * `@Config(shadows = [Vp9DecoderStandIn::class])`.
 */
@Implements(MediaCodec::class)
class Vp9DecoderStandIn : ShadowMediaCodec() {
    @RealObject private lateinit var codec: MediaCodec

    @Implementation
    protected fun getImage(input: Boolean, index: Int): Image {
        val format = codec.outputFormat
        return GreyImage(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT))
    }

    private class GreyImage(private val w: Int, private val h: Int) : Image() {
        private val planes = arrayOf(plane(w, w * h), plane(w / 2, w * h / 4), plane(w / 2, w * h / 4))
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = w
        override fun getHeight() = h
        override fun getTimestamp() = 0L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getCropRect() = Rect(0, 0, w, h)
        override fun getPlanes(): Array<Image.Plane> = planes
        override fun close() = Unit

        private fun plane(rowStride: Int, size: Int): Image.Plane = object : Image.Plane() {
            private val bytes = ByteBuffer.wrap(ByteArray(size) { 0x80.toByte() })
            override fun getRowStride() = rowStride
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = bytes
        }
    }

    companion object {
        fun install() = ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_VP9,
            ShadowMediaCodec.CodecConfig(1 shl 20, 16) { input, _ -> input.position(input.limit()) })
    }
}
