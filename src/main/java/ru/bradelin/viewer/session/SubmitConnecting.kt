/*
 * Emits Connecting with the password prompt, pending-accept flag and prompt error cleared.
 */
package ru.bradelin.viewer.session

internal suspend fun SessionEngine.submitConnecting() {
  emit(
    SessionStatus.Connecting,
    "Connecting…",
    askHostPassword = false,
    hostAcceptedPending = false,
    connectPromptError = "",
  )
}
