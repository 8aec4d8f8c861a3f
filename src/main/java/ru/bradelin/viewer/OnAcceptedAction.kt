/*
 * Initializes the activity's session before setting accepted to true, so code reacting to the flag
 * finds the session set up.
 */
package ru.bradelin.viewer

import androidx.compose.runtime.MutableState

internal class OnAcceptedAction(
    private val activity: MainActivity,
    private val accepted: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        activity.initializeSession()
        accepted.value = true
    }
}
