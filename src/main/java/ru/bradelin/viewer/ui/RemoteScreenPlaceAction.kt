/*
 * A placement lambda that puts the measured placeable at the viewport's left and top offsets,
 * rounded to whole pixels.
 */
package ru.bradelin.viewer.ui

import androidx.compose.ui.layout.Placeable
import kotlin.math.roundToInt

internal class RemoteScreenPlaceAction(
    private val placeable: Placeable,
    private val vp: RemoteViewport,
) : (Placeable.PlacementScope) -> Unit
    {
    override fun invoke(scope: Placeable.PlacementScope) {
        // roundToInt rounds to the nearest integer, so a left of 10.5 becomes 11 and a top of -3.4
        // becomes -3.
        with(scope) { placeable.place(vp.left.roundToInt(), vp.top.roundToInt()) }
    }
}
