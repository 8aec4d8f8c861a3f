/*
 * Closes the session menu first, then asks the activity to open a new session window.
 */
package ru.bradelin.viewer

import androidx.compose.runtime.MutableState

internal class SessionNewWindowAction(
    private val activity: MainActivity,
    private val open: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        open.value = false
        activity.newSessionWindow()
    }
}
