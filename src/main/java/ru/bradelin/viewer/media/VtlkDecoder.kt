/*
 * Parses VTLK packs, which are a 20-byte header followed by tile records, and paints their
 * VP9-coded tiles onto an ARGB bitmap. parse checks the header and clips each tile to the encoded
 * frame. apply then sends every tile to decodeTile, which feeds one lazily built 64×64 decoder
 * synchronously and converts its YUV output through an NV21 buffer into a bitmap. The codecs map,
 * deadPacks and tilesUnusable carry state from one pack to the next, and reset clears all of it.
 * The companion caches a one-time decoder probe, and the codec name it records later steers
 * createDecoder.
 */
package ru.bradelin.viewer.media

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.util.Log
import kotlin.math.min

/**
 * Layer 2 — detail tile pack decoder (VTLK).
 *
 * Tiles are decoded synchronously by a single 64×64 VP9 decoder, configured by
 * the codec name the probe found (or by type when no probe has run), and the
 * decoded planes are read straight off the output [Image]. If tile decode yields
 * nothing for three packs in a row, [tilesUnusable] latches on and the stream
 * runs on the base layer alone until [reset].
 */
class VtlkDecoder {

    companion object {
        const val TILE_SIZE = 64

        /**
         * Bit masks over the header's flags byte at offset 5; parse tests only FLAG_FULL_REFRESH,
         * which is the one flag that lets a pack with no usable tiles through.
         */
        const val FLAG_FULL_REFRESH = 0x01
        const val FLAG_END_OF_FRAME = 0x02
        const val FLAG_CURSOR_ONLY = 0x04

        /** The VP9 detail layer is switched off. */
        const val VP9_TILES_ENABLED = false

        /**
         * The only key ever used in codecs, so the map holds at most one decoder.
         */
        private const val TILE_CODEC_KEY = 1L

        private var probed: Pair<Boolean, String>? = null

        /**
         * Volatile because createDecoder reads it outside the probe's lock; it stays null until
         * tileSupportDescription has triggered a successful probe.
         */
        @Volatile
        private var probedCodecName: String? = null

        /** Human-readable result of the 64×64 VP9 decoder probe. */
        fun tileSupportDescription(): String = tileSupport().second

        /**
         * Looks for a VP9 decoder that accepts 64×64 frames and remembers its name;
         * the verdict is computed once and cached.
         */
        @Synchronized
        private fun tileSupport(): Pair<Boolean, String> {
            // A failed verdict is cached as well, so the device is probed at most once per
            // process.
            probed?.let { return it }
            val verdict: Pair<Boolean, String> = try {
                val codecInfos = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
                var description = "no vp9 decoder"
                var found: Pair<Boolean, String>? = null
                for (info in codecInfos) {
                    if (info.isEncoder) continue
                    // Only decoders that list the VP9 MIME type are considered; the match ignores
                    // case.
                    if (info.supportedTypes.none { it.equals("video/x-vnd.on2.vp9", ignoreCase = true) }) continue
                    val caps = try {
                        info.getCapabilitiesForType("video/x-vnd.on2.vp9").videoCapabilities
                    } catch (_: Exception) {
                        null
                    } ?: continue
                    // If the size query throws, that decoder is treated as unable to take 64×64
                    // frames.
                    val fits = try { caps.isSizeSupported(TILE_SIZE, TILE_SIZE) } catch (_: Exception) { false }
                    // Each candidate overwrites the description, so when none fits, the verdict
                    // reports the last VP9 decoder examined.
                    description = "${info.name} w=${caps.supportedWidths} h=${caps.supportedHeights} 64x64=$fits"
                    if (!fits) continue
                    // The loop breaks right after this, so the first decoder in list order that
                    // fits wins.
                    probedCodecName = info.name
                    found = true to description
                    break
                }
                found ?: (false to description)
            } catch (e: Exception) {
                // Any failure while listing codecs yields a negative verdict that carries the
                // exception message.
                false to "probe failed: ${e.message}"
            }
            probed = verdict
            return verdict
        }

        fun deviceSupportsVp9Tiles(): Boolean = false
    }

    /**
     * x and y are pixel offsets in the encoded frame; w and h are already clipped to the frame
     * edge.
     */
    data class Tile(val x: Int, val y: Int, val w: Int, val h: Int, val payload: ByteArray)

    data class Pack(
        val encW: Int,
        val encH: Int,
        val nativeW: Int,
        val nativeH: Int,
        val seq: Long,
        val flags: Int,
        val tiles: List<Tile>,
    )

    /**
     * Requires at least the full 20-byte header; the magic occupies bytes 0 to 3.
     */
    fun isVtlk(data: ByteArray): Boolean =
        data.size >= 20 &&
            VideoWire.isMagic(data, 'V', 'T', 'L', 'K')

    fun parse(data: ByteArray): Pack? {
        if (!isVtlk(data)) return null
        /**
         * Header layout: version byte 4, flags byte 5, then little-endian encW, encH, nativeW and
         * nativeH as u16 at 6 to 13, seq as u32 at 14 and the tile count as u16 at 18.
         */
        val version = data[4].toInt() and 0xFF
        val flags = data[5].toInt() and 0xFF
        if (version != 1) return null
        val encW = VideoWire.readU16Le(data, 6)
        val encH = VideoWire.readU16Le(data, 8)
        val nativeW = VideoWire.readU16Le(data, 10)
        val nativeH = VideoWire.readU16Le(data, 12)
        val seq = VideoWire.readU32Le(data, 14)
        val tileCount = VideoWire.readU16Le(data, 18)
        /**
         * Caps the frame at 7680×4320 and the pack at 512 tiles; nativeW and nativeH are not
         * range-checked.
         */
        if (encW <= 0 || encH <= 0 || encW > 7680 || encH > 4320 || tileCount < 0 || tileCount > 512) {
            return null
        }
        if (tileCount == 0) {
            // An empty pack is only valid as a full refresh.
            return if (flags and FLAG_FULL_REFRESH != 0) Pack(encW, encH, nativeW, nativeH, seq, flags, emptyList()) else null
        }
        val tiles = ArrayList<Tile>(tileCount)
        var off = 20
        repeat(tileCount) {
            // Each tile record starts with an 8-byte entry: a u32 with the tile column in its low
            // 16 bits and the tile row in its high 16 bits, then a u32 payload length.
            if (off + 8 > data.size) return null
            val tileId = VideoWire.readU32Le(data, off)
            val length = VideoWire.readU32Le(data, off + 4).toInt()
            off += 8
            // A truncated or oversized payload (over 256 KiB) rejects the whole pack, not just
            // this tile.
            if (length <= 0 || length > 256 * 1024 || off + length > data.size) return null
            // Grid indices become pixels: with encW=100, column 1 gives tx=64 and tw=min(64,
            // 36)=36.
            val tx = (tileId and 0xFFFF).toInt() * TILE_SIZE
            val ty = ((tileId ushr 16) and 0xFFFF).toInt() * TILE_SIZE
            // Edge tiles are clipped at the frame border (right/bottom color bands).
            val tw = min(TILE_SIZE, encW - tx)
            val th = min(TILE_SIZE, encH - ty)
            // Tiles lying wholly outside the frame are dropped, but their payload bytes are still
            // skipped so later records stay aligned.
            if (tw > 0 && th > 0) {
                tiles += Tile(tx, ty, tw, th, data.copyOfRange(off, off + length))
            }
            off += length
        }
        /**
         * A pack whose tiles all fell outside the frame survives only as a full refresh.
         */
        if (tiles.isEmpty() && flags and FLAG_FULL_REFRESH == 0) return null
        return Pack(encW, encH, nativeW, nativeH, seq, flags, tiles)
    }

    /**
     * The reason text from the most recent decode or configure failure; reset clears it.
     */
    @Volatile var lastFailure: String? = null
        private set

    // ── synchronous tile decode, YUV read from the output image ────

    private val codecs = HashMap<Long, MediaCodec>()
    private var lastDecodeFailed = false

    /** Releases the tile codec and clears the failure state; the codec is rebuilt on the next decoded tile. */
    fun reset() {
        // stop and release are guarded separately so that one failing codec does not prevent the
        // rest from being released.
        for (c in codecs.values) { try { c.stop() } catch (_: Exception) {}; try { c.release() } catch (_: Exception) {} }
        codecs.clear()
        lastDecodeFailed = false
        deadPacks = 0
        tilesUnusable = false
        lastFailure = null
    }

    /** Set by [apply] when a tile of the last pack failed to decode. */
    fun sawDecodeFailure(): Boolean = lastDecodeFailed

    /**
     * Counts consecutive packs that carried tiles but yielded no decoded tile.
     */
    private var deadPacks = 0

    /**
     * True once the tile codec has produced zero pixels for three consecutive
     * packs — the running session stops re-feeding it and the stream stays
     * on the base layer.
     */
    @Volatile var tilesUnusable: Boolean = false
        private set

    private fun tileCodec(): MediaCodec? {
        codecs[TILE_CODEC_KEY]?.let { return it }
        val codec = createDecoder(TILE_SIZE, TILE_SIZE) ?: return null
        codecs[TILE_CODEC_KEY] = codec
        return codec
    }

    /**
     * Applies a pack over [canvas], returning the updated picture. Each tile is
     * decoded to a bitmap and drawn, cropped to its size, onto a mutable canvas.
     */
    fun apply(canvas: Bitmap?, pack: Pack): Bitmap? {
        if (pack.encW <= 0 || pack.encH <= 0) return canvas
        var bm = canvas
        // A missing, recycled or differently sized canvas is replaced. The caller's old bitmap is
        // only read here and is never recycled.
        if (bm == null || bm.width != pack.encW || bm.height != pack.encH ||
            bm.isRecycled) {
            val fresh = Bitmap.createBitmap(pack.encW, pack.encH, Bitmap.Config.ARGB_8888)
            // Carry the existing picture across a size change instead of going black.
            if (bm != null && !bm.isRecycled) {
                // The whole old picture is scaled into the overlapping area: a 200×100 picture
                // going to a 100×100 frame is squeezed to half its width.
                Canvas(fresh).drawBitmap(bm, android.graphics.Rect(0, 0, bm.width, bm.height),
                    android.graphics.Rect(0, 0, minOf(bm.width, pack.encW), minOf(bm.height, pack.encH)), null)
            }
            bm = fresh
        }
        if (!bm.isMutable) {
            val mutable = bm.copy(Bitmap.Config.ARGB_8888, true) ?: return null
            // Only a bitmap this method created itself is recycled; the caller's canvas is left
            // alone.
            if (bm !== canvas) bm.recycle()
            bm = mutable
        }
        val c = Canvas(bm)
        lastDecodeFailed = false
        // Holds the number of tiles in the pack, which decides whether the breaker below counts
        // this pack at all.
        val packTiles = pack.tiles.size
        var decodedTiles = 0
        for (tile in pack.tiles) {
            val tileBmp = decodeTile(tile)
            if (tileBmp == null) {
                // One bad tile must not kill the rest — skip it and log why.
                lastDecodeFailed = true
                Log.w("vtlk", "tile decode fail x=${tile.x} y=${tile.y} bytes=${tile.payload.size}")
                continue
            }
            // Counts successfully decoded tiles, not pixels.
            decodedTiles++
            c.drawBitmap(
                tileBmp,
                android.graphics.Rect(0, 0, tile.w, tile.h),
                android.graphics.Rect(tile.x, tile.y, tile.x + tile.w, tile.y + tile.h),
                null,
            )
            // The tile bitmap is owned here and freed once drawn.
            tileBmp.recycle()
        }
        // Circuit breaker: a codec that can't deliver any of its tiles is given
        // up on until reset — stop paying for it after three packs.
        if (packTiles > 0) {
            // Three tile-carrying packs that all decode nothing push the count 1, 2, 3 and trip
            // the breaker. Any decoded tile resets the count to 0, and tile-less packs leave it
            // unchanged.
            deadPacks = if (decodedTiles == 0) deadPacks + 1 else 0
            if (deadPacks >= 3 && !tilesUnusable) {
                tilesUnusable = true
                Log.e("vtlk", "tile codec produced nothing for $deadPacks packs — disabling tile decode")
            }
        }
        return bm
    }

    private fun decodeTile(t: Tile): Bitmap? {
        // Once the breaker has tripped, every tile fails at once without touching the codec.
        if (tilesUnusable) return null
        val codec = tileCodec() ?: return null
        return try {
            // Timeouts are in microseconds, so 20_000 is 20 ms.
            val inIdx = codec.dequeueInputBuffer(20_000)
            if (inIdx < 0) { lastFailure = "no input buffer within 20 ms"; return null }
            val ib = codec.getInputBuffer(inIdx) ?: return null
            ib.clear(); ib.put(t.payload)
            // Every tile is queued as its own key frame, stamped with the current monotonic time
            // in microseconds.
            codec.queueInputBuffer(inIdx, 0, t.payload.size, System.nanoTime() / 1000,
                MediaCodec.BUFFER_FLAG_KEY_FRAME)
            val info = MediaCodec.BufferInfo()
            // Skip up to four format/buffer-change notices; 80 ms bounds each wait.
            var outIdx = codec.dequeueOutputBuffer(info, 80_000)
            var attempts = 0
            // In the worst case this waits five times 80 ms for a single tile.
            while ((outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED ||
                    outIdx == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) && attempts < 4) {
                attempts++
                outIdx = codec.dequeueOutputBuffer(info, 80_000)
            }
            if (outIdx < 0) { lastFailure = "no output within 80 ms (code=$outIdx)"; return null }
            val image = codec.getOutputImage(outIdx)
            val bmp = image?.let { imageToBitmap(it) }
            // The output buffer is returned only after the image has been copied into a bitmap,
            // since the image reads from that buffer.
            codec.releaseOutputBuffer(outIdx, false)
            bmp
        } catch (e: Exception) {
            lastFailure = "codec: ${e.message}"
            Log.w("vtlk", "tile codec fail: ${e.message}")
            // After any exception the codec is torn down and dropped from the map, so the next
            // tile makes tileCodec build a fresh one.
            try { codec.stop() } catch (_: Exception) {}
            try { codec.release() } catch (_: Exception) {}
            codecs.remove(TILE_CODEC_KEY)
            null
        }
    }

    /** A started VP9 decoder for (w, h), or null when it can't be created. */
    private fun createDecoder(w: Int, h: Int): MediaCodec? {
        return try {
            val format = MediaFormat.createVideoFormat("video/x-vnd.on2.vp9", w, h)
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
            // Configure by the probe-confirmed codec name, by type otherwise.
            val name = probedCodecName
            // Without a completed probe, the system picks any VP9 decoder by type.
            val codec = if (name != null) MediaCodec.createByCodecName(name)
                else MediaCodec.createDecoderByType("video/x-vnd.on2.vp9")
            // No surface is passed, so output is read through getOutputImage. A codec that fails
            // to configure or start is released before the failure is reported.
            try {
                codec.configure(format, null, null, 0)
                codec.start()
            } catch (e: Exception) {
                codec.release()
                throw e
            }
            codec
        } catch (e: Exception) {
            lastFailure = "configure ${w}x$h (${probedCodecName ?: "by type"}): ${e.message}"
            android.util.Log.e("vtlk", "codec configure ${w}×$h failed: ${e.message}")
            null
        }
    }

    /** YUV_420_888 → ARGB bitmap, stride- and chroma-stride-aware. */
    private fun imageToBitmap(image: Image): Bitmap? {
        val crop = image.cropRect
        // A crop rect with zero width or height falls back to the full image size.
        val w = if (crop.width() > 0) crop.width() else image.width
        val h = if (crop.height() > 0) crop.height() else image.height
        if (w <= 0 || h <= 0) return null
        // Build an NV21 buffer: the Y rows, then interleaved V,U samples.
        val nv21 = ByteArray(w * h + 2 * ((w + 1) / 2) * ((h + 1) / 2))
        val yBuf = image.planes[0].buffer
        val uvBuf = image.planes[1].buffer
        val vBuf = image.planes[2].buffer
        val yStride = image.planes[0].rowStride
        val uvRowStride = image.planes[1].rowStride
        val uvPixStride = image.planes[1].pixelStride
        var out = 0
        // Fast path: with no crop offset and no row padding, the whole Y plane is copied in one
        // bulk read.
        if (crop.left == 0 && crop.top == 0 && yStride == w) {
            yBuf.position(0); yBuf.get(nv21, 0, w * h); out = w * h
        } else {
            // Otherwise each row is copied from its offset, so stride padding and the crop's left
            // edge are skipped.
            var row = crop.top * yStride + crop.left
            for (r in 0 until h) { yBuf.position(row); yBuf.get(nv21, out, w); out += w; row += yStride }
        }
        // Both chroma planes are addressed with planes[1]'s strides.
        val cw = (w + 1) / 2
        val ch = (h + 1) / 2
        // Chroma is subsampled by two, so the crop origin is halved; odd widths or heights round
        // up and keep the last chroma column or row.
        val top = crop.top / 2
        val left = crop.left / 2
        for (r in 0 until ch) {
            val rowBase = (top + r) * uvRowStride
            for (col in 0 until cw) {
                // Absolute index reads leave the buffer positions untouched.
                val idx = rowBase + (left + col) * uvPixStride
                nv21[out++] = vBuf.get(idx)
                nv21[out++] = uvBuf.get(idx)
            }
        }
        val argb = IntArray(w * h)
        // Fills argb from the NV21 bytes for a w×h frame, and the result is wrapped into a new
        // bitmap.
        Vp9Decoder.nv21ToArgb(nv21, w, h, argb)
        return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888)
    }
}
