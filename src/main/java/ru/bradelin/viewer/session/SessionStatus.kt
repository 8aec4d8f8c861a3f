/*
 * Lists the session phases that SessionUiState.status reports to the screen.
 */
package ru.bradelin.viewer.session

enum class SessionStatus {
  Idle, LoggingIn, Connecting, WaitingHost, Relaying, WaitingVideo, Streaming, LinkCapped, Error, Ended,
}
