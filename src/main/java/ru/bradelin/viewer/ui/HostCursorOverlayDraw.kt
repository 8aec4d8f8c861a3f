/*
 * Draws an arrow-shaped pointer that fills the canvas: a closed polygon whose vertices are fixed
 * offsets or fractions of the canvas size, filled black and then outlined in white.
 */
package ru.bradelin.viewer.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

internal object HostCursorOverlayDraw : (DrawScope) -> Unit {
    override fun invoke(canvas: DrawScope) {
        // The points run from the top-left tip down the left edge, out to the tail and back to the
        // right; for example, a 20x30 canvas gives tail corners at (12, 29) and (14.4, 27).
        val path = Path().apply {
            moveTo(1f, 1f); lineTo(1f, canvas.size.height - 2f)
            lineTo(canvas.size.width * 0.35f, canvas.size.height * 0.65f)
            lineTo(canvas.size.width * 0.60f, canvas.size.height - 1f)
            lineTo(canvas.size.width * 0.72f, canvas.size.height * 0.90f)
            lineTo(canvas.size.width * 0.45f, canvas.size.height * 0.55f)
            lineTo(canvas.size.width - 2f, canvas.size.height * 0.55f); close()
        }
        canvas.drawPath(path, Color.Black)
        // Drawn second so the white 1.5-pixel stroke lies on top of the black fill and outlines
        // it.
        canvas.drawPath(path, Color.White, style = Stroke(width = 1.5f))
    }
}
