/*
 * Waits for the connect deadline, then cancels and reports CONNECTION_TIMEOUT, unless a session id
 * exists or the state already shows streaming, waiting for video or relaying.
 */
package ru.bradelin.viewer.session

import kotlinx.coroutines.delay

internal suspend fun armConnectDeadline(engine: SessionEngine) {
    delay(engine.connectDeadlineMs)
    if (engine.sessionId.isNotEmpty()) return
    if (engine.state.status == SessionStatus.Streaming ||
        engine.state.status == SessionStatus.WaitingVideo ||
        engine.state.status == SessionStatus.Relaying
    ) return
    engine.log("session", "connect deadline 120s \u2014 cancel")
    engine.cancelConnect()
    engine.emit(
        status = SessionStatus.Error,
        message = "CONNECTION_TIMEOUT",
    )
}
