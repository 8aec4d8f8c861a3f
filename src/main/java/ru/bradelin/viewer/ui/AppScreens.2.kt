/*
 * Shows the connect screen where the user types or scans a host ID and then hands the normalized
 * ID to the caller. The composable reads SessionUiState and a busy flag to choose among idle,
 * connecting, host-password and error views. It reports every user action only through callbacks.
 * The field text is seeded from TokenStore.lastHostId and kept across recreation with
 * rememberSaveable. Each successful submit, and each scan that normalizes, writes the display form
 * back to the store. The layout follows the on-screen keyboard, found from IME insets, by
 * shrinking the header and scrolling the field into view.
 */
package ru.bradelin.viewer.ui

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusEvent
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.bradelin.viewer.HostId
import ru.bradelin.viewer.R
import ru.bradelin.viewer.TokenStore
import ru.bradelin.viewer.session.SessionStatus
import ru.bradelin.viewer.session.SessionUiState

/**
 * When the session asks for a host password, the composable returns early into HostPasswordDialog,
 * so the ID form and the dialog are never shown together. Host sharing and log upload have no-op
 * defaults, so callers may leave them out, while the legal, connect, cancel and password callbacks
 * must be passed.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
private fun ConnectScreen(
    state: SessionUiState,
    store: TokenStore,
    busy: Boolean,
    /** Показывать кнопку «Поделиться своим экраном». */
    hostEnabled: Boolean = false,
    onOpenHost: () -> Unit = {},
    /** Выслать отладочный лог. */
    onUploadLog: () -> Unit = {},
    /** Юридическая страница. */
    onOpenLegal: () -> Unit,
    onConnect: (id: String) -> Unit,
    onCancel: () -> Unit,
    onSubmitPassword: (password: String, save: Boolean) -> Unit,
    onContinueWithoutPassword: () -> Unit
) {
    // Введённый ID переживает смену вкладки.
    val hostIdText = rememberSaveable {
        // Снимаем префикс VU- с сохранённого id: в поле он показывается отдельно.
        mutableStateOf(HostId.formatDisplay(store.lastHostId).removePrefix("VU-"))
    }

    // Покажем валидацию ID только после неудачной попытки "Подключиться".
    val idInvalid = remember { mutableStateOf(false) }

    // The context is used only to build the Intent that starts QrScanActivity.
    val ctx = LocalContext.current

    // Клавиатура открыта, если у ime-инсетов есть нижний отступ.
    val density = LocalDensity.current
    // getBottom gives pixels for the current density, and any positive value counts as open, for
    // example 300 px while typing. The value is read again on each recomposition as the insets
    // change.
    val isKeyboardOpen = WindowInsets.ime.getBottom(density) > 0
    // The scroll state drives the Column's verticalScroll, which lets the form scroll when
    // imePadding leaves too little height.
    val scrollState = rememberScrollState()
    // The focus callback is not a coroutine, so this scope is needed to call the suspending
    // bringIntoView.
    val scope = rememberCoroutineScope()
    val bringIntoViewRequester = remember { BringIntoViewRequester() }

    // Подключение в процессе: busy или один из промежуточных статусов сессии.
    val connecting = busy ||
        state.status == SessionStatus.LoggingIn ||
        state.status == SessionStatus.Connecting ||
        state.status == SessionStatus.WaitingHost

    // Пароль хоста вводится в диалоге [HostPasswordDialog].
    if (state.askHostPassword) {
        // Both the pending-accept flag and the prompt error come straight from state, and the
        // three callbacks pass through unchanged.
        HostPasswordDialog(
            state.hostAcceptedPending,
            state.connectPromptError,
            onSubmitPassword,
            onContinueWithoutPassword,
            onCancel
        )
        // Returning here skips the whole form, the scanner launcher and the version label while
        // the dialog is up.
        return
    }

    // Результат сканера QR: id хоста подставляется в поле ввода.
    val scanLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { res ->
        if (res.resultCode == android.app.Activity.RESULT_OK) {
            // A missing result intent or extra becomes an empty string, which the blank check
            // below then ignores.
            val raw = res.data?.getStringExtra("host_id").orEmpty()
            if (raw.isNotBlank()) {
                // The field gets the raw text without the prefix, while the store gets only a
                // normalized value. If normalize returns null, the field is filled but lastHostId
                // stays as it was, and the error shows only on the next submit.
                hostIdText.value = raw.removePrefix("VU-")
                idInvalid.value = false
                HostId.normalize(raw)?.let {
                    store.lastHostId = HostId.formatDisplay(it)
                }
            }
        }
    }

    // The button and the keyboard Go action both call submit, and it is the only path to
    // onConnect. A null from normalize just flags the field, and nothing is sent. The store keeps
    // the display form, while onConnect receives the normalized form.
    fun submit() {
        val normalized = HostId.normalize(hostIdText.value)
        if (normalized == null) {
            idInvalid.value = true
        } else {
            store.lastHostId = HostId.formatDisplay(normalized)
            onConnect(normalized)
        }
    }

    // The Box lets the version label pin to the bottom apart from the scrolling column, and
    // imePadding shrinks it to the space above the keyboard.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .imePadding(),
        contentAlignment = Alignment.TopStart
    ) {
        // Vertical padding sits inside the scroll, so the top and bottom margins scroll along with
        // the content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(horizontal = 24.dp, vertical = 16.dp),
            // Центрируем по вертикали когда клавиатура закрыта, начинаем с верха
            // когда она открыта (поле ввода + ошибка остаются видимыми).
            verticalArrangement = if (isKeyboardOpen) Arrangement.Top else Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // With the keyboard open, only a smaller title is shown, and the logo and subtitle
            // drop out to save height.
            if (isKeyboardOpen) {
                // Компактный заголовок, когда клавиатура отнимает высоту, и
                // логотип/tagline спрятаны, чтобы поле и кнопка остались видны.
                Text(
                    stringResource(R.string.connect_title),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(12.dp))
            } else {
                // --- Логотип + заголовок бренда + tagline ---
                Image(
                    painter = painterResource(R.drawable.ic_app_logo),
                    contentDescription = stringResource(R.string.app_name),
                    modifier = Modifier.height(64.dp)
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    stringResource(R.string.connect_title),
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    stringResource(R.string.connect_subtitle),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f)
                )
                Spacer(Modifier.height(20.dp))
            }

            // The prefix chip hides once the trimmed text starts with V in any case. For example,
            // "vu-123" shows no chip, so the prefix is not shown twice, while "123" shows the
            // chip. The field, the scan icon and the Go action are all disabled while connecting.
            OutlinedTextField(
                value = hostIdText.value,
                onValueChange = {
                    // Ввод не переформатируем на лету.
                    hostIdText.value = it
                    idInvalid.value = false
                },
                modifier = Modifier
                    .widthIn(max = 360.dp)
                    .fillMaxWidth()
                    .bringIntoViewRequester(bringIntoViewRequester)
                    .onFocusEvent { event ->
                        if (event.isFocused) {
                            // This runs on every focus gain, so the field is scrolled back into
                            // view even after the keyboard has already shrunk the layout.
                            scope.launch {
                                bringIntoViewRequester.bringIntoView()
                            }
                        }
                    },
                enabled = !connecting,
                label = { Text(stringResource(R.string.connect_id_hint)) },
                placeholder = { Text(stringResource(R.string.connect_id_placeholder)) },
                singleLine = true,
                isError = idInvalid.value,
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Text,
                    imeAction = ImeAction.Go
                ),
                keyboardActions = KeyboardActions(
                    onGo = {
                        // Гонка с кнопкой: не зовём submit, пока идёт подключение.
                        if (!connecting && hostIdText.value.isNotBlank()) {
                            // A blank value never reaches submit from the keyboard, which matches
                            // the disabled state of the button.
                            submit()
                        }
                    }
                ),
                // VU- prefix-чип даёт юзеру понимание формата.
                prefix = if (hostIdText.value.trimStart().startsWith("V", ignoreCase = true)) null
                else { { Text("VU-") } },
                supportingText = if (idInvalid.value) {
                    { Text(stringResource(R.string.connect_id_invalid)) }
                } else null,
                trailingIcon = {
                    IconButton(
                        enabled = !connecting,
                        onClick = {
                            // Сканер возвращает id хоста через scanLauncher.
                            scanLauncher.launch(Intent(ctx, QrScanActivity::class.java))
                        }
                    ) {
                        // The icon button shares the connecting-based enabled flag with the field,
                        // so no scan can start during a connection.
                        Icon(
                            Icons.Filled.QrCodeScanner,
                            contentDescription = stringResource(R.string.connect_qr_scan_desc)
                        )
                    }
                }
            )

            // --- Прогресс / действие ---
            if (connecting && !state.askHostPassword) {
                // The progress block replaces the connect button while connecting. WaitingHost
                // gets its own text, and busy, LoggingIn and Connecting share the generic
                // connecting text.
                Spacer(Modifier.height(16.dp))
                CircularProgressIndicator()
                Spacer(Modifier.height(8.dp))
                Text(
                    when (state.status) {
                        SessionStatus.WaitingHost ->
                            stringResource(R.string.status_waiting_host)
                        else -> stringResource(R.string.status_connecting)
                    },
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(Modifier.height(8.dp))
                // Cancel is the only action left during connecting, and it goes straight to the
                // caller's onCancel.
                TextButton(onClick = onCancel) { Text(stringResource(R.string.cancel)) }
            } else if (!connecting) {
                // The button is enabled only for text that is not blank, so text made of spaces
                // also keeps it disabled.
                Spacer(Modifier.height(20.dp))
                // Во время connecting (busy / LoggingIn / Connecting / WaitingHost)
                // кнопку прячем: прогресс-блок выше уже показан.
                Button(
                    onClick = { submit() },
                    modifier = Modifier
                        .widthIn(max = 360.dp)
                        .fillMaxWidth(),
                    enabled = hostIdText.value.isNotBlank()
                ) { Text(stringResource(R.string.connect_button)) }
            }
            // The error line is keyed only on status, so it shows under the field whether or not a
            // new attempt is in progress.
            if (state.status == SessionStatus.Error) {
                // Сырой бэкенд-код → понятный юзеру текст.
                Spacer(Modifier.height(12.dp))
                // The backend message passes through mapConnectError before it is shown in the
                // error color.
                Text(mapConnectError(state.message), color = MaterialTheme.colorScheme.error)
            }
            // The sharing entry appears only when the caller enables it and no connection is in
            // progress.
            if (hostEnabled && !connecting) {
                Spacer(Modifier.height(12.dp))
                TextButton(
                    onClick = onOpenHost,
                    modifier = Modifier.widthIn(max = 360.dp).fillMaxWidth()
                ) { Text(stringResource(R.string.connect_share_button)) }
            }
            // Последний раздел на экране: выслать отладочный лог.
            if (!connecting) {
                // The help and legal buttons are hidden while connecting, so the progress block
                // and Cancel are the only things shown under the field.
                TextButton(
                    onClick = onUploadLog,
                    modifier = Modifier.widthIn(max = 360.dp).fillMaxWidth()
                ) { Text(stringResource(R.string.send_help)) }
                // Юридическая страница — до ввода ID.
                TextButton(
                    onClick = onOpenLegal,
                    modifier = Modifier.widthIn(max = 360.dp).fillMaxWidth()
                ) { Text(stringResource(R.string.pref_legal)) }
            }
            // The extra bottom space lets the last button scroll clear of the keyboard edge.
            if (isKeyboardOpen) Spacer(Modifier.height(24.dp))
        }
        // The version label is pinned to the bottom of the Box, which imePadding lifts above the
        // keyboard, so it is hidden there to avoid covering the field.
        if (!isKeyboardOpen) {
            Text(
                stringResource(R.string.app_version, "3.0.87"),
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 16.dp),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
