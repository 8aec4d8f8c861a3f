/*
 * Sets the shared settingsOpen state to true, so composables reading it recompose.
 */
package ru.bradelin.viewer

import androidx.compose.runtime.MutableState

internal class SessionSettingsOpenAction(private val settingsOpen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        settingsOpen.value = true
    }
}
