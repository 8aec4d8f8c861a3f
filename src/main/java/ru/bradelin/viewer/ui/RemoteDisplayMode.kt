/*
 * Two modes for showing the remote screen: Fit and ActualSize.
 */
package ru.bradelin.viewer.ui

enum class RemoteDisplayMode {
    Fit,
    ActualSize,
}
