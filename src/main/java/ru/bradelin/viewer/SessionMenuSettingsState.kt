/*
 * Factory that returns a new Compose Boolean state, starting at false, on every call.
 */
package ru.bradelin.viewer

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object SessionMenuSettingsState : () -> MutableState<Boolean> {
    override fun invoke(): MutableState<Boolean> {
        return mutableStateOf(false)
    }
}
