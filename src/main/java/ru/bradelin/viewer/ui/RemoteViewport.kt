/*
 * Holds where the remote frame sits in the view and converts points both ways between view space
 * and remote pixel space. Both conversions return null until the drawn and native sizes are
 * positive.
 */
package ru.bradelin.viewer.ui

import androidx.compose.ui.geometry.Offset

/**
 * The placement of the remote frame inside the view:
 * top-left + drawn size, plus the remote's true pixel dims and the current zoom
 * factor.
 */
data class RemoteViewport(
    val left: Float,
    val top: Float,
    val drawW: Float,
    val drawH: Float,
    val nativeW: Int,
    val nativeH: Int,
    val zoom: Float,
) {
    /** Whether a raw touch point lies inside the drawn frame —
     *  i.e. "touched the screen" rather than empty letterbox area. */
    fun contains(touch: Offset): Boolean =
        touch.x in left..(left + drawW) && touch.y in top..(top + drawH)

    /** VIEW-space point (raw touch coords) → REMOTE pixel coords. Maps the drawn
     *  frame to the remote's full pixel range; clamps. Null if not yet known or the
     *  point is outside the frame. */
    fun mapTouchToRemote(touch: Offset): Pair<Short, Short>? {
        // A non-positive size means layout or the remote resolution is not yet known. This check
        // also keeps the divisions below from dividing by zero.
        if (drawW <= 0f || drawH <= 0f || nativeW <= 0 || nativeH <= 0) return null
        if (!contains(touch)) return null
        // Normalises to a 0..1 fraction of the drawn frame. The clamp absorbs float error at the
        // edges.
        val nx = ((touch.x - left) / drawW).coerceIn(0f, 1f)
        val ny = ((touch.y - top) / drawH).coerceIn(0f, 1f)
        // A touch on the far edge scales to exactly the native size, so the result is clamped to
        // the last pixel. For example, with nativeW 1920 and nx 1.0, 1920 becomes 1919.
        return (nx * nativeW).toInt().coerceIn(0, nativeW - 1).toShort() to
            (ny * nativeH).toInt().coerceIn(0, nativeH - 1).toShort()
    }

    /** REMOTE pixel coords → VIEW-space point.
     *  Returns null until the drawn frame size is known. */
    fun mapRemoteToView(rx: Int, ry: Int): Offset? {
        if (drawW <= 0f || drawH <= 0f || nativeW <= 0 || nativeH <= 0) return null
        // Remote coordinates outside the native range are pinned to the frame edge. For example,
        // rx 960 of 1920 with left 0 and drawW 1000 gives x 500.
        val nx = (rx.toFloat() / nativeW).coerceIn(0f, 1f)
        val ny = (ry.toFloat() / nativeH).coerceIn(0f, 1f)
        return Offset(left + nx * drawW, top + ny * drawH)
    }

    /** View-space center of the remote frame. */
    fun centerTouch(): Offset = Offset(left + drawW / 2f, top + drawH / 2f)
}
