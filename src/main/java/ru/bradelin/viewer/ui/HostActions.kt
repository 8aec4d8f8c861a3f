/*
 * Bundles the callbacks a host screen invokes for sharing, projection, settings, navigation and
 * log upload, plus two permission-state queries.
 */
package ru.bradelin.viewer.ui

data class HostActions(
    val onStart: () -> Unit,
    val onStop: () -> Unit,
    val onRequestProjection: () -> Unit,
    val onOpenAccessibilitySettings: () -> Unit,
    val onOpenOverlaySettings: () -> Unit,
    val accessibilityEnabled: () -> Boolean,
    val overlayEnabled: () -> Boolean,
    val onBack: () -> Unit,
    val onUploadLog: () -> Unit,
)
