/*
 * Closes the session menu by setting the shared open flag to false.
 */
package ru.bradelin.viewer

import androidx.compose.runtime.MutableState

internal class SessionMenuDismissAction(private val open: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        open.value = false
    }
}
