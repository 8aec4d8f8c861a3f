/*
 * Delays briefly (400 ms if forceDial is set, else 100 ms), recovers the session, then always
 * clears wakeRecovering.
 */
package ru.bradelin.viewer.session

import kotlinx.coroutines.delay

internal suspend fun recoverOnAppResume(engine: SessionEngine, forceDial: Boolean) {
    try {
        delay(if (forceDial) 400L else 100L)
        engine.recoverSessionAfterWake()
    } finally {
        engine.wakeRecovering.set(false)
    }
}
