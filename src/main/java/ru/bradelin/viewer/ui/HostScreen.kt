/*
 * Renders the host side of screen sharing from the `HostUiState` pushed by `HostController`, and
 * routes the user's choices back out. The screen keeps one copy of that state, seeded from
 * `HostController.lastState` and updated by a listener that lives only while the screen is in
 * composition. Every card, label and button is derived from that copy on each recomposition.
 * Accept and reject go straight to `HostController`, while navigation, log upload, settings and
 * start/stop go through the `HostActions` callbacks.
 */
package ru.bradelin.viewer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.bradelin.viewer.R
import ru.bradelin.viewer.host.HostController
import ru.bradelin.viewer.session.HostStatus
import ru.bradelin.viewer.session.HostUiState

/**
 * Хост-экран («поделиться экраном»): показывает свой публичный ID, статус подключения контроллера,
 * запросы на удалённое управление и аварийную кнопку «Стоп». Не использует Scaffold/native-header.
 */
@Composable
fun HostScreen(actions: HostActions) {
    // Seeding from `lastState` lets the first frame show the current status before any callback
    // arrives; `remember` keeps this holder across recompositions.
    val state = remember { mutableStateOf(HostController.lastState) }
    // The `Unit` key registers the listener once per entry into composition, and `onDispose`
    // unregisters it when the screen leaves.
    DisposableEffect(Unit) {
        // The lambda is kept in `listener` so the very same instance is passed to `observe` and to
        // `removeObserver`; each assignment to `state.value` triggers recomposition.
        val listener: (HostUiState) -> Unit = { state.value = it }
        HostController.observe(listener)
        onDispose { HostController.removeObserver(listener) }
    }

    val status = state.value.status
    // `Incoming` counts as streaming, so a pending request already swaps the Start button for
    // Stop.
    val isStreaming = status == HostStatus.Streaming || status == HostStatus.Relaying || status == HostStatus.Incoming
    // `isRunning` holds for `Online`, `Streaming`, `Relaying` and `Incoming`. For example,
    // `Registering` gives `false`, so Start stays visible while the status label shows "…".
    val isRunning = status == HostStatus.Online || isStreaming

    // The column scrolls because the optional request card and the permission rows can exceed the
    // screen height.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
            OutlinedButton(onClick = actions.onBack) { Text(stringResource(R.string.back)) }
            OutlinedButton(onClick = actions.onUploadLog) { Text(stringResource(R.string.remote_log_send)) }
        }

        Text(stringResource(R.string.host_title), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.SemiBold)
        Text(stringResource(R.string.host_subtitle), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)

        // Мой ID
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(stringResource(R.string.host_your_id), style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                val publicId = state.value.publicId
                // A blank ID is shown as a dash, so the card keeps its height before registration
                // completes.
                Text(
                    text = if (publicId.isBlank()) "—" else publicId,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                )
                Text(statusLabel(state.value.status), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
                // When `viewerName` is blank, no line is rendered under the status.
                if (state.value.viewerName.isNotBlank()) {
                    Text(state.value.viewerName, style = MaterialTheme.typography.bodySmall)
                }
            }
        }

        // Запрос на подключение
        if (state.value.awaitingApproval) {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(stringResource(R.string.host_incoming_title), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    Text(
                        text = state.value.viewerName.ifBlank { stringResource(R.string.host_incoming_unknown) },
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(stringResource(R.string.host_incoming_warning), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        // `weight(1f)` on both buttons splits the row width evenly between accept
                        // and reject.
                        Button(onClick = { HostController.acceptIncoming() }, modifier = Modifier.weight(1f)) {
                            Text(stringResource(R.string.host_incoming_accept))
                        }
                        OutlinedButton(onClick = { HostController.rejectIncoming() }, modifier = Modifier.weight(1f)) {
                            Text(stringResource(R.string.host_incoming_reject))
                        }
                    }
                }
            }
        }

        // Чек-лист разрешений
        PermissionRow(
            text = stringResource(R.string.host_perm_accessibility),
            granted = actions.accessibilityEnabled(),
            actionLabel = stringResource(R.string.host_open_settings),
            onAction = actions.onOpenAccessibilitySettings,
        )
        PermissionRow(
            text = stringResource(R.string.host_perm_overlay),
            granted = actions.overlayEnabled(),
            actionLabel = stringResource(R.string.host_open_settings),
            onAction = actions.onOpenOverlaySettings,
        )

        // Главная кнопка / аварийный стоп
        if (!isRunning) {
            Button(onClick = actions.onStart, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.host_start))
            }
        } else {
            OutlinedButton(onClick = actions.onStop, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.host_stop))
            }
        }

        Text(
            text = stringResource(R.string.host_limitation_note),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
private fun PermissionRow(text: String, granted: Boolean, actionLabel: String, onAction: () -> Unit) {
    // Each row is a card whose look depends only on `granted`; a granted row has no button.
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                text = if (granted) "✓ $text" else "• $text",
                style = MaterialTheme.typography.bodySmall,
                color = if (granted) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
            )
            // The settings button is offered only while the permission is missing, aligned to the
            // row's end.
            if (!granted) OutlinedButton(onClick = onAction, modifier = Modifier.align(Alignment.End)) { Text(actionLabel) }
        }
    }
}

@Composable
private fun statusLabel(status: HostStatus): String = when (status) {
    HostStatus.Idle, HostStatus.Stopped -> stringResource(R.string.host_status_offline)
    HostStatus.Registering -> "…"
    HostStatus.Online -> stringResource(R.string.host_status_online)
    HostStatus.Incoming -> stringResource(R.string.host_status_incoming)
    HostStatus.Relaying, HostStatus.Streaming -> stringResource(R.string.host_status_streaming)
    HostStatus.Error -> stringResource(R.string.host_status_offline)
}
