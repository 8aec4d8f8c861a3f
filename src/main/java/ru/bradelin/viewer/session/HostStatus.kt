/*
 * Lists the phases of the phone's host role that HostUiState.status reports to the host console.
 */
package ru.bradelin.viewer.session

enum class HostStatus { Idle, Registering, Online, Incoming, Relaying, Streaming, Stopped, Error }
