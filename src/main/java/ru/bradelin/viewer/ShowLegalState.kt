/*
 * Creates a new Compose Boolean state starting at false on every call, for use as the showLegal
 * flag.
 */
package ru.bradelin.viewer

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object ShowLegalState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> {
        return mutableStateOf(false)
    }
}
