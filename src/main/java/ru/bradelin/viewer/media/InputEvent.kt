/*
 * Packs one remote input event into a fixed 10-byte little-endian record: type code, buttons, x,
 * y, key code and scan code.
 */
package ru.bradelin.viewer.media

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Wire-формат input-события: фиксированные 10 байт, little-endian.
 */
data class InputEvent(
    val type: InputEventType,
    val buttons: Int,
    val x: Short,
    val y: Short,
    /** Код клавиши; в пакете занимает 16 бит. */
    val keyVk: Int = 0,
    /** Scan code клавиши; в пакете занимает 16 бит. */
    val scan: Int = 0
) {
    /**
     * The layout is 1+1+2+2+2+2 bytes. buttons keeps only its low 8 bits, and keyVk and scan keep
     * their low 16. For example, x = 300 is written as 0x2C, 0x01.
     */
    fun toBytes(): ByteArray {
        val buf = ByteBuffer.allocate(10).order(ByteOrder.LITTLE_ENDIAN)
        buf.put(type.code.toByte())
        buf.put(buttons.toByte())
        buf.putShort(x)
        buf.putShort(y)
        buf.putShort(keyVk.toShort())
        buf.putShort(scan.toShort())
        return buf.array()
    }
}
