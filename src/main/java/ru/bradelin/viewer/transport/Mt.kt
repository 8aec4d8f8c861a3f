/*
 * Holds the shared sizes, limits and direction codes for the media transport. The send and receive
 * directions mirror each other, so a viewer's sending direction equals a host's receiving one and
 * both ends build the same nonce for a given counter.
 */
package ru.bradelin.viewer.transport

/**
 * Константы медиа-транспорта и направления шифрования.
 */
object Mt {
    const val AEAD_TAG_SIZE = 16

    const val VERSION = 0x02
    const val DIR_HOST_TO_VIEWER = 0x01
    const val DIR_VIEWER_TO_HOST = 0x02

    // заголовок data-пакета
    const val DATA_HEADER_SIZE = 18
    // наибольший размер пакета
    const val MAX_BODY = 65536
    // наибольший открытый текст одного чанка
    const val MAX_CHUNK_PLAIN = 16384

    // окно приёма счётчика
    const val CTR_WINDOW = 4096L

    /**
     * A viewer receives host-to-viewer traffic, and a host receives viewer-to-host traffic.
     */
    fun recvDir(viewerSide: Boolean): Int = if (viewerSide) DIR_HOST_TO_VIEWER else DIR_VIEWER_TO_HOST
    fun sendDir(viewerSide: Boolean): Int = if (viewerSide) DIR_VIEWER_TO_HOST else DIR_HOST_TO_VIEWER
}
