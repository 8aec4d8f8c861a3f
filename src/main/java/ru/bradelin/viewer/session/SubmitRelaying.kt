/*
 * Marks the session Relaying and clears the prompt flags before starting media from the deferred
 * connect response.
 */
package ru.bradelin.viewer.session

import ru.bradelin.viewer.auth.ConnectResponse

internal suspend fun SessionEngine.submitRelaying(deferred: ConnectResponse) {
  emit(
    SessionStatus.Relaying,
    "Connecting…",
    askHostPassword = false,
    hostAcceptedPending = false,
    connectPromptError = "",
  )
  beginMedia(deferred)
}
