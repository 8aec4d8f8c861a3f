/*
 * Holds where the remote frame sits in the view and converts points both ways between view space
 * and remote pixel space. Both conversions return null until the drawn and native sizes are
 * positive.
 */
package ru.bradelin.viewer.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize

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

/*
 * Computes where a remote-desktop frame is drawn inside a view. Zoom limits come from the
 * fit-to-view scale. The origin, which is the top-left corner of the drawn picture, is clamped so
 * the picture is centred when smaller than the view and leaves no empty strip at an edge when
 * larger. computeViewport scales the frame, clamps the origin through clampContentOrigin and packs
 * the result into RemoteViewport. panAfterZoom and panOriginToKeepRemotePointAbove derive a new
 * origin and pass it through the same clamp. A bottom inset lets the content slide up so its lower
 * part stays reachable above a covered area.
 */
/**
 * Native size wins only when both native dimensions are positive, so native 0 x 1080 falls back to
 * the bitmap size.
 */
fun pictureSize(bitmapW: Int, bitmapH: Int, nativeW: Int, nativeH: Int): IntSize =
    if (nativeW > 0 && nativeH > 0) IntSize(nativeW, nativeH)
    else IntSize(bitmapW, bitmapH)

/**
 * Gives the largest scale at which the whole frame fits: view 1000x500 and frame 1920x1080 give
 * min(0.52, 0.46) = 0.46. Any non-positive size yields 1 instead of a division by zero.
 */
fun fitZoom(viewSize: IntSize, frameW: Int, frameH: Int): Float =
    if (viewSize.width <= 0 || viewSize.height <= 0 || frameW <= 0 || frameH <= 0)
        1f else minOf(viewSize.width / frameW.toFloat(), viewSize.height / frameH.toFloat())

/** Масштаб 1:1. */
fun actualZoom(): Float = 1f

/**
 * Allows zooming out to 85% of the fit scale, so the frame can shrink below the view.
 */
fun minZoom(viewSize: IntSize, frameW: Int, frameH: Int): Float =
    fitZoom(viewSize, frameW, frameH) * 0.85f

fun maxZoom(viewSize: IntSize, frameW: Int, frameH: Int): Float {
    // The upper limit is the larger of 3x native and 4x fit: a fit of 0.46 gives 3, and a fit of 2
    // gives 8.
    val fit = fitZoom(viewSize, frameW, frameH)
    return maxOf(actualZoom() * 3f, fit * 4f)
}

fun clampContentOrigin(
    origin: Offset,
    viewSize: IntSize,
    drawW: Float,
    drawH: Float,
    bottomInset: Float = 0f,
): Offset {
    val vw = viewSize.width.toFloat()
    val vh = viewSize.height.toFloat()
    val inset = bottomInset.coerceAtLeast(0f)
    val effectiveH = (vh - inset).coerceAtLeast(1f)
    // Horizontally the picture is centred when it is narrower than the view; otherwise x stays in
    // [vw - drawW, 0], so no gap shows at either side.
    val x = if (drawW <= vw) (vw - drawW) / 2f else origin.x.coerceIn(vw - drawW, 0f)
    var y = if (drawH <= vh) (vh - drawH) / 2f else 0f
    // The inset widens the range upward by the hidden height. With view 800, inset 300 and drawH
    // 600, the centred y is 100 and the range is [-100, 100], so the picture's bottom can rise to
    // the visible edge at 500.
    if (inset > 0.5f) {
        val minY = minOf(effectiveH - drawH, y)
        val maxY = y
        y = origin.y.coerceIn(minY, maxY)
    } else if (drawH > vh) {
        y = origin.y.coerceIn(vh - drawH, 0f)
    }
    return Offset(x, y)
}

private const val KEYBOARD_POINTER_MARGIN_PX = 56f

fun panOriginToKeepRemotePointAbove(
    origin: Offset,
    viewSize: IntSize,
    drawW: Float,
    drawH: Float,
    nativeW: Int,
    nativeH: Int,
    remoteY: Int,
    visibleBottom: Float,
    marginPx: Float = KEYBOARD_POINTER_MARGIN_PX,
): Offset {
    // Without usable sizes, this falls back to a plain clamp with no inset.
    if (viewSize.width <= 0 || drawH <= 0f || nativeH <= 0) {
        return clampContentOrigin(origin, viewSize, drawW, drawH)
    }
    val vw = viewSize.width.toFloat()
    val vh = viewSize.height.toFloat()
    val visible = visibleBottom.coerceIn(0f, vh)
    // y may range between the centred (or zero) position and the position that puts the picture's
    // bottom on the visible edge.
    val minY = minOf(visible - drawH, if (drawH <= vh) (vh - drawH) / 2f else 0f)
    val maxY = maxOf(visible - drawH, if (drawH <= vh) (vh - drawH) / 2f else 0f)
    // fy is the pointer's fraction of the remote height, so its view y is origin.y + fy * drawH.
    val fy = remoteY.toFloat() / nativeH.toFloat()
    var y = origin.y
    val pointerInViewY = y + fy.coerceIn(0f, 1f) * drawH
    // The content shifts so the pointer sits at least marginPx above the visible bottom and below
    // the top. With visible 500, margin 56 and the pointer at 480, the bound is 444 and y drops by
    // 36. The bound never falls below half the margin.
    val upperBound = (visible - marginPx).coerceAtLeast(marginPx * 0.5f)
    if (pointerInViewY > upperBound) y -= pointerInViewY - upperBound
    else if (pointerInViewY < marginPx) y += marginPx - pointerInViewY
    y = y.coerceIn(minY, maxY)
    val x = if (drawW <= vw) (vw - drawW) / 2f else origin.x.coerceIn(vw - drawW, 0f)
    // The inset is recomputed from visibleBottom so the final clamp allows the same upward shift.
    val inset = (vh - visible).coerceAtLeast(0f)
    return clampContentOrigin(Offset(x, y), viewSize, drawW, drawH, inset)
}

fun centeredOrigin(viewSize: IntSize, drawW: Float, drawH: Float): Offset =
    Offset((viewSize.width - drawW) / 2f, (viewSize.height - drawH) / 2f)

fun computeViewport(
    viewSize: IntSize,
    frameW: Int,
    frameH: Int,
    nativeW: Int,
    nativeH: Int,
    zoom: Float,
    contentOrigin: Offset,
    bottomInset: Float = 0f,
): RemoteViewport? {
    if (viewSize.width <= 0 || viewSize.height <= 0 || frameW <= 0 || frameH <= 0) return null
    // Flooring zoom and the native sizes keeps every RemoteViewport dimension positive.
    val z = zoom.coerceAtLeast(0.01f)
    val nW = nativeW.coerceAtLeast(1)
    val nH = nativeH.coerceAtLeast(1)
    val drawW = frameW * z
    val drawH = frameH * z
    val clamped = clampContentOrigin(contentOrigin, viewSize, drawW, drawH, bottomInset)
    return RemoteViewport(clamped.x, clamped.y, drawW, drawH, nW, nH, z)
}

fun clampPan(pan: Offset, viewSize: IntSize, drawW: Float, drawH: Float): Offset =
    clampContentOrigin(pan, viewSize, drawW, drawH)

fun panAfterZoom(
    viewSize: IntSize,
    frameW: Int,
    frameH: Int,
    oldZoom: Float,
    newZoom: Float,
    oldOrigin: Offset,
    focus: Offset,
): Offset {
    // Native size 1x1 is passed because only the drawn rectangle is needed here.
    val vp = computeViewport(viewSize, frameW, frameH, 1, 1, oldZoom, oldOrigin) ?: return oldOrigin
    if (vp.drawW <= 0f || vp.drawH <= 0f) return oldOrigin
    // The point under focus keeps its fractional position. With focus x 300, left 100 and drawW
    // 400, fx is 0.5; a new drawW of 800 gives newLeft = -100.
    val fx = ((focus.x - vp.left) / vp.drawW).coerceIn(0f, 1f)
    val fy = ((focus.y - vp.top) / vp.drawH).coerceIn(0f, 1f)
    val newDrawW = frameW * newZoom
    val newDrawH = frameH * newZoom
    val newLeft = focus.x - fx * newDrawW
    val newTop = focus.y - fy * newDrawH
    return clampContentOrigin(Offset(newLeft, newTop), viewSize, newDrawW, newDrawH)
}

/** Код формы текстового курсора (I-beam). */
const val CURSOR_SHAPE_IBEAM = 1
