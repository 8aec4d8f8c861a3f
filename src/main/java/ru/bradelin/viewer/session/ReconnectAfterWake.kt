/*
 * Passes the host id, password and all callbacks unchanged and in order to engine.reconnectFull,
 * adding no logic of its own.
 */
package ru.bradelin.viewer.session

internal suspend fun reconnectAfterWake(
    engine: SessionEngine,
    hostId: String,
    hostPass: String,
    ensure: () -> Pair<String, String>,
    regen: () -> Unit,
    isAuto: (String) -> Boolean,
    onTok: (String, String) -> Unit,
) {
    engine.reconnectFull(
        hostId,
        hostPass,
        ensure,
        regen,
        isAuto,
        onTok,
    )
}
