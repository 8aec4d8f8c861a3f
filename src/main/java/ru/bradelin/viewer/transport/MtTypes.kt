/*
 * Builds the byte layouts used by frames: a type byte followed by the payload, little-endian
 * integer fields, 12-byte nonces and a 4-byte big-endian length prefix.
 */
package ru.bradelin.viewer.transport

fun mtBuildSimple(type: MtType, payload: ByteArray = ByteArray(0)): ByteArray =
    ByteArray(1 + payload.size).also {
        it[0] = type.code.toByte()
        if (payload.isNotEmpty()) System.arraycopy(payload, 0, it, 1, payload.size)
    }

// LE writers and readers
fun putU16Le(buf: ByteArray, off: Int, v: Int) { buf[off] = (v and 0xFF).toByte(); buf[off+1] = ((v ushr 8) and 0xFF).toByte() }
/**
 * Writes only the low 4 bytes of v, so putU32Le(buf, 0, 0x1_0000_0002) stores 02 00 00 00.
 */
fun putU32Le(buf: ByteArray, off: Int, v: Long) { var x = v; for (i in 0 until 4) { buf[off+i] = (x and 0xFF).toByte(); x = (x ushr 8) } }
fun putU64Le(buf: ByteArray, off: Int, v: Long) { var x = v; for (i in 0 until 8) { buf[off+i] = (x and 0xFF).toByte(); x = (x ushr 8) } }
fun getU16Le(buf: ByteArray, off: Int): Int = (buf[off].toInt() and 0xFF) or ((buf[off+1].toInt() and 0xFF) shl 8)
/**
 * Reads from the highest byte down, masking each with 0xFF so sign bits never spread, which gives
 * 0 to 4294967295.
 */
fun getU32Le(buf: ByteArray, off: Int): Long { var x = 0L; for (i in 3 downTo 0) x = (x shl 8) or (buf[off+i].toLong() and 0xFF); return x }
fun getU64Le(buf: ByteArray, off: Int): Long { var x = 0L; for (i in 7 downTo 0) x = (x shl 8) or (buf[off+i].toLong() and 0xFF); return x }

// Per-direction nonce: [dir(1), 0,0,0, counter(8 LE)].
fun makeNonce(dir: Int, ctr: Long): ByteArray {
    // Bytes 1 to 3 stay zero, and the counter fills indices 4 to 11.
    val n = ByteArray(12); n[0] = (dir and 0xFF).toByte(); putU64Le(n, 4, ctr); return n
}

fun lengthPrefixFrame(body: ByteArray): ByteArray {
    require(body.isNotEmpty() && body.size <= Mt.MAX_BODY) { "body size ${body.size} out of range" }
    return ByteArray(4 + body.size).also {
        val l = body.size
        // For a 300-byte body the prefix is 00 00 01 2C.
        it[0] = ((l ushr 24) and 0xFF).toByte(); it[1] = ((l ushr 16) and 0xFF).toByte()
        it[2] = ((l ushr 8) and 0xFF).toByte(); it[3] = (l and 0xFF).toByte()
        System.arraycopy(body, 0, it, 4, body.size)
    }
}
