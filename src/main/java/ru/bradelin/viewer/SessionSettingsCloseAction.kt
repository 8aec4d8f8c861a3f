/*
 * Sets the shared settingsOpen state to false, the counterpart of the open action.
 */
package ru.bradelin.viewer

import androidx.compose.runtime.MutableState

internal class SessionSettingsCloseAction(private val settingsOpen: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        settingsOpen.value = false
    }
}
