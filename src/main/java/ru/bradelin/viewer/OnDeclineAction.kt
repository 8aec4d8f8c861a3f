/*
 * Finishes the activity when invoked, closing this screen.
 */
package ru.bradelin.viewer

internal class OnDeclineAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.finish()
    }
}
