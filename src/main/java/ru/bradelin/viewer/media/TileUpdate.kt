/*
 * Holds one parsed VTIL frame: its sizes and the image bytes of each tile rectangle.
 */
package ru.bradelin.viewer.media

/** Один разобранный VTIL-кадр (обновлённые тайлы). */
data class TileUpdate(
    val encW: Int, val encH: Int,
    val nativeW: Int, val nativeH: Int,
    val tiles: List<Tile>,
) {
    data class Tile(val x: Int, val y: Int, val w: Int, val h: Int, val jpeg: ByteArray)
}
