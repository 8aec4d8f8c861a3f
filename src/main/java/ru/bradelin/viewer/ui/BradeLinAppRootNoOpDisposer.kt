/*
 * A DisposableEffect result whose dispose does nothing, for effects that need no cleanup.
 */
package ru.bradelin.viewer.ui

import androidx.compose.runtime.DisposableEffectResult

class BradeLinAppRootNoOpDisposer : DisposableEffectResult
    {
    override fun dispose() {}
}
