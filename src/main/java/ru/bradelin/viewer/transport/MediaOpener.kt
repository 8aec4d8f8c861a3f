/*
 * Receives media data packets and turns them back into whole frames. open parses the clear 18-byte
 * header, rejects counters that fall outside the replay window or were already seen, decrypts with
 * the header as AAD, and records the counter only after the tag checks out. Multi-chunk frames are
 * collected in pending slots keyed by frameId. A newer frameId in the same class evicts the older
 * unfinished one, and slots that outlive their deadline are purged. setKey must be called before
 * open, and it resets all state only when the key actually changes.
 */
package ru.bradelin.viewer.transport

/**
 * Приём data-пакетов медиа-канала: проверяет счётчик по окну повторов,
 * вскрывает AEAD и собирает чанки в исходный кадр.
 */
class MediaOpener {

    /**
     * parts is indexed by chunkIdx, and got counts the distinct indices filled so far.
     */
    private data class Slot(
        var count: Int = 0,
        var got: Int = 0,
        var bornMs: Long = 0,
        var deadlineMs: Long = 0,
        var cls: MediaClass = MediaClass.Delta,
        var parts: Array<ByteArray?> = arrayOf()
    )

    /**
     * complete false with a null drop means the chunk was accepted but its frame is still missing
     * pieces.
     */
    data class Result(
        val complete: Boolean = false,
        val cls: MediaClass = MediaClass.Control,
        val frameId: Long = 0,
        val payload: ByteArray = ByteArray(0),
        val drop: String? = null  // причина отбрасывания либо null
    )

    private var key: ByteArray? = null
    /**
     * Used for the nonce, so it must equal the sender's Mt.sendDir for the opposite side.
     */
    private var dir = Mt.DIR_VIEWER_TO_HOST

    // ---- replay/окно ----
    private var highestCtr = 0L
    /**
     * Separates "no counter accepted yet" from an accepted counter of 0.
     */
    private var haveCtr = false
    private val seenCtr = HashSet<Long>()

    // ---- сборка фреймов ----
    private val pending = HashMap<Long, Slot>()
    // новейший frameId по каждому классу
    private val newestId = LongArray(MediaClass.entries.size)

    /**
     * nanoTime is monotonic, so slot ages are not affected by changes to the wall clock.
     */
    private val clockStart = System.nanoTime()
    private fun elapsedMs(): Long = (System.nanoTime() - clockStart) / 1_000_000L

    fun setKey(key32: ByteArray, viewerSide: Boolean) {
        require(key32.size == 32)
        // Setting the same key again keeps the replay window and partial frames, so counters that
        // were already used stay rejected.
        val keyChanged = key == null || !key!!.contentEquals(key32)
        key = key32.copyOf()
        dir = Mt.recvDir(viewerSide)
        if (keyChanged) {
            highestCtr = 0; haveCtr = false; seenCtr.clear()
            resetAssembly()
        }
    }

    /** Сброс ключа и состояния окна приёма. */
    fun clearKey() {
        key = null; highestCtr = 0L; haveCtr = false; seenCtr.clear(); resetAssembly()
    }

    fun ready(): Boolean = key?.size == 32

    fun resetAssembly() {
        pending.clear(); newestId.fill(0L)
    }

    private fun ctrSeen(c: Long): String? {
        if (!haveCtr) return null
        // With highestCtr 5000, counter 904 gives a gap of 4096 and is too old, while 905 gives
        // 4095 and goes on to the seen-set check.
        if (highestCtr > c && (highestCtr - c) >= Mt.CTR_WINDOW) return "ctr_too_old"
        return if (seenCtr.contains(c)) "replay" else null
    }

    private fun ctrRecord(c: Long) {
        seenCtr.add(c)
        if (c > highestCtr || !haveCtr) highestCtr = c
        haveCtr = true
        // при переполнении забываем счётчики, вышедшие за окно
        if (seenCtr.size > 1024 * 8) {
            // With highestCtr 10000, counters below 5904 are forgotten. That is safe, because
            // ctrSeen already rejects them as too old.
            val minKeep = if (highestCtr > Mt.CTR_WINDOW) highestCtr - Mt.CTR_WINDOW else 0L
            seenCtr.removeAll { it < minKeep }
        }
    }

    private fun purgeStale() {
        val now = elapsedMs()
        // The deadline is measured from the first chunk that arrived, not the latest one.
        val stale = pending.filterValues { (now - it.bornMs) > it.deadlineMs }.keys.toList()
        stale.forEach { pending.remove(it) }
        if (pending.size > 8) resetAssembly() // слишком много незавершённых фреймов — сброс сборки
    }

    /** Обработать один data Transport-сообщение [body] (с type-байтом). */
    fun open(body: ByteArray): Result {
        val k = key ?: return Result(drop = "no_key")
        // At least one byte must follow the header, and Aead.decrypt further requires 16.
        if (body.size <= Mt.DATA_HEADER_SIZE) return Result(drop = "short")
        // Byte 1 carries the class, 2 to 5 the frameId, 6 and 7 the chunk index, 8 and 9 the chunk
        // count, and 10 to 17 the counter.
        val cls = MediaClass.from(body[1].toInt() and 0xff) ?: return Result(drop = "bad_class")
        val frameId = getU32Le(body, 2)
        val chunkIdx = getU16Le(body, 6)
        val chunkCount = getU16Le(body, 8)
        val ctr = getU64Le(body, 10)
        if (chunkCount == 0 || chunkIdx >= chunkCount) return Result(drop = "bad_chunk")

        // The counter is checked here but recorded only after authentication, so forged packets
        // cannot use up counters.
        ctrSeen(ctr)?.let { return Result(drop = it) }

        val header = body.copyOfRange(0, Mt.DATA_HEADER_SIZE)
        val ciphertext = body.copyOfRange(Mt.DATA_HEADER_SIZE, body.size)
        // Using the header as AAD means that tampering with the class, frameId, chunk fields or
        // counter makes the tag fail.
        val plain = Aead.decrypt(k, makeNonce(dir, ctr), header, ciphertext)
            ?: return Result(drop = "tag_fail") // не двигает окно/сборку
        ctrRecord(ctr)

        // одночанковый кадр отдаётся сразу, без сборки
        if (chunkCount == 1) {
            // This path leaves pending and newestId untouched.
            return Result(true, cls, frameId, plain)
        }

        // более новый frameId вытесняет незавершённый прежний кадр того же класса
        purgeStale()
        val lane = cls.code
        val prevId = newestId[lane]
        // If frame 7 is pending and a chunk of frame 9 arrives, frame 7 is dropped. A late chunk
        // of frame 5 is still accepted but does not lower newestId.
        if (prevId != 0L && frameId > prevId) {
            pending.remove(prevId)
        }
        if (frameId >= prevId) newestId[lane] = frameId

        val slot = pending.getOrPut(frameId) {
            Slot(
                count = chunkCount,
                bornMs = elapsedMs(),
                deadlineMs = (chunkCount.toLong() * 900).coerceIn(2500, 20000),
                cls = cls,
                parts = arrayOfNulls(chunkCount)
            )
        }
        if (slot.count != chunkCount) {
            // чанк того же frameId с иным числом чанков — сбрасываем кадр
            pending.remove(frameId)
            return Result(drop = "chunk_mismatch")
        }
        // A repeated chunk index that arrives under a new counter is ignored, so the first copy
        // wins.
        if (slot.parts[chunkIdx] == null) {
            slot.parts[chunkIdx] = plain
            slot.got++
        }
        if (slot.got < slot.count) return Result(false, cls, frameId)
        // Chunks are joined in index order, whatever order they arrived in.
        val out = ByteArray(slot.parts.sumOf { it?.size ?: 0 })
        var off = 0
        slot.parts.forEach { p -> p?.let { it.copyInto(out, off); off += it.size } }
        pending.remove(frameId)
        return Result(true, cls, frameId, out)
    }
}
