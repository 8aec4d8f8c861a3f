/*
 * VCLP clipboard packet (wire contract §5): "VCLP", version 1, hop, kind (0 text, 1 image), then
 * the UTF-8 text or the PNG/JPEG bytes. A packet made on a device has hop 0 and its relayed copy
 * hop 1; a copy that was already relayed is not relayed again.
 */
package ru.bradelin.viewer.session

class ClipboardPacket(val image: Boolean, val data: ByteArray, private val hop: Int) {
    /** The packet to relay to the other side, or null when it has already been relayed once. */
    fun nextHop(): ByteArray? = if (hop >= 1) null else build(hop + 1, image, data)

    companion object {
        /** Null for anything but a VCLP of version 1 with a known kind and some content. */
        fun parse(bytes: ByteArray): ClipboardPacket? {
            if (bytes.size <= 7 || String(bytes, 0, 4, Charsets.ISO_8859_1) != "VCLP" || bytes[4].toInt() != 1) return null
            val kind = bytes[6].toInt()
            if (kind != 0 && kind != 1) return null
            return ClipboardPacket(kind == 1, bytes.copyOfRange(7, bytes.size), bytes[5].toInt() and 0xFF)
        }

        /** Wire bytes for a local text; an empty text is never sent. */
        fun text(text: String): ByteArray? = if (text.isEmpty()) null else build(0, false, text.toByteArray(Charsets.UTF_8))

        /** Wire bytes for a local PNG or JPEG image; other formats are refused. */
        fun image(bytes: ByteArray): ByteArray? {
            val png = bytes.size > 8 && bytes[0] == 0x89.toByte() && bytes[1] == 'P'.code.toByte()
            val jpeg = bytes.size > 3 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte()
            return if (png || jpeg) build(0, true, bytes) else null
        }

        private fun build(hop: Int, image: Boolean, data: ByteArray): ByteArray =
            byteArrayOf('V'.code.toByte(), 'C'.code.toByte(), 'L'.code.toByte(), 'P'.code.toByte(), 1, hop.toByte(), if (image) 1 else 0) + data
    }
}
