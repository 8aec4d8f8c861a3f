/*
 * Turns each received frame into a bitmap on a persistent canvas, choosing the path from the first
 * four bytes. VVP9 frames are decoded by Vp9Decoder and become the base, VTIL and VTLK deltas are
 * painted over that base, and VSNP marks a still frame. hasBase gates the deltas, so a delta with
 * no base asks the caller for a keyframe through DecodeResult.needKeyframe. Every parsed header
 * also updates nativeW/nativeH (within bounds) and encW/encH. reset starts a fresh session;
 * resetDecoderForReconnect keeps the canvas and sizes but drops the base.
 */
package ru.bradelin.viewer.media

import android.graphics.Bitmap
import android.util.Log
import kotlin.text.Charsets

/**
 * Decode-пайплайн клиента: [decode] выбирает декодер по маджику первых 4 байт
 * (VTIL, VTLK, VVP9, VSNP) и держит холст, на который накладываются дельты.
 */
class FramePipeline {
    /**
     * True only after a successful VVP9 decode; cleared by both resets, by a VP9 miss, and by a
     * VTLK apply that returns no canvas.
     */
    var hasBase = false
        private set
    /** Нативные размеры экрана хоста из последнего заголовка в допустимых пределах. */
    var nativeW = 0
        private set
    var nativeH = 0
        private set
    /** Размеры закодированного изображения из последнего заголовка; 0 — заголовка не было. */
    var encW = 0
        private set
    var encH = 0
        private set

    private val vp9 = Vp9Decoder()
    private val vtlk = VtlkDecoder()
    private var canvas: Bitmap? = null
    /**
     * Magic of the previous frame; it holds zero bytes after construction or reset, which decode
     * treats as no previous frame.
     */
    private var lastMagic = ByteArray(4)

    fun reset() {
        vp9.reset()
        vtlk.reset()
        canvas = null
        lastMagic = ByteArray(4)
        nativeW = 0; nativeH = 0  // новая сессия — пере-учим по первому заголовку
        encW = 0; encH = 0
        hasBase = false
    }

    /**
     * Сброс decoder-части при реконнекте: декодеры VP9/VTLK сбрасываются,
     * холст и размеры сохраняются, но дельты не применяются до нового базового кадра.
     */
    fun resetDecoderForReconnect() {
        // lastMagic is kept, so the first frame after a reconnect is compared with the
        // pre-reconnect stream.
        vp9.reset()
        vtlk.reset()
        // Холст оставляем, база считается потерянной.
        hasBase = false
    }

    /**
     * Декодирует один кадр. Дельта (VTIL/VTLK) без базы → [DecodeResult.needKeyframe];
     * VSNP → [DecodeResult.still].
     */
    fun decode(frame: ByteArray, isKeyframe: Boolean = true): DecodeResult {
        if (frame.size < 4) return DecodeResult(null, false)
        // Смена маджика потока → сброс VP9-декодера, кроме переходов между VVP9
        // и дельтами VTIL/VTLK.
        val sourceChanged = lastMagic[0] != 0.toByte() &&
            !(frame[0] == lastMagic[0] && frame[1] == lastMagic[1] &&
                frame[2] == lastMagic[2] && frame[3] == lastMagic[3])
        // Example: VVP9 followed by VTIL, or VTLK followed by VVP9, keeps the VP9 decoder state;
        // VTIL followed by VTLK, or any frame followed by VSNP, resets it. Two VTLK frames in a
        // row never reach this check.
        if (sourceChanged) {
            val previousVp9 = VideoWire.isMagic(lastMagic, 'V', 'V', 'P', '9')
            val currentVp9 = VideoWire.isMagic(frame, 'V', 'V', 'P', '9')
            val previousVisualDelta =
                TileDecoder.isTile(lastMagic) || vtlk.isVtlk(lastMagic)
            val currentVisualDelta =
                TileDecoder.isTile(frame) || vtlk.isVtlk(frame)
            val preserveVp9Session =
                (previousVp9 && currentVisualDelta) ||
                    (previousVisualDelta && currentVp9)
            if (!preserveVp9Session) {
                vp9.reset()
            }
        }
        // Recorded before parsing, so even a frame that then fails to parse becomes the reference
        // for the next comparison.
        lastMagic = frame.copyOf(4)

        // VTIL — плиточная дельта поверх текущего холста.
        if (TileDecoder.isTile(frame)) {
            val update = TileDecoder.parse(frame)
                ?: return DecodeResult(null, false, reason = "VTIL parse fail")
            // Sizes come from the header even when the delta is then rejected for lack of a base.
            lockNative(update.nativeW, update.nativeH)
            encW = update.encW; encH = update.encH
            val base = if (hasBase) canvas else null
            if (base == null || base.isRecycled)
                return DecodeResult(null, true, reason = "VTIL before base")
            canvas = TileDecoder.apply(canvas, update)
            return DecodeResult(canvas, false)
        }

        // VTLK — пакет плиток, накладываемый на текущий холст.
        if (vtlk.isVtlk(frame)) {
            val pack = vtlk.parse(frame)
                ?: return DecodeResult(null, false, reason = "VTLK parse fail")
            lockNative(pack.nativeW, pack.nativeH)
            encW = pack.encW; encH = pack.encH
            val base = if (hasBase) canvas else null
            if (base == null || base.isRecycled)
                return DecodeResult(null, true, reason = "VTLK before base")
            val out = vtlk.apply(canvas, pack)
                ?: run { hasBase = false; return DecodeResult(null, true, reason = "VTLK no canvas") }
            canvas = out
            // Часть плиток не декодировалась: кадр отдаём и просим keyframe, базу не сбрасываем.
            val lossy = vtlk.sawDecodeFailure()
            // needKeyframe comes back true together with a usable canvas, so the caller can show
            // the frame and still request a keyframe.
            if (lossy) {
                val reason = vtlk.lastFailure
                    ?: "no reason recorded"
                return DecodeResult(canvas, true, reason = "VTLK tile decode fail (partial, base kept) \u2014 $reason")
            }
            return DecodeResult(canvas, false)
        }

        if (VideoWire.isMagic(frame, 'V', 'V', 'P', '9')) {
            val header = VideoWire.parseVvp9Header(frame)
                ?: return DecodeResult(null, false, reason = "VVP9 header parse fail")
            lockNative(header.nativeW, header.nativeH)
            encW = header.encW; encH = header.encH
            // isKeyframe reaches only the VP9 path; VTIL and VTLK frames ignore it.
            val decoded = vp9.decode(frame, isKeyframe)
            if (decoded == null) {
                hasBase = false
                return DecodeResult(null, true, reason = "VP9 decode miss")
            }
            canvas = decoded; hasBase = true
            return DecodeResult(decoded, false)
        }
        // VSNP leaves the canvas and hasBase untouched and reports still with no bitmap.
        if (VideoWire.isMagic(frame, 'V', 'S', 'N', 'P')) return DecodeResult(null, false, still = true)
        // ISO-8859-1 maps each byte to exactly one char, so the log shows the four raw magic
        // bytes.
        Log.w("video", "unknown magic=${String(frame.copyOf(4), Charsets.ISO_8859_1)}")
        return DecodeResult(null, false)
    }

    private fun lockNative(w: Int, h: Int) {
        // Out-of-range values are ignored and the previous size stays, so a header with 0x1080 or
        // 8000x4320 leaves nativeW/nativeH unchanged.
        if (w > 0 && h > 0 && w <= 7680 && h <= 4320) { nativeW = w; nativeH = h }
    }

    data class DecodeResult(
        val bitmap: Bitmap?,
        val needKeyframe: Boolean,
        val still: Boolean = false,
        /** Диагностическая причина пустого или неполного результата; null — без замечаний. */
        val reason: String? = null,
    )
}
