/*
 * Encodes and decodes the viewer's binary datagrams, each marked by a four-byte ASCII magic that
 * isMagic checks. Parsers check length, magic and version and return null on any mismatch.
 * Builders allocate an array of the exact size and fill its fields through the little-endian
 * helpers at the end, which keep only the low 16 or 32 bits of a value. The raw flags byte kept by
 * parseVfrm is where VideoGapDetector finds its sequence bits.
 */
package ru.bradelin.viewer.media

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Бинарный формат видеоканала: разбор и сборка датаграмм `VFRM`, `VVP9`/`VVP8`, `VTLK`,
 * `VINP`, `VACK`, `VKIK`, `VCTL`, `VCCR`, `VCUR`, `VCRS`. Многобайтовые поля — little-endian.
 *
 * Формат `VINP` (viewer → агент):
 *
 *   offset size type     field
 *   0      4    bytes    magic = "VINP"
 *   4      1    u8       type
 *   5      1    u8       button_flags
 *   6      2    i16 LE   dx (signed)
 *   8      2    i16 LE   dy (signed)
 *   10     2    u16 LE   guest_width
 *   12     2    u16 LE   guest_height
 *                        14 B total
 */
object VideoWire {
    // --- VFRM (входящий видео-кадр) ---
    //
    // envelope = `VFRM` (4) / version (u8) / frame_id (u32 LE) / flags (u8), flags bit0 = keyframe,
    // затем payload.
    /** size of fixed header up to payload (magic 4 + version 1 + frame_id 4 + flags 1). */
    const val VFRM_HEADER = 10

    /** offset of the `flags` byte inside a `VFRM` frame (after magic+version+frame_id). */
    const val VFRM_FLAGS_OFFSET = 9

    /** `VFRM.flags` bit0 — keyframe. */
    const val VFRM_FLAG_KEY = 0x01

    /** `VFRM.flags` bit7 — bits 1..6 carry a 6-bit video sequence number. */
    const val VFRM_FLAG_HAS_SEQ = 0x80

    /** Mask for the sequence number stored in `VFRM.flags` bits 1..6 (after `shr 1`). */
    const val VFRM_SEQ_MASK = 0x3F

    /** Generation of the viewer-side gap detection. */
    const val VIEWER_GAP_DETECT_GEN = 3

    /** Size of the `VVP9`/`VVP8` header before the bitstream. */
    const val VVP9_HEADER = 16

    /** Do the first 4 bytes of [data] equal the given magic? */
    fun isMagic(data: ByteArray, c0: Char, c1: Char, c2: Char, c3: Char): Boolean =
        data.size >= 4 && data[0] == c0.code.toByte() && data[1] == c1.code.toByte() &&
            data[2] == c2.code.toByte() && data[3] == c3.code.toByte()

    // --- VFRM decode ---

    /**
     * `VFRM`'s wire fields. [flags] is the raw `flags` byte, [keyframe] is its bit 0
     * (`& VFRM_FLAG_KEY`).
     */
    class Vfrm(
        val frameId: Long,
        val keyframe: Boolean,
        val flags: Int,
        val payload: ByteArray,
    )

    /**
     * Parse a `VFRM` frame datagram, returning `null` for anything else (not a VFRM,
     * unknown version, truncated or with an empty payload).
     */
    fun parseVfrm(packet: ByteArray): Vfrm? {
        // Anything shorter than the 10-byte header cannot hold a flags byte, so it is rejected
        // before any index is read.
        if (packet.size < VFRM_HEADER) return null
        if (!isMagic(packet, 'V', 'F', 'R', 'M')) return null
        val version = packet[4].toInt() and 0xFF
        if (version != 1) return null
        // Read as unsigned into a Long, so 0xFFFFFFFF becomes 4294967295 rather than -1.
        val frameId = readU32Le(packet, 5)
        // The whole byte is kept, not just bit 0, so bit 7 and the sequence bits 1..6 stay
        // available to the gap detector.
        val flags = packet[VFRM_FLAGS_OFFSET].toInt() and 0xFF
        val keyframe = (flags and VFRM_FLAG_KEY) != 0
        val payload = packet.copyOfRange(VFRM_HEADER, packet.size)
        // A packet of exactly 10 bytes is therefore rejected too.
        if (payload.isEmpty()) return null
        return Vfrm(frameId, keyframe, flags, payload)
    }

    /**
     * Распаковать `VFRM` в (frameId, keyframe, payload), или `null`, если это не `VFRM`.
     */
    fun unwrapVfrm(packet: ByteArray): Triple<Long, Boolean, ByteArray>? {
        // The returned triple does not include the raw flags byte, so the sequence bits are not
        // returned.
        val vfrm = parseVfrm(packet) ?: return null
        return Triple(vfrm.frameId, vfrm.keyframe, vfrm.payload)
    }

    /** Build the `VACK` datagram: magic "VACK" + frame_id u32 LE. */
    fun buildVack(frameId: Long): ByteArray {
        val out = ByteArray(8)
        out[0] = 'V'.code.toByte()
        out[1] = 'A'.code.toByte()
        out[2] = 'C'.code.toByte()
        out[3] = 'K'.code.toByte()
        // Only the low 32 bits of frameId are written.
        writeU32Le(out, 4, frameId)
        return out
    }

    /**
     * Build a `VFRM` datagram:
     * `magic("VFRM") + version(u8 = 1) + frame_id(u32 LE) + flags(u8: bit0 keyframe) + payload`.
     */
    fun buildVfrm(frameId: Long, keyframe: Boolean, payload: ByteArray): ByteArray {
        val out = ByteArray(VFRM_HEADER + payload.size)
        out[0] = 'V'.code.toByte()
        out[1] = 'F'.code.toByte()
        out[2] = 'R'.code.toByte()
        out[3] = 'M'.code.toByte()
        out[4] = 1 // version
        writeU32Le(out, 5, frameId)
        // Only bit 0 is ever set here, so frames built by this method carry no sequence number and
        // the gap detector treats them as unnumbered.
        out[VFRM_FLAGS_OFFSET] = if (keyframe) VFRM_FLAG_KEY.toByte() else 0
        System.arraycopy(payload, 0, out, VFRM_HEADER, payload.size)
        return out
    }

    // --- VVP9 / VVP8 / VTLK ---

    /**
     * Parse `VVP9` wrapper inside VFRM payload.
     *
     * Layout (16 bytes):
     *   0: magic "VVP9" (4)
     *   4: version u8 = 1
     *   5: flags u8 = 0
     *   6: enc_w u16 LE
     *   8: enc_h u16 LE
     *  10: native_w u16 LE
     *  12: native_h u16 LE
     *  14: pad 2 bytes
     *  16: vp9_bitstream (variable)
     */
    fun parseVvp9Header(data: ByteArray): Vvp9Header? {
        // Only the VVP9 magic is accepted, so a VVP8 payload returns null here. The flags byte at
        // offset 5 and the pad at 14..15 are not read.
        if (data.size < VVP9_HEADER) return null
        if (!isMagic(data, 'V', 'V', 'P', '9')) return null
        val version = data[4].toInt() and 0xFF
        if (version != 1) return null
        val encW = readU16Le(data, 6)
        val encH = readU16Le(data, 8)
        val nativeW = readU16Le(data, 10)
        val nativeH = readU16Le(data, 12)
        // The bitstream is copied out, so the result shares no memory with data; an input of
        // exactly 16 bytes gives an empty payload.
        val payload = data.copyOfRange(VVP9_HEADER, data.size)
        return Vvp9Header(encW, encH, nativeW, nativeH, payload)
    }

    /** Tile keyframe: tile_id (u32) + payload. */
    data class TileKeyframe(
        val tileId: Long, // u32 unsigned
        val payload: ByteArray,
    )

    /** Build `VVP9` payload (16-byte header + VP9 bitstream). */
    fun buildVvp9(
        encW: Int,
        encH: Int,
        nativeW: Int,
        nativeH: Int,
        bitstream: ByteArray,
    ): ByteArray = buildVvpx('9', encW, encH, nativeW, nativeH, bitstream)

    /** Build `VVP8` payload, same layout as `VVP9`. */
    fun buildVvp8(
        encW: Int,
        encH: Int,
        nativeW: Int,
        nativeH: Int,
        bitstream: ByteArray,
    ): ByteArray = buildVvpx('8', encW, encH, nativeW, nativeH, bitstream)

    /** Shared `VVP9`/`VVP8` builder; [codec] is the fourth magic byte ('9'/'8'). */
    private fun buildVvpx(
        codec: Char,
        encW: Int,
        encH: Int,
        nativeW: Int,
        nativeH: Int,
        bitstream: ByteArray,
    ): ByteArray {
        /**
         * The new array starts zeroed, so the pad bytes at 14..15 are sent as zero even though
         * nothing writes them.
         */
        val out = ByteArray(VVP9_HEADER + bitstream.size)
        out[0] = 'V'.code.toByte()
        out[1] = 'V'.code.toByte()
        out[2] = 'P'.code.toByte()
        out[3] = codec.code.toByte()
        out[4] = 1 // version
        out[5] = 0 // flags reserved
        /**
         * The encoded size is written as given, and only its low 16 bits are kept; for example,
         * 70000 is stored as 4464.
         */
        writeU16Le(out, 6, encW)
        writeU16Le(out, 8, encH)
        writeU16Le(out, 10, maxOf(1, nativeW)) // native size is at least 1
        writeU16Le(out, 12, maxOf(1, nativeH))
        // pad + bitstream copy
        System.arraycopy(bitstream, 0, out, VVP9_HEADER, bitstream.size)
        return out
    }

    /**
     * Build `VTLK` tile keyframe datagram.
     *
     * Layout (20-byte header + N tiles):
     *   0: magic "VTLK" (4)
     *   4: version u8 = 1
     *   5: flags u8
     *   6: enc_w u16 LE
     *   8: enc_h u16 LE
     *  10: native_w u16 LE
     *  12: native_h u16 LE
     *  14: seq u32 LE
     *  18: tile_count u16 LE
     *  20: tiles: repeated [tile_id u32 LE][payload_len u32 LE][payload]
     */
    fun buildVtlk(
        encW: Int,
        encH: Int,
        nativeW: Int,
        nativeH: Int,
        seq: Long,
        flags: Int,
        tiles: List<TileKeyframe>,
    ): ByteArray {
        // Compute total size: 20-byte header + sum of tile headers (8) + payloads.
        val tilesSize = tiles.sumOf { 8 + it.payload.size }
        // Example: two tiles with 100- and 50-byte payloads give 20 + 108 + 58 = 186 bytes.
        val totalSize = 20 + tilesSize
        val out = ByteArray(totalSize)
        // Magic "VTLK"
        out[0] = 'V'.code.toByte()
        out[1] = 'T'.code.toByte()
        out[2] = 'L'.code.toByte()
        out[3] = 'K'.code.toByte()
        // Version u8
        out[4] = 1
        // Flags u8
        out[5] = (flags and 0xFF).toByte()
        // enc_w/h LE
        writeU16Le(out, 6, encW)
        writeU16Le(out, 8, encH)
        // native_w/h LE
        writeU16Le(out, 10, maxOf(1, nativeW))
        writeU16Le(out, 12, maxOf(1, nativeH))
        // seq u32 LE
        writeU32Le(out, 14, seq)
        // tile_count u16 LE
        writeU16Le(out, 18, tiles.size)
        // tiles
        var off = 20
        // Each tile writes its id, then its length, then its bytes, so off moves ahead by 8 plus
        // the payload size and ends exactly at totalSize.
        for (t in tiles) {
            writeU32Le(out, off, t.tileId)
            off += 4
            writeU32Le(out, off, t.payload.size.toLong())
            off += 4
            System.arraycopy(t.payload, 0, out, off, t.payload.size)
            off += t.payload.size
        }
        return out
    }

    // --- VINP (viewer → agent input datagram) ---

    /** Parse `VINP` input packet from a datagram (returns `null` on non-VINP / malformed). */
    fun parseVinp(data: ByteArray): InputEvent? {
        // Bytes after offset 14 are ignored, so longer datagrams still parse.
        if (data.size < 14 || !isMagic(data, 'V', 'I', 'N', 'P')) return null
        // The wrapped buffer starts at position 4 with limit 14, so the reads below use exactly
        // the 10 bytes after the magic: 1 + 1 + 2 + 2 + 2 + 2.
        val bb = ByteBuffer.wrap(data, 4, 10).order(ByteOrder.LITTLE_ENDIAN)
        val typeRaw = bb.get().toInt() and 0xFF
        // An unknown type code makes the whole packet unparseable.
        val type = InputEventType.from(typeRaw) ?: return null
        val buttonFlags = bb.get().toInt() and 0xFF
        // dx and dy stay as signed shorts, while the guest size fields are masked to 0..65535.
        val dx = bb.short
        val dy = bb.short
        val guestW = bb.short.toInt() and 0xFFFF
        val guestH = bb.short.toInt() and 0xFFFF
        return InputEvent(type, buttonFlags, dx, dy, guestW, guestH)
    }

    /**
     * Stores the low 16 bits of value, low byte first; for example, 0x1234 is written as 0x34,
     * 0x12.
     */
    fun writeU16Le(buf: ByteArray, off: Int, value: Int) {
        buf[off] = (value and 0xFF).toByte()
        buf[off + 1] = ((value shr 8) and 0xFF).toByte()
    }

    fun buildVinp(event: InputEvent): ByteArray {
        // Everything after the magic comes from the event's own encoding; this method only adds
        // the "VINP" prefix.
        val payload = event.toBytes()
        val out = ByteArray(4 + payload.size)
        out[0] = 'V'.code.toByte()
        out[1] = 'I'.code.toByte()
        out[2] = 'N'.code.toByte()
        out[3] = 'P'.code.toByte()
        System.arraycopy(payload, 0, out, 4, payload.size)
        return out
    }

    /** `magic("VKIK")`: viewer-initiated keyframe request. */
    fun buildKeyframeRequest(): ByteArray =
        byteArrayOf('V'.code.toByte(), 'K'.code.toByte(), 'I'.code.toByte(), 'K'.code.toByte())

    // --- VCTL / VCCR / VCUR / VCRS ---

    /**
     * `VCTL` (viewer → agent), version 2: [mode] byte, viewport size
     * (clamped to 1..7680 × 1..4320, u16 LE) and [tradeoff] clamped to 0..100.
     */
    fun buildVctl(mode: Int, viewportW: Int, viewportH: Int, tradeoff: Int): ByteArray {
        // Example: a viewport of 8000 × 0 becomes 7680 × 1, and 7680 is sent as 0x00, 0x1E.
        val w = viewportW.coerceIn(1, 7680)
        val h = viewportH.coerceIn(1, 4320)
        // The result is always 11 bytes: magic, version 2, the low byte of mode, width, height and
        // tradeoff.
        return byteArrayOf(
            'V'.code.toByte(), 'C'.code.toByte(), 'T'.code.toByte(), 'L'.code.toByte(),
            2, // version
            (mode and 0xFF).toByte(),
            (w and 0xFF).toByte(), ((w shr 8) and 0xFF).toByte(),
            (h and 0xFF).toByte(), ((h shr 8) and 0xFF).toByte(),
            tradeoff.coerceIn(0, 100).toByte(),
        )
    }

    /**
     * `VCCR` (viewer → agent): `1` if this viewer wants the remote pointer, else `0`.
     */
    fun buildVccr(wantRemotePointer: Boolean): ByteArray = byteArrayOf(
        'V'.code.toByte(), 'C'.code.toByte(), 'C'.code.toByte(), 'R'.code.toByte(),
        1, // version
        if (wantRemotePointer) 1 else 0,
    )

    /**
     * Parse a `VCUR` cursor-state packet (agent → viewer), 11 bytes:
     * magic, version, x i16 LE, y i16 LE, visible u8, shape_id u8.
     */
    fun parseVcur(data: ByteArray): CursorStateWire? {
        // Versions above 1 are accepted too, and bytes after offset 10 are ignored.
        if (data.size < 11 || !isMagic(data, 'V', 'C', 'U', 'R')) return null
        val version = data[4].toInt() and 0xFF
        if (version < 1) return null
        val x = readI16Le(data, 5)
        val y = readI16Le(data, 7)
        // Any non-zero byte counts as visible.
        val visible = data[9].toInt() != 0
        val shapeId = data[10].toInt() and 0xFF
        return CursorStateWire(x, y, visible, shapeId)
    }

    /**
     * Parse a `VCRS` cursor-shape packet (agent → viewer). Each shape is
     * `shape_id` u8 + hot point (2 × i16 LE) + length u32 LE + image bytes.
     * A shape with an invalid length is skipped; a length over 98304 stops parsing.
     */
    fun parseVcrs(data: ByteArray): List<CursorShapeWire>? {
        // A valid header with count 0, or with no usable shapes, still returns null rather than an
        // empty list.
        if (data.size < 6 || !isMagic(data, 'V', 'C', 'R', 'S')) return null
        val version = data[4].toInt() and 0xFF
        if (version < 1) return null
        // There can be at most 255 shapes, because count is a single byte.
        val count = data[5].toInt() and 0xFF
        val out = ArrayList<CursorShapeWire>(count)
        var off = 6
        for (k in 0 until count) {
            // Parsing stops when fewer than the 9 header bytes remain, and the shapes already
            // parsed are kept.
            if (off + 9 > data.size) break
            val shapeId = data[off].toInt() and 0xFF
            val hotX = readI16Le(data, off + 1)
            val hotY = readI16Le(data, off + 3)
            // toInt turns u32 lengths of 2^31 and above into negative numbers, which the checks
            // below treat as invalid.
            val pngLen = readU32Le(data, off + 5).toInt()
            off += 9
            if (pngLen > 98304) break
            // A non-positive or overrunning length skips only this shape: off has moved past its
            // 9-byte header but not past any image bytes, so the next shape is read from that
            // point.
            if (pngLen <= 0 || off + pngLen > data.size) continue
            out.add(CursorShapeWire(shapeId, hotX, hotY, data.copyOfRange(off, off + pngLen)))
            off += pngLen
        }
        return if (out.isEmpty()) null else out
    }

    // --- Little-endian field readers/writers ---

    fun readU16Le(buf: ByteArray, off: Int): Int =
        (buf[off].toInt() and 0xFF) or ((buf[off + 1].toInt() and 0xFF) shl 8)

    /**
     * Sign-extends the value: 0xFF, 0xFF reads as 0xFFFF and becomes -1, while 0x7FFF stays 32767.
     */
    fun readI16Le(buf: ByteArray, off: Int): Int {
        val u = readU16Le(buf, off)
        return if (u >= 0x8000) u - 0x10000 else u
    }

    /**
     * Writes the two's-complement low 16 bits; for example, -2 is written as 0xFE, 0xFF.
     */
    fun writeI16Le(buf: ByteArray, off: Int, value: Int) {
        buf[off] = (value and 0xFF).toByte()
        buf[off + 1] = (((value and 0xFFFF) shr 8) and 0xFF).toByte()
    }

    /**
     * Builds the value in a Long from four bytes, lowest first, so the result always lies in
     * 0..4294967295.
     */
    fun readU32Le(buf: ByteArray, off: Int): Long =
        (0 until 4).fold(0L) { acc, i -> acc or ((buf[off + i].toLong() and 0xFF) shl (8 * i)) }

    /**
     * Uses an unsigned shift and writes only four bytes, so bits above 32 are dropped and negative
     * values wrap; for example, -1 is written as four 0xFF bytes.
     */
    fun writeU32Le(buf: ByteArray, off: Int, value: Long) {
        var v = value
        for (i in 0 until 4) {
            buf[off + i] = (v and 0xFF).toByte()
            v = v ushr 8
        }
    }
}
