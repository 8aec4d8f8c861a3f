/*
 * Bundles the callbacks a host screen invokes for sharing, projection, settings, navigation and
 * log upload, plus two permission-state queries and the online query. onBack is set by the app
 * root, which knows where back leads.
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
    val onBack: () -> Unit = {},
    val onUploadLog: () -> Unit,
    val isOnline: () -> Boolean,
)
