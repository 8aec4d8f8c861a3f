/*
 * Sets showLegal to true, recomposing whatever reads that shared state.
 */
package ru.bradelin.viewer

import androidx.compose.runtime.MutableState

internal class ShowLegalAction(private val showLegal: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showLegal.value = true
    }
}
