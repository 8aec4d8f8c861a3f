/*
 * Boolean callback reporting whether BradeLinAccessibilityService says it is running.
 */
package ru.bradelin.viewer

import ru.bradelin.viewer.host.BradeLinAccessibilityService

internal object HostActionRunning : () -> Boolean {
    override fun invoke(): Boolean {
        return BradeLinAccessibilityService.isRunning()
    }
}
