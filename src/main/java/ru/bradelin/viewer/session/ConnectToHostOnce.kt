/*
 * Makes a single connect request with the given host id, password and eph, attaching the viewer's
 * public id, app version and client kind; nothing here retries.
 */
package ru.bradelin.viewer.session

import ru.bradelin.viewer.auth.ConnectResponse

internal suspend fun connectToHostOnce(
    engine: SessionEngine,
    hostId: String,
    hostPassword: String,
    eph: String,
): Result<ConnectResponse> =
        engine.auth.connectToHost(
            hostId,
            hostPassword,
            eph,
            engine.viewerPublicId,
            "BradeLin Android",
            engine.viewerAppVersion,
            engine.viewerClientKind,
        )
