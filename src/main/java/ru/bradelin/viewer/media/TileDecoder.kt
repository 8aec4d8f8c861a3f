/*
 * Parses a VTIL byte message into a TileUpdate and paints its tiles onto an ARGB_8888 bitmap.
 * parse checks a 16-byte header (magic, version, frame and native sizes, tile count), then walks
 * records of x, y, w, h and a 32-bit length, each followed by its image bytes. apply decodes each
 * tile with BitmapFactory and draws it at its rectangle.
 */
package ru.bradelin.viewer.media

import android.graphics.Bitmap

/**
 * Декодер «VTIL» (JPEG-тайлы).
 *
 * Собирает ARGB-Bitmap размера encW×encH. Тайлы, выходящие за кадр или с нулевым
 * размером, тихо пропускаем; повреждённый кадр целиком отбрасываем.
 */
object TileDecoder {

    fun isTile(data: ByteArray): Boolean =
        data.size >= 16 && VideoWire.isMagic(data, 'V', 'T', 'I', 'L')

    /** Разобрать VTIL. Возвращает null при повреждении. */
    fun parse(data: ByteArray): TileUpdate? {
        if (!isTile(data)) return null
        var p = 16
        if (data.size < p) return null
        if ((data[4].toInt() and 0xFF) != 1) return null // version
        val encW = VideoWire.readU16Le(data, 6)
        val encH = VideoWire.readU16Le(data, 8)
        val nativeW = VideoWire.readU16Le(data, 10)
        val nativeH = VideoWire.readU16Le(data, 12)
        val tileCount = VideoWire.readU16Le(data, 14)
        if (encW <= 0 || encH <= 0 || encW > 7680 || encH > 4320) return null
        if (tileCount <= 0 || tileCount > 512) return null

        val tiles = ArrayList<TileUpdate.Tile>(tileCount)
        repeat(tileCount) {
            // Each record needs a 12-byte head before its payload; a short head means truncation,
            // so the whole frame is dropped.
            if (p + 12 > data.size) return null
            val x = VideoWire.readU16Le(data, p); p += 2
            val y = VideoWire.readU16Le(data, p); p += 2
            val w = VideoWire.readU16Le(data, p); p += 2
            val h = VideoWire.readU16Le(data, p); p += 2
            val byteLen = VideoWire.readU32Le(data, p).toInt(); p += 4
            // Compared against the bytes left, so a length near the Int maximum can't overflow.
            if (byteLen <= 0 || byteLen > data.size - p) return null
            // The payload is still skipped so the cursor lands on the next record; with encW 1920,
            // a tile at x 1900 and w 64 is dropped while later tiles are kept.
            if (w <= 0 || h <= 0 || x + w > encW || y + h > encH) { p += byteLen; return@repeat }
            tiles.add(TileUpdate.Tile(x, y, w, h, data.copyOfRange(p, p + byteLen)))
            p += byteLen
        }
        // If every tile was skipped, the result is null, the same as for a corrupt frame.
        if (tiles.isEmpty()) return null
        return TileUpdate(encW, encH, nativeW, nativeH, tiles)
    }

    /**
     * Наложить тайлы на [canvas] (ARGB-Bitmap) → новый/обновлённый Bitmap.
     * Результат — mutable ARGB_8888.
     */
    fun apply(canvas: Bitmap?, upd: TileUpdate): Bitmap? {
        if (upd.tiles.isEmpty()) return canvas
        // Reuses the caller's bitmap only at exactly encW×encH and not recycled; otherwise it
        // starts blank and leaves the old bitmap to the caller.
        val target = if (canvas != null &&
            canvas.width == upd.encW && canvas.height == upd.encH &&
            !canvas.isRecycled) canvas
        else Bitmap.createBitmap(upd.encW, upd.encH, Bitmap.Config.ARGB_8888)

        val mutable = if (target.isMutable) target
        else target.copy(Bitmap.Config.ARGB_8888, true) ?: return canvas
        val recyclable = target !== mutable
        // Recycles only an intermediate bitmap replaced by its mutable copy, never the caller's
        // canvas.
        if (recyclable && target !== canvas) target.recycle()

        val drawCanvas = android.graphics.Canvas(mutable)
        for (tile in upd.tiles) {
            // A tile that fails to decode is skipped, and the remaining tiles are still drawn.
            val bmp = android.graphics.BitmapFactory.decodeByteArray(tile.jpeg, 0, tile.jpeg.size)
                ?: continue
            val src = if (bmp.width != tile.w || bmp.height != tile.h) {
                Bitmap.createScaledBitmap(bmp, tile.w, tile.h, false).also { bmp.recycle() }
            } else bmp
            drawCanvas.drawBitmap(src, null,
                android.graphics.Rect(tile.x, tile.y, tile.x + tile.w, tile.y + tile.h), null)
            src.recycle()
        }
        return mutable
    }
}
