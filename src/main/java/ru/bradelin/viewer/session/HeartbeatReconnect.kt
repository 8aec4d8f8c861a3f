/*
 * Gives the heartbeat path a reconnect entry that hands every argument unchanged to reconnectFull.
 */
package ru.bradelin.viewer.session

internal suspend fun SessionEngine.heartbeatReconnect(
  hostId: String,
  hostPass: String,
  ensure: () -> Pair<String, String>?,
  regen: () -> Unit,
  isAuto: (String) -> Boolean,
  onTok: (access: String, refresh: String) -> Unit,
) {
  reconnectFull(hostId, hostPass, ensure, regen, isAuto, onTok)
}
