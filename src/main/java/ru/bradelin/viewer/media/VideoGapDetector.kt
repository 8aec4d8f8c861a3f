/*
 * Decides for each incoming video frame whether the viewer should draw it and when to ask the
 * sender for a keyframe. onFrame reads a 6-bit sequence number from the VFRM flags byte, drops
 * repeated or late frames, and starts a hold when the numbering skips. While holding, VP9/VP8
 * frames are hidden and keyframe requests are spaced by a doubling backoff, until a VP9/VP8
 * keyframe ends the hold. onFrame and reset share all state and are both synchronized on the
 * instance.
 */
package ru.bradelin.viewer.media

/**
 * Детектор разрывов видеопотока.
 *
 * - ВХОД: по `vfrmFlags` (бит 0x80 — есть seq, биты 1..6 — seq) находит разрыв
 *   нумерации → переходит в «hold» (VP9/VP8-дельты не показываются) и просит keyframe;
 * - ВЫХОД: говорит, что делать с КАЖДЫМ кадром ([Verdict.show]) и когда слать
 *   keyframe-запрос ([Verdict.requestKey], с экспоненциальным бэкоффом).
 *
 * Hold снимается только ключевым кадром VP9/VP8.
 */
class VideoGapDetector(
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    // -1 means no sequence number has been seen yet, so the first numbered frame can neither be
    // skipped nor start a hold.
    private var lastSeq = -1
    private var behindStreak = 0

    /** Видео-гэп активен: картинку не обновляем, ждём keyframe. */
    var holding = false
        private set

    /** Когда вошли в hold — для длительности гэпа в заметке. */
    private var holdSinceMs = 0L
    // Zero means no keyframe request has been sent in the current hold, so the first request goes
    // out at once and does not double the backoff.
    private var keyReqMs = 0L
    private var keyBackoffMs = FIRST_BACKOFF_MS

    /**
     * Вердикт по кадру: рисовать ли его и слать ли keyframe-запрос прямо сейчас.
     * [note] — короткая строка-наблюдение (начало/конец гэпа), `null` если нечего сказать.
     */
    data class Verdict(
        val show: Boolean,
        val requestKey: Boolean = false,
        val note: String? = null,
    )

    /** Новая сессия подключения: цепочка seq осмысленна только внутри одного соединения. */
    @Synchronized
    fun reset() {
        lastSeq = -1
        behindStreak = 0
        holding = false
        holdSinceMs = 0L
        keyReqMs = 0L
        keyBackoffMs = FIRST_BACKOFF_MS
    }

    /**
     * Разобрал VFRM-кадр. [vfrmFlags] — байт флагов VFRM (бит 7 — есть seq, биты 1..6 — seq).
     * [keyframe] — флаг ключевого кадра; hold закрывает ТОЛЬКО keyframe VP9/VP8
     * ([media] начинается с `VVP9` или `VVP8`). [media] — полезная нагрузка, по magic которой
     * отличаем VP9/VP8 от прочих кадров.
     */
    @Synchronized
    fun onFrame(vfrmFlags: Int, keyframe: Boolean, media: ByteArray): Verdict {
        // True for both VP9 and VP8 payloads: only these are hidden during a hold, and only their
        // keyframes end it.
        val vpx = VideoWire.isMagic(media, 'V', 'V', 'P', '9') || VideoWire.isMagic(media, 'V', 'V', 'P', '8')
        val gapKeyframe = keyframe && vpx
        val now = clock()
        var note: String? = null
        val hasSeq = (vfrmFlags and VideoWire.VFRM_FLAG_HAS_SEQ) != 0
        if (hasSeq) {
            // Example: flags 0x8A has bit 7 set and gives (0x8A shr 1) and 0x3F = 5.
            val seq = (vfrmFlags shr 1) and VideoWire.VFRM_SEQ_MASK
            val prev = lastSeq
            val expected = (prev + 1) and VideoWire.VFRM_SEQ_MASK
            // Forward distance modulo 64: prev 60 and seq 2 give 6, a gap because 61 was expected;
            // prev 5 and seq 3 give 62, which is 32 or more and counts as behind.
            val diff = (seq - prev) and VideoWire.VFRM_SEQ_MASK
            // Повтор или отставший seq: пропускаем, но не больше MAX_BEHIND_STREAK подряд.
            if (prev >= 0 && !gapKeyframe && (diff == 0 || diff >= MAX_BEHIND_STREAK)) {
                // After 32 skipped frames in a row, the 33rd is accepted and resets lastSeq, so
                // restarted numbering is not ignored forever.
                if (++behindStreak <= MAX_BEHIND_STREAK) {
                    return Verdict(show = false)
                }
            }
            behindStreak = 0
            // Only the first gap starts the hold; later gaps keep the original holdSinceMs.
            if (prev >= 0 && seq != expected && !gapKeyframe && !holding) {
                holding = true
                holdSinceMs = now
                note = "video gap expected=$expected got=$seq — holding the picture, asking for a key"
            }
            lastSeq = seq
        }
        // Ключевой кадр VP9/VP8 закрывает гэп.
        if (gapKeyframe) {
            if (holding) {
                note = "video gap healed by a key after ${now - holdSinceMs} ms"
            }
            holding = false
            // Clearing these makes the next hold start again with an immediate request and a 1000
            // ms step.
            keyReqMs = 0L
            keyBackoffMs = FIRST_BACKOFF_MS
            return Verdict(show = true, requestKey = false, note = note)
        }
        if (!holding) return Verdict(show = true, note = note)

        // Во время hold просим keyframe с экспоненциальным бэкоффом
        // (от FIRST_BACKOFF_MS, удваивается до MAX_BACKOFF_MS).
        var request = false
        // Requests go out at t, t+1000, t+3000, t+7000 and t+15000, then every 8000 ms.
        if (now - keyReqMs >= keyBackoffMs) {
            // Первый запрос гэпа (keyReqMs==0) бэкофф не увеличивает.
            if (keyReqMs != 0L) keyBackoffMs = (keyBackoffMs * 2).coerceAtMost(MAX_BACKOFF_MS)
            keyReqMs = now
            request = true
        }
        // Во время hold кадры VP9/VP8 не показываем, прочие — показываем.
        return Verdict(show = !vpx, requestKey = request, note = note)
    }

    companion object {
        // Сколько подряд кадров с повторным/отставшим seq пропускаем до принудительного принятия.
        const val MAX_BEHIND_STREAK = 32

        // Бэкофф keyframe-запроса во время hold.
        const val FIRST_BACKOFF_MS = 1000L
        const val MAX_BACKOFF_MS = 8000L
    }
}
