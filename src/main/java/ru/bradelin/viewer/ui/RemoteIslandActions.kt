package ru.bradelin.viewer.ui

/**
 * Полное состояние и действия живого remote-остров.
 */
internal data class RemoteIslandActions(
    val displayMode: RemoteDisplayMode,
    val inputMode: RemoteInputMode,
    val keyboardVisible: Boolean,
    val autoKeyboard: Boolean,
    val quality: RemoteQuality,
    val monitors: List<RemoteMonitor>,
    val monitorSwitching: Boolean,
    val pinned: Boolean,
    val status: RemoteStatus,
    val statusText: String,
    val trackpadSensitivity: Int,
    val onTrackpadSensitivity: (Int) -> Unit,
    val onToggleDisplayMode: () -> Unit,
    val onToggleInputMode: () -> Unit,
    val onLeftClick: () -> Unit,
    val onRightClick: () -> Unit,
    val onToggleKeyboard: () -> Unit,
    val onToggleAutoKeyboard: () -> Unit,
    val onCycleQuality: () -> Unit,
    val onCycleMonitor: () -> Unit,
    val onUploadLog: () -> Unit,
    val onDisconnect: () -> Unit,
    val onTogglePin: () -> Unit,
)
