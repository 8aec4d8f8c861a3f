/*
 * Closes the menu and brings the app task whose task id equals the given id to the front.
 */
package ru.bradelin.viewer

import android.app.ActivityManager
import androidx.compose.runtime.MutableState

internal class SessionItemBringToFrontAction(
    private val activity: MainActivity,
    private val open: MutableState<Boolean>,
    private val id: Int
) : () -> Unit {
    override fun invoke() {
        open.value = false
        val am = activity.getSystemService(ActivityManager::class.java)
        // When no app task matches, task is null and nothing is moved.
        val task = am.appTasks.firstOrNull { it.taskInfo.id == id }
        task?.moveToFront()
    }
}
