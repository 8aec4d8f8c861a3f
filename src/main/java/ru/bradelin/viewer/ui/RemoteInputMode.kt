/*
 * Selects the remote input mode, Direct or Trackpad.
 */
package ru.bradelin.viewer.ui

enum class RemoteInputMode {
    Direct,
    Trackpad,
}
