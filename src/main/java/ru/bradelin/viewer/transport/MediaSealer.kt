/*
 * Splits one plaintext frame into chunks of at most 16384 bytes. Each chunk gets an 18-byte clear
 * header with class, frameId, index, total and a fresh counter, and is encrypted with that header
 * as AAD. The counter keeps rising across setKey calls and goes back to 0 only in clearKey. If any
 * step fails, the call returns an empty list instead of a partial frame.
 */
package ru.bradelin.viewer.transport

import kotlin.math.min

/**
 * Отправка кадров медиа-канала: режет открытый текст кадра на чанки,
 * шифрует каждый ChaCha20-Poly1305 с заголовком в роли AAD.
 * ctr — от 1, по возрастанию.
 */
class MediaSealer {

    private var key: ByteArray? = null
    private var ctr = 0L
    private var dir = Mt.DIR_HOST_TO_VIEWER

    fun setKey(key32: ByteArray, viewerSide: Boolean) {
        require(key32.size == 32) { "session key must be 32 bytes" }
        key = key32.copyOf()
        dir = Mt.sendDir(viewerSide)
    }

    /** Обнулить ключ и счётчик. */
    fun clearKey() {
        key = null; ctr = 0L
    }

    fun ready(): Boolean = key?.size == 32

    /** Зашифровать [plain] под [cls]/[frameId] в пакеты <= MAX_BODY. */
    fun seal(cls: MediaClass, frameId: Long, plain: ByteArray): List<ByteArray> {
        val k = key ?: return emptyList()
        if (plain.isEmpty()) return emptyList()

        // This is ceiling division: 40000 bytes give 3 chunks of 16384, 16384 and 7232.
        val total = (plain.size + Mt.MAX_CHUNK_PLAIN - 1) / Mt.MAX_CHUNK_PLAIN
        // The chunk count field has 16 bits.
        if (total > 0xFFFF) return emptyList()
        val out = ArrayList<ByteArray>(total)
        for (i in 0 until total) {
            val offset = i * Mt.MAX_CHUNK_PLAIN
            val len = min(Mt.MAX_CHUNK_PLAIN, plain.size - offset)
            val header = ByteArray(Mt.DATA_HEADER_SIZE)
            header[0] = MtType.Data.code.toByte()
            header[1] = cls.code.toByte()
            putU32Le(header, 2, frameId)
            putU16Le(header, 6, i)
            putU16Le(header, 8, total)
            // The counter is incremented before use, so the first packet carries 1. Counters
            // already spent on earlier chunks are not reused if the frame is later abandoned.
            ctr += 1
            putU64Le(header, 10, ctr)
            val nonce = makeNonce(dir, ctr)
            val ciphertext = Aead.encrypt(k, nonce, header, plain.copyOfRange(offset, offset + len))
            // Each packet is 18 header bytes, the chunk and a 16-byte tag, so the largest is 16418
            // bytes.
            val packet = header + ciphertext
            // пакет больше MAX_BODY — кадр не отправляется целиком
            if (packet.size > Mt.MAX_BODY) return emptyList()
            out.add(packet)
        }
        return out
    }
}
