/*
 * Sets showLegal to false, the counterpart of ShowLegalAction.
 */
package ru.bradelin.viewer

import androidx.compose.runtime.MutableState

internal class HideLegalAction(private val showLegal: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showLegal.value = false
    }
}
