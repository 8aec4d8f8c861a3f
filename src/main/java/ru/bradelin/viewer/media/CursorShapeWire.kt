package ru.bradelin.viewer.media

/** Форма курсора, отправленная хостом: id + hotspot + PNG-спрайт. */
data class CursorShapeWire(val id: Int, val hotX: Int, val hotY: Int, val png: ByteArray)
