/*
 * Draws a collapsible toolbar "island" for a remote-desktop screen, plus a help dialog and a
 * settings dialog that open from it. Every button forwards to a callback in RemoteIslandActions,
 * and the current state (pinned, display mode, quality, monitors, status, input mode) is read from
 * that object on each recomposition. The only state kept here is local UI state: whether the bar
 * is expanded and whether each dialog is open. An unpinned bar collapses on its own after 2.5
 * seconds, and a small peek handle brings it back. The private helpers below draw the individual
 * controls on a Canvas or from Material icons.
 */
package ru.bradelin.viewer.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ExitToApp
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material.icons.outlined.AspectRatio
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.CloudUpload
import androidx.compose.material.icons.outlined.FitScreen
import androidx.compose.material.icons.outlined.HourglassBottom
import androidx.compose.material.icons.outlined.Keyboard
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Sync
import androidx.compose.material.icons.outlined.WifiOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import ru.bradelin.viewer.R
import kotlinx.coroutines.delay

/**
 * These getters read MaterialTheme during composition, so every control follows the current theme.
 * They can only be called from composable code.
 */
private val islandBackground @Composable get() = MaterialTheme.colorScheme.surface
private val islandForeground @Composable get() = MaterialTheme.colorScheme.onSurface
private val islandAccent @Composable get() = MaterialTheme.colorScheme.primary

@Composable
internal fun RemoteToolbarIsland(actions: RemoteIslandActions, modifier: Modifier = Modifier) {
    // remember seeds this from pinned only once. Later changes to pinned are picked up by the
    // LaunchedEffect below, not by this initializer.
    var expanded by remember { mutableStateOf(actions.pinned) }
    var showHelp by remember { mutableStateOf(false) }
    var showSettings by remember { mutableStateOf(false) }
    // Forcing expanded to true on pin means that when the user unpins, expanded is already true.
    // That change to the key restarts the auto-collapse effect, so the bar hides 2.5 s after
    // unpinning instead of vanishing at once.
    LaunchedEffect(actions.pinned) { if (actions.pinned) expanded = true }
    // This is the auto-collapse timer. It is keyed on both expanded and pinned, so a change to
    // either cancels the pending delay and starts a new one. Handlers that set expanded = true
    // while it is already true leave the key unchanged, so a countdown already running goes on.
    LaunchedEffect(expanded, actions.pinned) {
        if (expanded && !actions.pinned) {
            delay(2500)
            expanded = false
        }
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The peek handle exists only when unpinned, since a pinned bar never hides. Tapping it
        // flips expanded. indication = null turns off the ripple on this thin strip.
        if (!actions.pinned) {
            val peekInteraction = remember { MutableInteractionSource() }
            Box(
                modifier = Modifier
                    .padding(top = 2.dp)
                    .width(56.dp)
                    .height(10.dp)
                    .clip(RoundedCornerShape(5.dp))
                    .background(islandBackground)
                    .clickable(
                        interactionSource = peekInteraction,
                        indication = null,
                        onClick = { expanded = !expanded },
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    modifier = Modifier
                        .width(18.dp)
                        .height(2.dp)
                        .clip(RoundedCornerShape(1.dp))
                        .background(islandAccent.copy(alpha = 0.85f)),
                )
            }
        }

        // A pinned bar stays visible even if expanded is false. Fade-in and fade-out run only when
        // this combined flag changes.
        AnimatedVisibility(
            visible = expanded || actions.pinned,
            enter = fadeIn(), exit = fadeOut(),
        ) {
            // The top padding applies only when pinned, because then no peek handle sits above the
            // row.
            Row(
                modifier = Modifier
                    .padding(top = if (actions.pinned) 4.dp else 0.dp)
                    .height(34.dp)
                    .clip(RoundedCornerShape(17.dp))
                    .background(islandBackground)
                    .padding(horizontal = 8.dp, vertical = 3.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // The icon and its description both follow displayMode. selected = true means this
                // button always uses the accent tint. Tapping it also sets expanded, which keeps a
                // collapsed bar open after the tap.
                IslandIconBtn(
                    if (actions.displayMode == RemoteDisplayMode.Fit) Icons.Outlined.FitScreen else Icons.Outlined.AspectRatio,
                    if (actions.displayMode == RemoteDisplayMode.Fit) stringResource(R.string.remote_mode_fit) else stringResource(R.string.remote_mode_1_1),
                    selected = true,
                    onClick = { actions.onToggleDisplayMode(); expanded = true },
                )
                // The mouse-button labels pass their callbacks straight through and leave expanded
                // unchanged.
                IslandTextBtn(stringResource(R.string.remote_btn_lmb), onClick = actions.onLeftClick)
                IslandTextBtn(stringResource(R.string.remote_btn_rmb), onClick = actions.onRightClick)
                IslandIconBtn(
                    Icons.Outlined.Keyboard, stringResource(R.string.remote_show_kb),
                    selected = actions.keyboardVisible, onClick = actions.onToggleKeyboard,
                )
                IslandIconBtn(
                    Icons.Outlined.Settings, stringResource(R.string.remote_settings),
                    onClick = { showSettings = true; expanded = true },
                )
                IslandQualityBars(actions.quality, onClick = { actions.onCycleQuality(); expanded = true })
                // The monitor badge appears only with two or more monitors. indexOfFirst returns
                // -1 when no monitor is active; coercing that to 0 makes the badge show 1. For
                // example, [inactive, active, inactive] gives index 1, so the badge shows "2".
                if (actions.monitors.size >= 2) {
                    IslandMonitorBadge(
                        activeOneBased = (actions.monitors.indexOfFirst { it.active }
                            .coerceAtLeast(0)) + 1,
                        switching = actions.monitorSwitching,
                        onClick = { actions.onCycleMonitor(); expanded = true },
                    )
                }
                IslandIconBtn(
                    Icons.Outlined.CloudUpload, stringResource(R.string.remote_log),
                    onClick = actions.onUploadLog,
                )
                // The status text becomes the icon's content description, not visible text.
                IslandStatusIcon(actions.status, actions.statusText)
                IslandIconBtn(
                    Icons.Outlined.PushPin, stringResource(R.string.remote_pin_toolbar),
                    selected = actions.pinned, onClick = actions.onTogglePin,
                )
                IslandIconBtn(
                    Icons.AutoMirrored.Outlined.HelpOutline, stringResource(R.string.remote_help),
                    onClick = { showHelp = true; expanded = true },
                )
                IslandIconBtn(Icons.AutoMirrored.Outlined.ExitToApp, stringResource(R.string.remote_end),
                    onClick = actions.onDisconnect)
            }
        }
    }

    // The dialogs are declared outside the Column because Dialog opens its own window, so their
    // position here has no effect on the toolbar's layout. Dismissing a dialog clears its flag.
    if (showHelp) RemoteHelpDialog(onDismiss = { showHelp = false })
    // Settings values come from actions on every recomposition, so the dialog shows new values
    // only after the caller updates actions in response to a callback.
    if (showSettings) RemoteSettingsDialog(
        mode = actions.inputMode,
        onToggleInputMode = actions.onToggleInputMode,
        sensitivity = actions.trackpadSensitivity,
        onSensitivity = actions.onTrackpadSensitivity,
        autoKeyboard = actions.autoKeyboard,
        onToggleAutoKeyboard = actions.onToggleAutoKeyboard,
        onDismiss = { showSettings = false },
    )
}

/**
 * Shows three fixed help sections from string resources inside a scrollable area, with a text
 * "close" control that calls onDismiss. Tapping outside the dialog calls it too.
 */
@Composable
private fun RemoteHelpDialog(onDismiss: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .widthIn(max = 420.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(islandBackground)
                .padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                stringResource(R.string.remote_help_title),
                color = islandAccent,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
            // helpAreaHeight fixes this area at 420 dp, and verticalScroll lets the sections
            // scroll inside it when their text is taller than that.
            Column(
                modifier = Modifier
                    .padding(top = 12.dp)
                    .helpAreaHeight()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                HelpSection(
                    stringResource(R.string.remote_help_mode_trackpad_title),
                    stringResource(R.string.remote_help_mode_trackpad_body),
                )
                HelpSection(
                    stringResource(R.string.remote_help_mode_direct_title),
                    stringResource(R.string.remote_help_mode_direct_body),
                )
                HelpSection(
                    stringResource(R.string.remote_help_panel_title),
                    stringResource(R.string.remote_help_panel_body),
                )
            }
            // This clickable text acts as the close button. Clipping before clickable keeps the
            // ripple inside the rounded shape, and the inner padding enlarges the touch target.
            Text(
                stringResource(R.string.remote_help_close),
                modifier = Modifier
                    .padding(top = 14.dp)
                    .align(Alignment.End)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(onClick = onDismiss)
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                color = islandAccent,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * This sets an exact height, not a maximum, so the help area is always 420 dp tall even when its
 * content is shorter.
 */
private fun Modifier.helpAreaHeight(): Modifier = this.height(420.dp)

/**
 * Settings dialog with no state of its own: every value arrives as a parameter and every change
 * leaves through a callback. The input mode is chosen with two segments and changed only through a
 * single toggle callback. The sensitivity slider is shown only in trackpad mode, and auto-keyboard
 * is a switch row.
 */
@Composable
private fun RemoteSettingsDialog(
    mode: RemoteInputMode,
    onToggleInputMode: () -> Unit,
    sensitivity: Int,
    onSensitivity: (Int) -> Unit,
    autoKeyboard: Boolean,
    onToggleAutoKeyboard: () -> Unit,
    onDismiss: () -> Unit,
) {
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .widthIn(max = 420.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(islandBackground)
                .padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                stringResource(R.string.remote_settings_title),
                color = islandAccent,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
            Column(
                modifier = Modifier.padding(top = 14.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    stringResource(R.string.remote_settings_input_mode),
                    color = islandForeground,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(bottom = 8.dp),
                )
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Since only a toggle callback exists, each segment calls it only when its
                    // mode is not already active. Tapping the selected segment does nothing. With
                    // mode Direct, tapping Trackpad toggles once and the caller switches to
                    // Trackpad.
                    ModeSegment(
                        label = stringResource(R.string.remote_mode_direct),
                        selected = mode == RemoteInputMode.Direct,
                        onClick = { if (mode != RemoteInputMode.Direct) onToggleInputMode() },
                        modifier = Modifier.weight(1f),
                    )
                    ModeSegment(
                        label = stringResource(R.string.remote_mode_trackpad),
                        selected = mode == RemoteInputMode.Trackpad,
                        onClick = { if (mode != RemoteInputMode.Trackpad) onToggleInputMode() },
                        modifier = Modifier.weight(1f),
                    )
                }
                // The sensitivity control disappears in Direct mode. Its value is kept by the
                // caller, so switching back shows the previous setting.
                if (mode == RemoteInputMode.Trackpad) {
                    TrackpadSensitivitySection(
                        sensitivity = sensitivity,
                        onSensitivity = onSensitivity,
                    )
                }
                // The whole row is clickable and the Switch also handles taps, and both routes
                // call the same toggle. The Switch ignores the new checked value it is given and
                // just toggles.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .clickable(onClick = onToggleAutoKeyboard)
                        .padding(vertical = 6.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        stringResource(R.string.remote_auto_kb),
                        color = islandForeground,
                        fontSize = 14.sp,
                        modifier = Modifier.weight(1f).padding(end = 12.dp),
                    )
                    // Checked and unchecked colors come from the island's theme colors, so the
                    // switch matches the dialog background.
                    Switch(
                        checked = autoKeyboard,
                        onCheckedChange = { onToggleAutoKeyboard() },
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = islandBackground,
                            checkedTrackColor = islandAccent,
                            uncheckedThumbColor = islandForeground,
                            uncheckedTrackColor = islandForeground.copy(alpha = 0.25f),
                        ),
                    )
                }
            }
            Text(
                stringResource(R.string.remote_help_close),
                modifier = Modifier
                    .padding(top = 14.dp)
                    .align(Alignment.End)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(onClick = onDismiss)
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                color = islandAccent,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * A single choice in the input-mode picker. Selection changes the background tint, text color and
 * weight. Width comes from the caller's modifier, which applies weight(1f) so both segments share
 * the row equally.
 */
@Composable
private fun ModeSegment(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val bg = if (selected) {
        islandAccent.copy(alpha = 0.22f)
    } else {
        islandForeground.copy(alpha = 0.08f)
    }
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(10.dp))
            .background(bg)
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = if (selected) islandAccent else islandForeground,
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
        )
    }
}

/**
 * A heading with the current value as a percentage above a continuous slider from 50 to 300. The
 * slider has no steps, so onSensitivity fires many times while dragging. toInt truncates each
 * value, so 149.7 reports 149.
 */
@Composable
private fun TrackpadSensitivitySection(sensitivity: Int, onSensitivity: (Int) -> Unit) {
    Column(
        modifier = Modifier
            .padding(bottom = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                stringResource(R.string.remote_help_sensitivity_title),
                color = islandForeground,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
            // Shows the raw integer with a percent sign, so 100 reads "100%".
            Text(
                "$sensitivity%",
                color = islandAccent,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        val sliderColors = SliderDefaults.colors(
            thumbColor = islandAccent,
            activeTrackColor = islandAccent,
            inactiveTrackColor = islandForeground.copy(alpha = 0.25f),
        )
        // The slider is controlled: it shows only what the caller passes back. If onSensitivity
        // does not change the state that feeds sensitivity, the thumb snaps back.
        Slider(
            value = sensitivity.toFloat(),
            onValueChange = { onSensitivity(it.toInt()) },
            modifier = Modifier.fillMaxWidth(),
            valueRange = 50f..300f,
            colors = sliderColors,
        )
    }
}

/**
 * A bold title over body text at 85% opacity, with bottom padding to separate consecutive
 * sections.
 */
@Composable
private fun HelpSection(title: String, body: String) {
    Column(
        modifier = Modifier.padding(bottom = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            title,
            color = islandForeground,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            body,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp),
            color = islandForeground.copy(alpha = 0.85f),
            fontSize = 13.sp,
        )
    }
}

/**
 * Compact icon button, 28×24 dp with a 16 dp icon. selected only switches the tint to the accent
 * color. The description is what accessibility services read.
 */
@Composable
private fun IslandIconBtn(
    icon: ImageVector,
    contentDescription: String,
    selected: Boolean = false,
    onClick: () -> Unit,
) {
    IconButton(onClick = onClick, modifier = Modifier.size(width = 28.dp, height = 24.dp)) {
        Icon(
            imageVector = icon, contentDescription = contentDescription,
            modifier = Modifier.size(16.dp),
            tint = if (selected) islandAccent else islandForeground,
        )
    }
}

/**
 * Picks an icon and tint for each connection status and spins the icon while reconnecting. The
 * infinite transition is created for every status, but its angle is applied only in the
 * Reconnecting case. One full turn takes 1200 ms with linear easing, so the speed is steady.
 */
@Composable
private fun IslandStatusIcon(status: RemoteStatus, tooltip: String) {
    val transition = rememberInfiniteTransition(label = "statusSpin")
    val angle = transition.animateFloat(
        initialValue = 0f, targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(1200, easing = LinearEasing)),
        label = "statusAngle",
    )
    // Both whens cover every RemoteStatus value with no else branch, so adding a status fails to
    // compile until it is handled here.
    val vec = when (status) {
        RemoteStatus.Connected -> Icons.Outlined.CheckCircle
        RemoteStatus.Waiting -> Icons.Outlined.HourglassBottom
        RemoteStatus.Reconnecting -> Icons.Outlined.Sync
        RemoteStatus.Offline -> Icons.Outlined.WifiOff
    }
    val tint = when (status) {
        RemoteStatus.Connected -> islandAccent
        RemoteStatus.Waiting -> islandForeground
        RemoteStatus.Reconnecting -> islandAccent
        // Offline uses the foreground color at half opacity, so it looks disabled.
        RemoteStatus.Offline -> islandForeground.copy(alpha = 0.5f)
    }
    Box(modifier = Modifier.size(24.dp), contentAlignment = Alignment.Center) {
        // The rotation is read inside the graphicsLayer block. Each animation frame then only
        // updates the layer and does not recompose this icon.
        Icon(
            imageVector = vec, contentDescription = tooltip,
            modifier = Modifier
                .size(16.dp)
                .then(
                    if (status == RemoteStatus.Reconnecting) Modifier.graphicsLayer { rotationZ = angle.value } else Modifier,
                ),
            tint = tint,
        )
    }
}

/**
 * A small clickable text label. Clipping before clickable keeps the ripple inside the rounded
 * corners.
 */
@Composable
private fun IslandTextBtn(label: String, onClick: () -> Unit) {
    Text(
        text = label,
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 6.dp, vertical = 4.dp),
        color = islandForeground,
        fontSize = 11.sp,
    )
}

/**
 * Draws three bars of increasing height, with the first 1, 2 or 3 lit for Low, Medium or High. The
 * whole 28×24 dp box is the tap target.
 */
@Composable
private fun IslandQualityBars(quality: RemoteQuality, onClick: () -> Unit) {
    val activeColor = islandAccent
    val inactiveColor = islandForeground.copy(alpha = 0.35f)
    val lit = when (quality) {
        RemoteQuality.Low -> 1
        RemoteQuality.Medium -> 2
        RemoteQuality.High -> 3
    }
    Box(
        modifier = Modifier
            .size(width = 28.dp, height = 24.dp)
            .clip(RoundedCornerShape(6.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Canvas(modifier = Modifier.size(16.dp)) {
            val w = size.width
            val h = size.height
            // Layout works in canvas pixels. The bar width is a fifth of the width and the gap
            // half a bar, so the group takes 4/5 of the width and is centered. For a 40 px canvas:
            // bar 8, gap 4, total 32, startX 4, so the bars start at x = 4, 16 and 28.
            val barW = w / 5f
            val gap = barW / 2f
            val totalW = 3 * barW + 2 * gap
            val startX = (w - totalW) / 2f
            // Heights are fractions of the canvas height, and each bar's top is h - barH so all
            // bars share the bottom edge. For h = 40 the heights are 14, 24 and 36 px.
            val heights = listOf(h * 0.35f, h * 0.6f, h * 0.9f)
            heights.forEachIndexed { i, barH ->
                val x = startX + i * (barW + gap)
                // Bars with index below lit use the accent color, so Medium colors indices 0 and 1
                // and leaves the tallest bar dim.
                drawRoundRect(
                    color = if (i < lit) activeColor else inactiveColor,
                    topLeft = Offset(x, h - barH),
                    size = Size(barW, barH),
                    cornerRadius = CornerRadius(barW * 0.35f, barW * 0.35f),
                )
            }
        }
    }
}

/**
 * Draws a small monitor outline with the active monitor's number centered over it. While
 * switching, the outline and number pulse between 35% and full opacity every 500 ms, and taps are
 * ignored because clickable is left off.
 */
@Composable
private fun IslandMonitorBadge(activeOneBased: Int, switching: Boolean, onClick: () -> Unit) {
    val transition = rememberInfiniteTransition(label = "monBlink")
    val blinkAlpha = transition.animateFloat(
        initialValue = 0.35f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(500), repeatMode = RepeatMode.Reverse),
        label = "monBlinkAlpha",
    )
    // When not switching, the blink animation still runs, but full opacity is used instead of its
    // value.
    val alpha = if (switching) blinkAlpha.value else 1f
    val strokeColor = islandForeground.copy(alpha = alpha)
    val numberColor = if (switching) islandAccent.copy(alpha = alpha) else islandAccent
    Box(
        modifier = Modifier
            .size(width = 28.dp, height = 24.dp)
            .clip(RoundedCornerShape(6.dp))
            .then(if (!switching) Modifier.clickable(onClick = onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        // The Text comes after the Canvas in the same Box, so the number is drawn on top of the
        // outline at the center.
        Canvas(modifier = Modifier.size(width = 20.dp, height = 14.dp)) {
            val w = size.width
            val h = size.height
            // The stroke width is in pixels, not dp, so lines stay 3 px on every screen density.
            // The rectangle below is inset by half the stroke so its outline fits within the
            // canvas.
            val sw = 3f
            // monitor body outline
            drawRoundRect(
                color = strokeColor,
                topLeft = Offset(sw / 2, sw / 2),
                size = Size(w - sw, h - sw),
                cornerRadius = CornerRadius(3f, 3f),
                style = Stroke(width = sw),
            )
            // stand line
            drawLine(
                color = strokeColor,
                start = Offset(w * 0.35f, h),
                end = Offset(w * 0.65f, h),
                strokeWidth = sw,
            )
        }
        Text(
            activeOneBased.toString(),
            color = numberColor,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
