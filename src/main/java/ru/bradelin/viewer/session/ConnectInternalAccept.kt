/*
 * Runs an empty-password connect to the host while the password dialog is open, then reconciles
 * the outcome with engine state. The caller's generation number is checked against
 * engine.parallelConnectGen so that stale attempts are discarded. A success is stored in
 * deferredConnect and published as a pending host acceptance. Terminal failures cancel the connect
 * deadline and publish an error, while other failures are only logged.
 */
package ru.bradelin.viewer.session

import ru.bradelin.viewer.auth.ApiException

internal suspend fun connectInternalAccept(
    engine: SessionEngine,
    normalized: String,
    eph: String,
    gen: Int,
) {
    val result = engine.auth.connectToHost(
        normalized,
        "",
        eph,
        engine.viewerPublicId,
        "BradeLin Android",
        engine.viewerAppVersion,
        engine.viewerClientKind,
    )
    // A newer connect attempt superseded this one: close any session it opened.
    if (gen != engine.parallelConnectGen) {
        result.getOrNull()?.sessionId?.let { sid ->
            engine.auth.endSession(sid)
        }
        return
    }
    result.fold(
        onSuccess = { ok ->
            engine.deferredConnect = ok
            engine.log("session", "host accepted while password dialog open")
            engine.emit(
                status = SessionStatus.WaitingHost,
                message = "Host accepted",
                hostAcceptedPending = true,
                askHostPassword = true,
                connectPromptError = "",
            )
        },
        onFailure = { e ->
            val code = (e as? ApiException)?.code.orEmpty()
            if (code == "CONNECTION_TIMEOUT" || code == "CONNECTION_CANCELLED" || code == "CONNECTION_REJECTED") {
                // Timeout, cancellation or rejection ends the attempt, so the deadline timer is
                // stopped before the code is reported as the error.
                engine.connectDeadlineJob?.cancel()
                engine.emit(
                    status = SessionStatus.Error,
                    message = code,
                    hostAcceptedPending = false,
                    askHostPassword = false,
                )
            } else if (gen == engine.parallelConnectGen && !engine.state.hostAcceptedPending) {
                engine.log("auth", "parallel connect fail: $code")
            }
        },
    )
}
