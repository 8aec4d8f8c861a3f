/*
 * Builds the app's top-level screen from session state pushed by the engine. A listener tied to
 * the engine copies each SessionUiState into local Compose state, and that state picks either the
 * remote view or the connect form. A local flag can replace both with the host panel, but only
 * when host actions are supplied. Actions on either screen become engine calls, and after each
 * status change the auth client's tokens are copied into the token store.
 */
package ru.bradelin.viewer.ui

import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusEvent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.bradelin.viewer.HostId
import ru.bradelin.viewer.R
import ru.bradelin.viewer.ScanHostIdActivity
import ru.bradelin.viewer.TokenStore
import ru.bradelin.viewer.media.InputEvent
import ru.bradelin.viewer.media.InputEventType
import ru.bradelin.viewer.media.WinVkMap
import ru.bradelin.viewer.session.RemoteCursorShape
import ru.bradelin.viewer.session.SessionEngine
import ru.bradelin.viewer.session.SessionStatus
import ru.bradelin.viewer.session.SessionUiState

// Root screen: wires the session engine to UI state and chooses between the
// remote view, the connect form and the optional host panel.
@Composable
fun BradeLinAppRoot(
    engine: SessionEngine,
    tokens: TokenStore,
    onUploadLog: () -> Unit,
    onOpenLegal: () -> Unit,
    actions: HostActions? = null,
) {
    var ui by remember { mutableStateOf(SessionUiState()) }
    // The same listener instance is registered and later removed.
    DisposableEffect(engine) { val listener: (SessionUiState) -> Unit = { ui = it }; engine.observe(listener); onDispose { engine.removeObserver(listener) } }
    // Local UI flag only; it is not part of the session state, so the engine never changes it.
    var showHost by remember { mutableStateOf(false) }

    if (showHost && actions != null) {
        Scaffold { pad -> Box(Modifier.padding(pad).fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // The copy replaces onBack so that closing the panel clears the flag and brings back
            // the normal screen.
            HostScreen(actions.copy(onBack = { showHost = false }))
        } }
        // Returning early also removes the token-saving effect below from composition while the
        // panel is open.
        return
    }

    // An Error keeps the remote view only if a frame was already received; an Error with a null
    // frame falls back to the connect form.
    val showRemote = ui.status in setOf(
        SessionStatus.Relaying, SessionStatus.WaitingVideo, SessionStatus.Streaming, SessionStatus.LinkCapped,
    ) || (ui.status == SessionStatus.Error && ui.frame != null)

    Scaffold { pad ->
        Box(Modifier.padding(pad).fillMaxSize(), contentAlignment = Alignment.TopStart) {
            if (showRemote) {
                RemoteScreen(ui, engine, tokens, { engine.disconnect() }, onUploadLog)
            } else {
                ConnectScreen(
                    state = ui,
                    store = tokens,
                    busy = ui.status == SessionStatus.LoggingIn || ui.status == SessionStatus.Connecting || ui.status == SessionStatus.WaitingHost,
                    hostEnabled = actions != null,
                    onOpenHost = { showHost = true },
                    onUploadLog = onUploadLog,
                    onOpenLegal = onOpenLegal,
                    onConnect = BradeLinAppRootConnect(engine, tokens),
                    onCancel = BradeLinAppRootCancelConnect(engine),
                    onSubmitPassword = BradeLinAppRootSubmitPassword(engine),
                    onContinueWithoutPassword = BradeLinAppRootContinueWithoutPassword(engine),
                )
            }
        }
    }
    // Persist the auth client's tokens whenever the session status changes.
    DisposableEffect(ui.status) {
        val accessToken = engine.authClient().accessToken; val refreshToken = engine.authClient().refreshToken
        // An empty access token leaves the saved tokens as they are, so a status change before
        // login does not overwrite them.
        if (accessToken.isNotEmpty()) { tokens.accessToken = accessToken; tokens.refreshToken = refreshToken }
        // There is nothing to release; the effect serves only to rerun whenever ui.status changes.
        onDispose { }
    }
}

/*
 * Shows the connect screen where the user types or scans a host ID and then hands the normalized
 * ID to the caller. The composable reads SessionUiState and a busy flag to choose among idle,
 * connecting, host-password and error views. It reports every user action only through callbacks.
 * The field text is seeded from TokenStore.lastHostId and kept across recreation with
 * rememberSaveable. Each successful submit, and each scan that normalizes, writes the display form
 * back to the store. The layout follows the on-screen keyboard, found from IME insets, by
 * shrinking the header and scrolling the field into view.
 */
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

    // The context is used only to build the Intent that starts ScanHostIdActivity.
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
        // The field holds the ID without its VU- chip, which submitConnect adds before normalizing.
        submitConnect(store, onConnect, hostIdText, idInvalid)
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
                label = { Text(stringResource(R.string.field_host_id)) },
                placeholder = { Text(stringResource(R.string.field_host_id_hint)) },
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
                    { Text(stringResource(R.string.err_invalid_host_id)) }
                } else null,
                trailingIcon = {
                    IconButton(
                        enabled = !connecting,
                        onClick = {
                            // Сканер возвращает id хоста через scanLauncher.
                            scanLauncher.launch(Intent(ctx, ScanHostIdActivity::class.java))
                        }
                    ) {
                        // The icon button shares the connecting-based enabled flag with the field,
                        // so no scan can start during a connection.
                        Icon(
                            Icons.Filled.QrCodeScanner,
                            contentDescription = stringResource(R.string.btn_scan)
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
                ) { Text(stringResource(R.string.btn_connect)) }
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
                ) { Text(stringResource(R.string.host_title)) }
            }
            // Последний раздел на экране: выслать отладочный лог.
            if (!connecting) {
                // The help and legal buttons are hidden while connecting, so the progress block
                // and Cancel are the only things shown under the field.
                TextButton(
                    onClick = onUploadLog,
                    modifier = Modifier.widthIn(max = 360.dp).fillMaxWidth()
                ) { Text(stringResource(R.string.remote_log_send)) }
                // Юридическая страница — до ввода ID.
                TextButton(
                    onClick = onOpenLegal,
                    modifier = Modifier.widthIn(max = 360.dp).fillMaxWidth()
                ) { Text(stringResource(R.string.legal_documents)) }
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

/*
 * Holds the host-ID submit logic and a password prompt for the connection screen. submitConnect
 * reads the typed ID from Compose state, adds a prefix if needed and lets HostId.normalize decide
 * whether it is valid. On failure it raises the error flag and stops; on success it clears the
 * flag, stores the display form in TokenStore and passes the normalized ID on. HostPasswordDialog
 * keeps its own password and save-choice state and hands both to onSubmit. Small helpers wrap
 * MutableState reads and writes.
 */
/**
 * Returns the raw field text as typed; trimming happens only in submitConnect.
 */
private fun readInput(state: MutableState<String>): String = state.value

private fun setSubmitError(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readSubmitError(state: MutableState<Boolean>): Boolean = state.value

/**
 * Gives onSubmit an ID only after it passes normalization, so a bad entry never reaches the
 * caller.
 */
private fun submitConnect(
    store: TokenStore,
    onSubmit: (String) -> Unit,
    input: MutableState<String>,
    submitError: MutableState<Boolean>,
) {
    // Trimming first keeps stray spaces from breaking the prefix check, e.g. " 123 " becomes "123"
    // and then "VU-123".
    val raw = readInput(input).trim()
    // The ID may be typed without its "VU" prefix; add it before normalizing.
    val withPrefix = if (raw.startsWith("VU", ignoreCase = true)) raw else "VU-$raw"
    // A null result means the input is rejected; empty input still reaches this call as "VU-".
    val normalized = HostId.normalize(withPrefix)
    if (normalized == null) {
        setSubmitError(submitError, true)
        return
    }
    // Clears an error left by an earlier failed attempt, so a valid submit hides the message.
    setSubmitError(submitError, false)
    // The stored value is the display form, while the callback gets the normalized form, and the
    // two may differ.
    store.lastHostId = HostId.formatDisplay(normalized)
    onSubmit(normalized)
}

/**
 * Asks for a host password; hostAccepted switches the body text and adds a
 * continue-without-password option.
 */
@Composable
private fun HostPasswordDialog(
    hostAccepted: Boolean,
    errorCode: String,
    onSubmit: (String, Boolean) -> Unit,
    onContinueWithoutPassword: () -> Unit,
    onCancel: () -> Unit,
) {
    // remember keeps both values across recompositions, and they reset to empty and unchecked
    // whenever the dialog re-enters composition.
    val password = remember { mutableStateOf("") }
    val savePassword = remember { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(R.string.dialog_host_password_title),
            style = MaterialTheme.typography.titleLarge,
        )
        Text(
            text = if (hostAccepted) {
                stringResource(R.string.dialog_host_accepted_body)
            } else {
                stringResource(R.string.dialog_host_password_body)
            },
        )
        Spacer(Modifier.height(12.dp))
        OutlinedTextField(
            value = readPassword(password),
            onValueChange = { setPassword(password, it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.field_host_password)) },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Go,
            ),
            keyboardActions = KeyboardActions(
                onGo = { onSubmit(readPassword(password), readSavePassword(savePassword)) },
            ),
        )
        Row(
            modifier = Modifier.padding(top = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(
                checked = readSavePassword(savePassword),
                onCheckedChange = { setSavePassword(savePassword, it) },
            )
            Text(stringResource(R.string.check_save_password))
        }
        // A blank or whitespace-only code shows no error line.
        if (errorCode.isNotBlank()) {
            Text(
                text = mapConnectError(errorCode),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // Sends the same pair as the keyboard Go action with no check, so an empty password is
        // passed through as typed.
        TextButton(
            onClick = { onSubmit(readPassword(password), readSavePassword(savePassword)) },
        ) {
            Text(stringResource(R.string.btn_connect))
        }
        if (hostAccepted) {
            TextButton(
                onClick = onContinueWithoutPassword,
            ) {
                Text(stringResource(R.string.btn_login_without_password))
            }
        }
        // Only calls onCancel; any closing is up to the caller.
        TextButton(
            onClick = onCancel,
        ) {
            Text(stringResource(R.string.btn_cancel))
        }
    }
}

private fun readPassword(state: MutableState<String>): String = state.value
private fun setPassword(state: MutableState<String>, value: String) { state.value = value }
private fun readSavePassword(state: MutableState<Boolean>): Boolean = state.value
private fun setSavePassword(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/*
 * Turns raw connection-error strings into localized messages for the screens. mapConnectError
 * reads string resources, so it can only run inside a composition. A Boolean property on
 * MutableState reads and writes the state's value directly.
 */
/** Флаг диалога пароля хоста. */
private var MutableState<Boolean>.hostPasswordDialogFlag: Boolean
    get() = value
    set(v) { value = v }

/** Маппинг кодов ошибок подключения на локализованные сообщения. */
@Composable
private fun mapConnectError(raw: String): String {
    // Сначала берём КОД ошибки (без "(подсказка …)" и пробелов).
    val code = raw.substringBefore(' ').substringBefore('(').trim()
    // The code is the text before the first space, then before the first '(', trimmed:
    // "HOST_OFFLINE (hint …)" gives "HOST_OFFLINE". INVALID_CREDENTIALS and INVALID_REFRESH share
    // the auth-failed message, and SESSION_ENDED shows the generic connect error.
    return when (code) {
        "HOST_OFFLINE" -> stringResource(R.string.err_host_offline)
        "HOST_NOT_FOUND" -> stringResource(R.string.err_host_not_found)
        "NETWORK_UNREACHABLE" -> stringResource(R.string.err_network_unreachable)
        "NETWORK_SSL" -> stringResource(R.string.err_network_ssl)
        "RELAY_SSL" -> stringResource(R.string.err_relay_ssl)
        "CONNECTION_TIMEOUT" -> stringResource(R.string.err_connection_timeout)
        "CONNECTION_REJECTED" -> stringResource(R.string.err_connection_rejected)
        "HOST_AUTH_LOCKED" -> stringResource(R.string.err_host_auth_locked)
        "BAD_HOST_PASSWORD" -> stringResource(R.string.err_bad_host_password)
        "RATE_LIMITED" -> stringResource(R.string.err_rate_limited)
        "AUTH_FAILED" -> stringResource(R.string.err_auth_failed)
        "INVALID_CREDENTIALS", "INVALID_REFRESH" -> stringResource(R.string.err_auth_failed)
        "INVALID_HOST_ID" -> stringResource(R.string.err_invalid_host_id)
        "ENTER_PASSWORD" -> stringResource(R.string.err_enter_password)
        "SESSION_ENDED" -> stringResource(R.string.err_connect)
        else -> {
            when {
                // Unknown codes fall back to case-insensitive substring checks on the whole raw
                // text, not on the extracted code. DNS phrases are checked first, so a text
                // holding both "unknown host" and "ssl" maps to network-unreachable.
                raw.contains("ERR_NAME_NOT_RESOLVED", ignoreCase = true) ||
                    raw.contains("Unable to resolve host", ignoreCase = true) ||
                    raw.contains("unknown host", ignoreCase = true) -> stringResource(R.string.err_network_unreachable)
                // Text containing "ssl" or "read error" gets the SSL message. Any other text is
                // shown unchanged, and blank text gets the generic connect error.
                raw.contains("ssl", ignoreCase = true) ||
                    raw.contains("read error", ignoreCase = true) -> stringResource(R.string.err_network_ssl)
                else -> raw.ifBlank { stringResource(R.string.err_connect) }
            }
        }
    }
}

/*
 * Shows the remote desktop session. It draws the latest host frame scaled into the viewport, turns
 * touch gestures into host mouse input and forwards soft-keyboard edits and hardware keys to the
 * host. Screen-local state lives in remembered Compose variables. Keyed LaunchedEffects react to
 * the session snapshot, the viewport size and the IME inset, so the zoom fit, keyboard-aware
 * panning, the cursor position and monitor-switch tracking stay consistent. Gesture handlers read
 * the current logic through rememberUpdatedState, and toolbar actions both change that state and
 * persist preferences in TokenStore.
 */
/**
 * Reads the session only through the immutable state snapshot and sends all input through engine.
 * Preferences for the keyboard, quality, input mode, sensitivity and toolbar pin are loaded from
 * tokens once and written back whenever they are toggled.
 */
@Composable
private fun RemoteScreen(
    state: SessionUiState,
    engine: SessionEngine,
    tokens: TokenStore,
    onDisconnect: () -> Unit,
    onUploadLog: () -> Unit,
) {
    // Stays IntSize.Zero until onSizeChanged reports a measurement, which is why several effects
    // below check for a positive width or height first.
    val viewSizeState = remember { mutableStateOf(IntSize.Zero) }
    var viewSize by viewSizeState
    val displayModeState = remember { mutableStateOf(RemoteDisplayMode.Fit) }
    var displayMode by displayModeState
    // A zoom of 0 means "not fitted yet"; the first-fit effect replaces it and effectiveZoom falls
    // back to the fit scale meanwhile.
    val zoomState = remember { mutableFloatStateOf(0f) }
    var zoom by zoomState
    // Origin of the scaled content in view pixels, as produced by centeredOrigin and
    // clampContentOrigin and consumed by computeViewport.
    val panOffsetState = remember { mutableStateOf(Offset.Zero) }
    var panOffset by panOffsetState
    val lastTouchState = remember { mutableStateOf<Offset?>(null) }
    var keyboardVisible by remember { mutableStateOf(false) }
    // Mirrors the hidden text field's content; every edit is diffed against it, and it is emptied
    // whenever the keyboard opens or closes so a new session of typing starts from nothing.
    var imeBuffer by remember { mutableStateOf("") }
    var autoKeyboard by remember { mutableStateOf(tokens.autoKeyboard) }
    var quality by remember { mutableStateOf(RemoteQuality.fromTradeoff(tokens.encodeTradeoff)) }
    var monitorSwitching by remember { mutableStateOf(false) }
    // Monitor-switch bookkeeping: the start time drives the 10 s timeout, the ack time stays 0
    // until the host reports a different active monitor, the previous index is what that change is
    // compared against, and the frame base is the frameSeq seen at the moment of the ack.
    var monitorSwitchStartedAt by remember { mutableLongStateOf(0L) }
    var monitorAckedAt by remember { mutableLongStateOf(0L) }
    var monitorPrevActive by remember { mutableStateOf(0) }
    var monitorAckFrameBase by remember { mutableLongStateOf(0L) }

    // Снимаем статус переключения экрана только когда хост подтвердил новый
    // активный экран (смена activeMonitor) И пришёл уже реально другой кадр
    // (frameSeq растёт относительно кадра в момент подтверждения). Просто
    // получения одного кадра мало — он может быть остаточным со старого
    // экрана. Жёсткая страховка — 10с таймаут.
    LaunchedEffect(state.activeMonitor) {
        // Example: the previous active monitor is 0 and monitor 1 is requested; when
        // state.activeMonitor becomes 1 while frameSeq is 500, the ack is stamped with base 500.
        if (monitorSwitching && state.activeMonitor != monitorPrevActive) {
            monitorAckedAt = System.currentTimeMillis()
            monitorAckFrameBase = state.frameSeq
        }
    }
    // Keyed on frameSeq, so it reruns on every new frame; Compose cancels the running coroutine
    // each time, so the timeout is always measured from monitorSwitchStartedAt rather than from
    // the latest rerun.
    LaunchedEffect(monitorSwitching, state.frameSeq, monitorAckedAt) {
        if (!monitorSwitching) return@LaunchedEffect
        // Continuing the example, the first frame with frameSeq 501 or higher after the ack clears
        // the switching state.
        if (monitorAckedAt != 0L && state.frameSeq > monitorAckFrameBase) {
            monitorSwitching = false
            return@LaunchedEffect
        }
        // Remaining timeout budget; a switch started 7 000 ms ago waits a further 3 000 ms.
        val left = 10_000L - (System.currentTimeMillis() - monitorSwitchStartedAt)
        if (left <= 0L) { monitorSwitching = false; return@LaunchedEffect }
        delay(left)
        // Both conditions are checked again after the wait, so a switch that has since finished or
        // been restarted is not cleared by a stale timer.
        if (monitorSwitching && System.currentTimeMillis() - monitorSwitchStartedAt >= 10_000L) {
            monitorSwitching = false
        }
    }

    // Set only after a positive IME inset has been seen, so a zero inset can close the toggle only
    // after the keyboard was really observed open.
    var sawImeOpen by remember { mutableStateOf(false) }
    var lastKbCloseAt by remember { mutableLongStateOf(0L) }
    val lastLeftClickAtState = remember { mutableLongStateOf(0L) }
    var lastLeftClickAt by lastLeftClickAtState
    // Vertical pan saved when the keyboard starts covering the view and restored when it stops;
    // null means nothing has been saved.
    var panBeforeImeY by remember { mutableStateOf<Float?>(null) }
    // Tallest viewport height measured while no keyboard was shown; it is the reference used to
    // detect a shrunken viewport.
    var idleViewH by remember { mutableIntStateOf(0) }
    val imeFocus = remember { FocusRequester() }
    val surfaceFocus = remember { FocusRequester() }
    val softKeyboard = LocalSoftwareKeyboardController.current
    val density = LocalDensity.current
    // IME inset in pixels; it is 0 whenever the window reports no keyboard inset.
    val imeBottom = WindowInsets.ime.getBottom(density)

    // Запоминаем наибольшую высоту вьюпорта, пока клавиатура скрыта.
    LaunchedEffect(viewSize.height, keyboardVisible, imeBottom) {
        // Only ever grows, so a temporary small measurement never lowers the reference height.
        if (!keyboardVisible && imeBottom == 0 && viewSize.height > 0) {
            idleViewH = maxOf(idleViewH, viewSize.height)
        }
    }

    // Часть вьюпорта, закрытая клавиатурой: по IME-инсету, а если его нет —
    // по тому, насколько вьюпорт сжался относительно высоты без клавиатуры.
    val kbShrunk = idleViewH > 0 && viewSize.height < idleViewH - 24
    val imeCoverPx = if (imeBottom > 0) imeBottom
        else if (keyboardVisible && kbShrunk) idleViewH - viewSize.height else 0

    // Runs once for each change of the toggle; the toggle is the single source of truth for
    // opening and closing the keyboard here.
    LaunchedEffect(keyboardVisible) {
        if (!keyboardVisible) {
            // закрытие: фиксируем момент (ловушка ниже не даст сразу переоткрыть
            // IME), гасим клавиатуру и через кадр возвращаем фокус на поверхность.
            lastKbCloseAt = System.currentTimeMillis()
            softKeyboard?.hide()
            imeBuffer = ""
            // The same frame-length pause precedes the focus request on both paths, giving the
            // focus change time to apply after the keyboard is hidden or shown.
            delay(32)
            // requestFocus throws when the requester is not attached to a focusable node, so the
            // failure is swallowed instead of crashing the screen.
            runCatching { surfaceFocus.requestFocus() }
        } else {
            // открытие: фокус на поле ввода и показ клавиатуры.
            imeBuffer = ""
            // The hidden text field is composed only while keyboardVisible is true, so this pause
            // gives it time to enter composition and attach imeFocus before focus is requested.
            delay(32)
            runCatching { imeFocus.requestFocus() }
            softKeyboard?.show()
        }
    }

    // Синхронизация тумблера клавиатуры с IME-инсетом. Сразу после нашего
    // закрытия (lastKbCloseAt) 500 мс IME тумблер не переоткрывает.
    LaunchedEffect(imeBottom) {
        // Example: after a close at time t, an inset that is still positive at t+300 ms (for
        // instance while the keyboard animates away) does not reopen the toggle.
        if (imeBottom > 0) {
            val sinceClose = System.currentTimeMillis() - lastKbCloseAt
            if (!keyboardVisible && sinceClose < 500) return@LaunchedEffect
            sawImeOpen = true
            if (!keyboardVisible) keyboardVisible = true
        } else if (sawImeOpen) {
            sawImeOpen = false
            if (keyboardVisible) keyboardVisible = false
        }
    }
    // Авто-клавиатура: курсор стал текстовым (cursorShapeId == 1) в пределах
    // 600 мс после нашего левого клика → показываем клавиатуру. Только показ,
    // скрытие здесь не делается.
    LaunchedEffect(state.cursorShapeId, lastLeftClickAt, autoKeyboard) {
        if (!autoKeyboard) return@LaunchedEffect
        // With no click recorded yet, a text cursor alone never opens the keyboard.
        if (lastLeftClickAt == 0L) return@LaunchedEffect
        if (state.cursorShapeId == CURSOR_SHAPE_IBEAM && !keyboardVisible) {
            val since = System.currentTimeMillis() - lastLeftClickAt
            // The range also rejects a negative interval, so a clock that steps backwards does not
            // trigger the keyboard.
            if (since in 0L..600L) keyboardVisible = true
        }
    }

    var toolbarPinned by remember { mutableStateOf(tokens.toolbarPinned) }
    val inputModeState = remember {
        // Any stored value other than "trackpad", including an unset one, starts in Direct mode.
        mutableStateOf(if (tokens.inputMode == "trackpad") RemoteInputMode.Trackpad else RemoteInputMode.Direct)
    }
    var inputMode by inputModeState
    // Cursor position in host-native pixels; it is clamped against nativeW and nativeH before
    // being sent.
    val localCursorXState = remember { mutableFloatStateOf(0f) }
    var localCursorX by localCursorXState
    val localCursorYState = remember { mutableFloatStateOf(0f) }
    var localCursorY by localCursorYState
    val lastTrackpadTapUpMsState = remember { mutableStateOf(0L) }
    // Тачпад: курсор «свой» после того, как мы поставили его в центр экрана хоста.
    val trackpadCursorOwnedState = remember { mutableStateOf(false) }
    var trackpadCursorOwned by trackpadCursorOwnedState
    val trackpadFingerDownState = remember { mutableStateOf(false) }
    var trackpadFingerDown by trackpadFingerDownState
    // Чувствительность тачпада в процентах
    var trackpadSensitivity by remember { mutableIntStateOf(tokens.trackpadSensitivity) }
    val trackpadGain = trackpadSensitivity / 100f

    // При входе в тачпад курсор снова центрируется (эффект ниже).
    LaunchedEffect(inputMode) {
        // Clearing ownership makes the next effect recenter the cursor each time trackpad mode is
        // entered.
        if (inputMode == RemoteInputMode.Trackpad) trackpadCursorOwned = false
    }

    // Прямой режим: локальный курсор следует за курсором хоста. Тачпад: если
    // курсор ещё не наш и палец не на экране — ставим его в центр экрана хоста.
    LaunchedEffect(inputMode, state.nativeW, state.nativeH, trackpadCursorOwned, trackpadFingerDown) {
        if (inputMode != RemoteInputMode.Trackpad) {
            if (state.hasCursorState) {
                localCursorX = state.cursorX.toFloat()
                localCursorY = state.cursorY.toFloat()
            }
            return@LaunchedEffect
        }
        // Waits for a known host size and a lifted finger, so the cursor never jumps to the centre
        // in the middle of a drag.
        if (!trackpadCursorOwned && !trackpadFingerDown && state.nativeW > 1 && state.nativeH > 1) {
            localCursorX = state.nativeW / 2f
            localCursorY = state.nativeH / 2f
            trackpadCursorOwned = true
            // Clamped to 0..size-1 and narrowed to Short for moveMouse; on a 1920×1080 host this
            // sends (960, 540).
            val x = localCursorX.roundToInt().coerceIn(0, state.nativeW - 1).toShort()
            val y = localCursorY.roundToInt().coerceIn(0, state.nativeH - 1).toShort()
            // The first argument is the button state; 0 here is the same no-button form used to
            // release after a tap.
            moveMouse(engine, 0, x, y)
        }
    }
    // Keyed on the host cursor coordinates, so in Direct mode the local cursor follows every host
    // update, while the effect above only reacts to mode and size changes.
    LaunchedEffect(state.cursorX, state.cursorY, state.hasCursorState, inputMode) {
        if (inputMode != RemoteInputMode.Trackpad && state.hasCursorState) {
            localCursorX = state.cursorX.toFloat()
            localCursorY = state.cursorY.toFloat()
        }
    }

    val frame = state.frame
    // Drawing a recycled Bitmap throws, so a recycled frame is treated the same as no frame.
    val frameOk = frame != null && !frame.isRecycled
    // Reconnect messages take priority even when a frame is still on screen; otherwise a valid
    // frame shows the connected text.
    val connectionText = when {
        state.message.startsWith("Восстановление") ||
            state.message.startsWith("Переподключение") -> state.message
        frameOk -> stringResource(R.string.remote_connected)
        state.status == SessionStatus.LinkCapped -> state.message
        else -> state.message.ifBlank { stringResource(R.string.remote_waiting_video) }
    }
    // Unlike the text above, LinkCapped is checked before frameOk here, so a capped link reports
    // Offline even while an old frame remains visible.
    val status = when {
        state.message.startsWith("Восстановление") ||
            state.message.startsWith("Переподключение") -> RemoteStatus.Reconnecting
        state.status == SessionStatus.LinkCapped -> RemoteStatus.Offline
        frameOk -> RemoteStatus.Connected
        else -> RemoteStatus.Waiting
    }
    val picture = pictureSize(frame?.width ?: 0, frame?.height ?: 0, state.nativeW, state.nativeH)
    val frameW = picture.width
    val frameH = picture.height
    // Forced to at least 1, so an unknown host size of 0 never reaches the keyboard pan
    // calculation as zero.
    val nativeW = state.nativeW.coerceAtLeast(1)
    val nativeH = state.nativeH.coerceAtLeast(1)

    // Первый подбор масштаба: как только известны размер вьюпорта и кадра,
    // а зум ещё не задан — вписываем кадр и центрируем его.
    LaunchedEffect(viewSize, frameW, frameH) {
        // The zoom <= 0 guard makes this a one-time fit; later changes to the viewport or frame
        // size leave a chosen zoom alone.
        if (viewSize.width > 0 && frameW > 0 && frameH > 0 && zoom <= 0f) {
            zoom = fitZoom(viewSize, frameW, frameH)
            displayMode = RemoteDisplayMode.Fit
            val contentW = frameW * zoom
            val contentH = frameH * zoom
            panOffset = centeredOrigin(viewSize, contentW, contentH)
        }
    }

    // Сообщаем хосту размер вьюпорта и выбранное качество; при смене любого
    // из них шлём подсказку заново.
    LaunchedEffect(quality, viewSize) {
        // No hint is sent before the viewport is measured; after that, every size or quality
        // change sends the hint again with quality.tradeoff.
        if (viewSize.width > 0 && viewSize.height > 0) {
            engine.sendEncodeHint(0, viewSize.width, viewSize.height, quality.tradeoff)
        }
    }

    // Пока зум не задан, используем масштаб «вписать».
    val effectiveZoom = if (zoom > 0f) zoom else fitZoom(viewSize, frameW, frameH)

    // Вьюпорт зоны показа: окно кадра с учётом зума, панорамы и перекрытия
    // клавиатурой.
    val viewport = computeViewport(
        viewSize,
        frameW,
        frameH,
        state.nativeW,
        state.nativeH,
        effectiveZoom,
        panOffset,
        imeCoverPx.toFloat(),
    )

    // При появлении клавиатуры панорамируем так, чтобы курсор удалённого ПК
    // остался над её краем; при скрытии возвращаем прежнюю вертикаль панорамы.
    LaunchedEffect(imeCoverPx, keyboardVisible, localCursorY, viewSize, frameW, frameH, effectiveZoom, nativeH) {
        val contentW = frameW * effectiveZoom
        val contentH = frameH * effectiveZoom
        if (keyboardVisible && imeCoverPx > 0) {
            // Saved only on the first run with the keyboard covering the view, so reruns while
            // typing do not overwrite the original position.
            if (panBeforeImeY == null) panBeforeImeY = panOffset.y
            val target = panOriginToKeepRemotePointAbove(
                panOffset,
                viewSize,
                contentW,
                contentH,
                nativeW,
                nativeH,
                localCursorY.roundToInt(),
                (viewSize.height - imeCoverPx).toFloat().coerceAtLeast(1f),
            )
            if (target != panOffset) panOffset = target
            return@LaunchedEffect
        }
        val restoreY = panBeforeImeY
        panBeforeImeY = null
        if (restoreY != null) {
            // The saved Y is clamped again because the viewport size or zoom may have changed
            // while the keyboard was open.
            panOffset = clampContentOrigin(Offset(panOffset.x, restoreY), viewSize, contentW, contentH)
        }
    }

    // Актуальные обработчики для жестов (pointerInput не перезапускается при их смене).
    val pinchZoomFn = rememberUpdatedState({ centroid: Offset, factor: Float ->
        applyPinchZoom(frameW, frameH, effectiveZoom, viewSizeState, panOffsetState, zoomState, displayModeState, centroid, factor) })
    val viewPanFn = rememberUpdatedState({ dx: Float, dy: Float ->
        applyViewPan(frameW, effectiveZoom, frameH, viewport, imeCoverPx, viewSizeState, panOffsetState, dx, dy) })
    // The sensitivity gain scales the finger travel that applyRelativeMove turns into cursor motion.
    val relativeMoveFn = rememberUpdatedState({ dx: Float, dy: Float, buttons: Int ->
        applyRelativeMove(trackpadGain, density, nativeW, nativeH, engine, trackpadCursorOwnedState, localCursorXState,
            localCursorYState, frameW, effectiveZoom, frameH, imeCoverPx, viewSizeState, panOffsetState, dx, dy, buttons) })
    val mapTouchFn = rememberUpdatedState({ pos: Offset -> mapToRemote(viewport, lastTouchState, pos) })
    val cursorFn = rememberUpdatedState({ cursorCoords(nativeW, nativeH, localCursorXState, localCursorYState) })
    // Stamps the click time that the auto-keyboard effect compares against its 600 ms window.
    val noteLeftClickFn = rememberUpdatedState({ lastLeftClickAt = System.currentTimeMillis() })
    val zoomNow = rememberUpdatedState(effectiveZoom)
    val fitNow = rememberUpdatedState(fitZoom(viewSize, frameW, frameH))
    val dens = density.density

    // The surface itself is focusable, so focus has somewhere to return when the hidden text field
    // goes away.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(if (state.frame == null) MaterialTheme.colorScheme.background else Color.Black)
            .clipToBounds()
            .focusRequester(surfaceFocus)
            .focusable()
            .onSizeChanged { viewSize = it }
            .pointerInput(inputMode, dens) {
                awaitEachGesture {
                    remoteTouchGestures(cursorFn, engine, mapTouchFn, zoomNow, fitNow, pinchZoomFn, dens, viewPanFn,
                        noteLeftClickFn, nativeW, nativeH, relativeMoveFn, inputModeState, trackpadFingerDownState,
                        lastTouchState, lastTrackpadTapUpMsState)
                }
            }
    ) {
        if (frameOk) {
            viewport?.let { vp ->
                key(state.frameSeq) {
                    Image(
                        bitmap = frame!!.asImageBitmap(),
                        contentDescription = stringResource(R.string.remote_desktop),
                        modifier = Modifier
                            .layout { measurable, constraints ->
                                val drawWidth = vp.drawW.roundToInt().coerceAtLeast(1)
                                val drawHeight = vp.drawH.roundToInt().coerceAtLeast(1)
                                val placeable = measurable.measure(Constraints.fixed(drawWidth, drawHeight))
                                layout(constraints.maxWidth, constraints.maxHeight, placementBlock = RemoteScreenPlaceAction(placeable, vp))
                            },
                        contentScale = ContentScale.FillBounds,
                    )
                }
            }
        } else {
            Column(modifier = Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                // A capped link shows only the error message, with no spinner, because no video is
                // expected.
                if (state.status == SessionStatus.LinkCapped) {
                    Text(state.message, modifier = Modifier.padding(24.dp), color = MaterialTheme.colorScheme.error)
                } else {
                    CircularProgressIndicator()
                    Spacer(Modifier.height(12.dp))
                    Text(connectionText, color = MaterialTheme.colorScheme.onBackground)
                }
            }
        }
        // Курсор удалённой мыши поверх кадра.
        HostCursorOverlay(
            viewport,
            localCursorX.roundToInt(),
            localCursorY.roundToInt(),
            inputMode == RemoteInputMode.Trackpad || state.hasCursorState,
            state.cursorShapeId,
            state.cursorShapes,
        )
        // The field exists only while the toggle is on, which is also what attaches imeFocus for
        // the open path above.
        if (keyboardVisible) {
            // Невидимое поле ввода для IME: изменения буфера уходят на хост
            // «дельтой» (новые символы / количество backspace).
            BasicTextField(
                value = imeBuffer,
                onValueChange = { newValue ->
                    // дельта относительно предыдущего буфера: общий префикс не трогаем
                    val common = newValue.commonPrefixWith(imeBuffer).length
                    val back = imeBuffer.length - common
                    if (back > 0) sendHostBackspace(engine, back)
                    if (newValue.length > common) sendHostText(engine, newValue.substring(common))
                    imeBuffer = if (newValue.length > 80) "" else newValue
                },
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(1.dp)
                    .alpha(0.01f)
                    .focusRequester(imeFocus)
                    // Клавиши, известные WinVkMap, уходят на хост как VK/скан-коды;
                    // остальные идут в поле ввода.
                    .onPreviewKeyEvent { ke ->
                        val vk = WinVkMap.fromKeyEvent(ke.nativeKeyEvent)
                            ?: return@onPreviewKeyEvent false  // обычная печать: дальше в поле ввода
                        // Both key-down and key-up events are sent, with the down flag saying
                        // which one it is.
                        val down = ke.nativeKeyEvent.action == android.view.KeyEvent.ACTION_DOWN
                        sendHostKey(engine, down, vk.first, vk.second)
                        true  // съели: в поле ввода НЕ идёт
                    },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text, imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = {
                    sendHostText(engine, "\n")
                    // Явное «готово»: гасим клавиатуру сразу.
                    softKeyboard?.hide()
                    keyboardVisible = false
                })
            )
        }
        // Затемнение на время переключения экрана хоста.
        if (monitorSwitching) {
            // Dims the picture by 30 % while a monitor switch is pending.
            Box(modifier = Modifier.matchParentSize().background(Color.Black.copy(alpha = 0.3f)))
        }
        // RemoteIslandActions is built from positional arguments, so the order of the values and
        // callbacks below must match its parameter order.
        RemoteToolbarIsland(
            RemoteIslandActions(
                displayMode,
                inputMode,
                keyboardVisible,
                autoKeyboard,
                quality,
                state.monitors.map { monitor ->
                    RemoteMonitor(
                        monitor.index,
                        "#${monitor.index + 1} ${monitor.w}×${monitor.h}" + (if (monitor.primary) " *" else ""),
                        monitor.index == state.activeMonitor,
                    )
                },
                monitorSwitching,
                toolbarPinned,
                status,
                connectionText,
                trackpadSensitivity,
                { value: Int ->
                    trackpadSensitivity = value.coerceIn(50, 300)
                    tokens.trackpadSensitivity = trackpadSensitivity
                },
                {
                    // Toggles between the Fit and ActualSize presets.
                    setDisplayPreset(
                        frameW, frameH, displayModeState, viewSizeState, zoomState, panOffsetState,
                        if (displayMode == RemoteDisplayMode.Fit) RemoteDisplayMode.ActualSize else RemoteDisplayMode.Fit
                    )
                },
                {
                    inputMode = if (inputMode == RemoteInputMode.Direct) RemoteInputMode.Trackpad else RemoteInputMode.Direct
                    // Stored as the same strings that are read back when the screen is created.
                    tokens.inputMode = if (inputMode == RemoteInputMode.Trackpad) "trackpad" else "direct"
                },
                { clickAt(state, engine, nativeW, nativeH, viewport, inputModeState, localCursorXState, localCursorYState, lastLeftClickAtState, lastTouchState, MouseButtons.LEFT) },
                { clickAt(state, engine, nativeW, nativeH, viewport, inputModeState, localCursorXState, localCursorYState, lastLeftClickAtState, lastTouchState, MouseButtons.RIGHT) },
                { keyboardVisible = !keyboardVisible },
                {
                    autoKeyboard = !autoKeyboard
                    tokens.autoKeyboard = autoKeyboard
                },
                {
                    // quality.next() picks the following quality level; its tradeoff is persisted
                    // and the hint effect resends it to the host.
                    val next = quality.next()
                    quality = next
                    tokens.encodeTradeoff = next.tradeoff
                },
                {
                    // Следующий экран хоста по кругу; повторно не жмём, пока идёт переключение.
                    val monitors = state.monitors
                    if (monitors.isNotEmpty() && !monitorSwitching) {
                        // Example with three monitors: if the active monitor sits at position 2
                        // the choice wraps to position 0; if it is not in the list, indexOfFirst
                        // gives -1, which is coerced to 0, and position 1 is chosen.
                        val current = monitors.indexOfFirst { it.index == state.activeMonitor }
                        val next = monitors[(current.coerceAtLeast(0) + 1) % monitors.size]
                        engine.selectMonitor(next.index)
                        // Records the current index to detect the host's acknowledgement and
                        // clears any older ack, so only a change after this request ends the
                        // switch.
                        monitorPrevActive = state.activeMonitor
                        monitorAckedAt = 0L
                        monitorSwitchStartedAt = System.currentTimeMillis()
                        monitorSwitching = true
                    }
                },
                onUploadLog,
                onDisconnect,
                {
                    // The pin state is persisted immediately, so it survives the next session.
                    toolbarPinned = !toolbarPinned
                    tokens.toolbarPinned = toolbarPinned
                },
            ),
            Modifier.align(Alignment.TopCenter),
        )
    }

}

/*
 * Turns touch gestures on a remote screen into viewport changes and input events sent through
 * SessionEngine. Compose state values hold the pan origin, zoom, display mode and virtual cursor
 * position, and the small read and write helpers are the only code here that touches them.
 * Relative moves update the cursor in remote pixel units, scroll the view to keep the cursor away
 * from the edges, then send a mouse move. Clicks use either the virtual cursor or the last direct
 * touch. Pinch, pan and preset changes all pass every new origin through clampContentOrigin or
 * centeredOrigin.
 */
// Remote screen helpers that read and write viewport size, content origin, touch position,
// cursor position and zoom, send keyboard input, and map, clamp and pan the remote view.

// ── State helpers ────────────────────────────────────────────────────────────

private fun readViewportSize(state: MutableState<IntSize>): IntSize = state.value

/**
 * Writing a MutableState notifies Compose readers of the new value, so each writer here can cause
 * recomposition of code that reads the same state.
 */
private fun writeViewportSize(
    state: MutableState<IntSize>,
    value: IntSize,
) {
    state.value = value
}

private fun readDisplayMode(state: MutableState<RemoteDisplayMode>): RemoteDisplayMode = state.value

private fun readZoom(state: MutableFloatState): Float = state.floatValue

private fun readPanOffset(state: MutableState<Offset>): Offset = state.value

private fun writePanOffset(
    state: MutableState<Offset>,
    value: Offset,
) {
    state.value = value
}

internal fun readTouchOffset(state: MutableState<Offset?>): Offset? = state.value

private fun readFlag44(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag45(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readText47(state: MutableState<String>): String = state.value

private fun readFlag50(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag51(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readQuality53(state: MutableState<RemoteQuality>): RemoteQuality = state.value

private fun readFlag56(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag57(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readLong59(state: MutableLongState): Long = state.longValue

private fun readLong62(state: MutableLongState): Long = state.longValue

private fun readInt65(state: MutableState<Int>): Int = state.value

private fun writeInt66(
    state: MutableState<Int>,
    value: Int,
) {
    state.value = value
}

private fun readLong68(state: MutableLongState): Long = state.longValue

private fun readFlag71(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag72(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readLong74(state: MutableLongState): Long = state.longValue

private fun readLong77(state: MutableLongState): Long = state.longValue

private fun readFloat80(state: MutableState<Float?>): Float? = state.value

private fun readIntState83(state: MutableIntState): Int = state.intValue

/**
 * Sends one key event: action 1 for press and 0 for release, with zero coordinates and the key
 * code and modifier bits passed straight through.
 */
private fun sendHostKey(engine: SessionEngine, pressed: Boolean, keyCode: Int, modifiers: Int) {
    engine.sendInput(InputEvent(InputEventType.Key, if (pressed) 1 else 0, 0, 0, keyCode, modifiers))
}

/**
 * Types text one character at a time, using the character code as the payload rather than a key
 * code; NUL characters are skipped.
 */
private fun sendHostText(engine: SessionEngine, text: String) {
    text.forEach { character ->
        if (character != '\u0000') {
            // Every character is sent as a press followed by a release, so the host sees two
            // KeyText events per character.
            engine.sendInput(InputEvent(InputEventType.KeyText, 1, 0, 0, 0, character.code))
            engine.sendInput(InputEvent(InputEventType.KeyText, 0, 0, 0, 0, character.code))
        }
    }
}

/**
 * A negative or zero count sends nothing, because count is raised to at least 0 before repeating.
 */
private fun sendHostBackspace(engine: SessionEngine, count: Int = 1) {
    repeat(count.coerceAtLeast(0)) {
        // 8 is the backspace key code
        sendHostKey(engine, true, 8, 0)
        sendHostKey(engine, false, 8, 0)
    }
}

private fun readFlag92(state: MutableState<Boolean>): Boolean = state.value

private fun writeFlag93(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

internal fun readInputMode(state: MutableState<RemoteInputMode>): RemoteInputMode = state.value

private fun readCursorX(state: MutableFloatState): Float = state.floatValue

private fun readCursorY(state: MutableFloatState): Float = state.floatValue

internal fun readLong104(state: MutableState<Long>): Long = state.value

internal fun writeLong105(
    state: MutableState<Long>,
    value: Long,
) {
    state.value = value
}

private fun readFlag107(state: MutableState<Boolean>): Boolean = state.value

private fun writeCursorOwned(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readFlag110(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlag111(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readIntState113(state: MutableIntState): Int = state.intValue

/**
 * Stores the touch point in touchOffset before mapping it, so the stored value changes even when
 * the result is null because there is no viewport.
 */
private fun mapToRemote(
    viewport: RemoteViewport?,
    touchOffset: MutableState<Offset?>,
    touch: Offset,
): Pair<Short, Short>? {
    setTouchOffset(touchOffset, touch)
    return viewport?.mapTouchToRemote(touch)
}

// ── Virtual cursor helpers ────────────────────────────────────────────────────

private fun cursorCoords(
    nativeWidth: Int,
    nativeHeight: Int,
    cursorX: MutableFloatState,
    cursorY: MutableFloatState,
): Pair<Short, Short> =
    Pair(
        readCursorX(cursorX)
            .roundToInt()
            .coerceIn(0, nativeWidth - 1)
            .toShort(),
        readCursorY(cursorY)
            .roundToInt()
            .coerceIn(0, nativeHeight - 1)
            .toShort(),
    )

/**
 * Shifts the pan origin so the virtual cursor stays at least the edge margin inside the visible
 * area. The view only moves along an axis where the scaled content is larger than the viewport.
 */
private fun edgeScrollToCursor(
    contentWidth: Int,
    zoom: Float,
    contentHeight: Int,
    density: Density,
    bottomInset: Int,
    nativeWidth: Int,
    nativeHeight: Int,
    viewportSize: MutableState<IntSize>,
    panOffset: MutableState<Offset>,
    cursorX: MutableFloatState,
    cursorY: MutableFloatState,
) {
    // With no measured viewport there is no visible area to scroll within, so nothing is changed.
    if (readViewportSize(viewportSize).width <= 0 ||
        readViewportSize(viewportSize).height <= 0
    ) {
        return
    }
    val fullScaledWidth = contentWidth * zoom
    val fullScaledHeight = contentHeight * zoom
    // Keep the cursor at least 100dp away from the viewport edges
    val edgeScrollPx = density.density * 100f
    // The stored origin is clamped before use, so an out-of-range origin does not skew where the
    // cursor is placed on screen.
    val fixedOrigin = readPanOffset(panOffset)
    val origin =
        clampContentOrigin(
            fixedOrigin,
            readViewportSize(viewportSize),
            fullScaledWidth,
            fullScaledHeight,
            bottomInset.toFloat(),
        )
    // The cursor position becomes a 0..1 fraction of the native size, which is then scaled by the
    // zoomed content size to get its screen position.
    val fracX = (readCursorX(cursorX) / nativeWidth).coerceIn(0f, 1f)
    val fracY = (readCursorY(cursorY) / nativeHeight).coerceIn(0f, 1f)
    val cursorScreenX = origin.x + fracX * fullScaledWidth
    val cursorScreenY = origin.y + fracY * fullScaledHeight
    // The bottom inset is taken off the vertical space, and the result is kept at 1 or more so later
    // comparisons still work when the inset fills the viewport.
    val visibleHeight = (readViewportSize(viewportSize).height - bottomInset).toFloat().coerceAtLeast(1f)

    var scrollX = 0f
    var scrollY = 0f
    // For example, at density 2 the margin is 200px; in a 1000px-wide viewport a cursor at x=900
    // passes the 800 limit, so scrollX is 800−900 = −100 and the content moves 100px left.
    if (fullScaledWidth > readViewportSize(viewportSize).width) {
        if (cursorScreenX < edgeScrollPx) {
            scrollX = edgeScrollPx - cursorScreenX
        } else if (cursorScreenX > readViewportSize(viewportSize).width - edgeScrollPx) {
            scrollX = (readViewportSize(viewportSize).width - edgeScrollPx) - cursorScreenX
        }
    }
    if (fullScaledHeight > visibleHeight) {
        if (cursorScreenY < edgeScrollPx) {
            scrollY = edgeScrollPx - cursorScreenY
        } else if (cursorScreenY > visibleHeight - edgeScrollPx) {
            scrollY = (visibleHeight - edgeScrollPx) - cursorScreenY
        }
    }
    // The origin is written only when a scroll is needed, and it is clamped again so the scroll
    // cannot move the content past its allowed bounds.
    if (scrollX != 0f || scrollY != 0f) {
        writePanOffset(
            panOffset,
            clampContentOrigin(
                Offset(origin.x + scrollX, origin.y + scrollY),
                readViewportSize(viewportSize),
                fullScaledWidth,
                fullScaledHeight,
                bottomInset.toFloat(),
            ),
        )
    }
}

/**
 * Moves the virtual cursor by a screen delta converted to dp, so finger travel feels the same at
 * any density. For example, 30px at density 3 moves the cursor 10 remote pixels, times the
 * sensitivity gain.
 */
private fun applyRelativeMove(
    gain: Float,
    density: Density,
    nativeWidth: Int,
    nativeHeight: Int,
    engine: SessionEngine,
    cursorOwned: MutableState<Boolean>,
    cursorX: MutableFloatState,
    cursorY: MutableFloatState,
    contentWidth: Int,
    zoom: Float,
    contentHeight: Int,
    bottomInset: Int,
    viewportSize: MutableState<IntSize>,
    panOffset: MutableState<Offset>,
    dx: Float,
    dy: Float,
    buttons: Int,
) {
    val scale = gain / density.density
    // The ownership flag is set to true here and is never cleared by this function.
    writeCursorOwned(cursorOwned, true)
    // The cursor is kept within 0..native−1 on each axis, which matches the range cursorCoords
    // rounds into.
    setCursorX(
        cursorX,
        (readCursorX(cursorX) + dx * scale).coerceIn(0f, (nativeWidth - 1).toFloat()),
    )
    setCursorY(
        cursorY,
        (readCursorY(cursorY) + dy * scale).coerceIn(0f, (nativeHeight - 1).toFloat()),
    )
    // Edge scrolling runs after the cursor update so it works from the new cursor position.
    edgeScrollToCursor(
        contentWidth,
        zoom,
        contentHeight,
        density,
        bottomInset,
        nativeWidth,
        nativeHeight,
        viewportSize,
        panOffset,
        cursorX,
        cursorY,
    )
    // The move is sent with the rounded and clamped cursor position, along with any buttons
    // currently held.
    val (remoteX, remoteY) = cursorCoords(nativeWidth, nativeHeight, cursorX, cursorY)
    moveMouse(engine, buttons, remoteX, remoteY)
}

private fun clickAt(
    state: SessionUiState,
    engine: SessionEngine,
    nativeWidth: Int,
    nativeHeight: Int,
    viewport: RemoteViewport?,
    inputMode: MutableState<RemoteInputMode>,
    cursorX: MutableFloatState,
    cursorY: MutableFloatState,
    lastLeftClickAt: MutableLongState,
    touchOffset: MutableState<Offset?>,
    buttons: Int,
) {
    // Clicks go to the virtual cursor in Trackpad mode or when the session reports cursor state;
    // otherwise they go to a touch point on screen.
    val useVirtualCursor =
        readInputMode(
            inputMode,
        ) == RemoteInputMode.Trackpad || state.hasCursorState
    var directTouch: Offset? = null
    val (remoteX, remoteY) =
        if (useVirtualCursor) {
            cursorCoords(nativeWidth, nativeHeight, cursorX, cursorY)
        } else {
            // The last touch is used if there is one, otherwise the viewport centre; with neither,
            // the function returns and no click is sent.
            val touch = readTouchOffset(touchOffset) ?: viewport?.centerTouch() ?: return
            directTouch = touch
            // If the direct mapping gives null, mapToRemote stores the touch and tries again; a
            // second null ends the click without sending anything.
            viewport?.mapTouchToRemote(touch) ?: mapToRemote(viewport, touchOffset, touch) ?: return
        }
    // Because directTouch is only set in the touch branch, a null value shows that the click used
    // the virtual cursor.
    val logMessage =
        if (directTouch == null) {
            "toolbar-click mode=trackpad btn=$buttons remote=${remoteX.toInt()},${remoteY.toInt()} native=${nativeWidth}x$nativeHeight"
        } else {
            "toolbar-click mode=direct btn=$buttons touch=${directTouch.x},${directTouch.y} remote=${remoteX.toInt()},${remoteY.toInt()}"
        }
    engine.uiLog(
        "input",
        logMessage,
    )
    clickMouse(
        engine,
        buttons,
        remoteX,
        remoteY,
    )
    // The click time is recorded only when buttons is exactly 1.
    if (buttons == MouseButtons.LEFT) {
        setLastClickTime(lastLeftClickAt, System.currentTimeMillis())
    }
}

/**
 * Pans by moving the current viewport's left and top by dx and dy, clamped to the zoomed content.
 * Nothing changes when there is no viewport.
 */
private fun applyViewPan(
    contentWidth: Int,
    zoom: Float,
    contentHeight: Int,
    viewport: RemoteViewport?,
    bottomInset: Int,
    viewportSize: MutableState<IntSize>,
    panOffset: MutableState<Offset>,
    dx: Float,
    dy: Float,
) {
    val fullScaledWidth = contentWidth * zoom
    val fullScaledHeight = contentHeight * zoom
    val pannedViewport = viewport ?: return
    writePanOffset(
        panOffset,
        clampContentOrigin(
            Offset(pannedViewport.left + dx, pannedViewport.top + dy),
            readViewportSize(viewportSize),
            fullScaledWidth,
            fullScaledHeight,
            bottomInset.toFloat(),
        ),
    )
}

private fun applyPinchZoom(
    contentWidth: Int,
    contentHeight: Int,
    zoom: Float,
    viewportSize: MutableState<IntSize>,
    panOffset: MutableState<Offset>,
    zoomState: MutableFloatState,
    displayMode: MutableState<RemoteDisplayMode>,
    focusPx: Offset,
    zoomChange: Float,
) {
    // An unmeasured viewport or empty content would give meaningless zoom limits, so the pinch is
    // ignored.
    if (contentWidth <= 0 || contentHeight <= 0 || readViewportSize(viewportSize).width <= 0) {
        return
    }
    val newZoom =
        (zoom * zoomChange).coerceIn(
            minZoom(readViewportSize(viewportSize), contentWidth, contentHeight),
            maxZoom(readViewportSize(viewportSize), contentWidth, contentHeight),
        )
    // Changes under 0.0001 are dropped, so a pinch stuck at a zoom limit leaves origin and mode as
    // they are.
    if (abs(newZoom - zoom) < 0.0001f) return
    val fitZoomValue = fitZoom(readViewportSize(viewportSize), contentWidth, contentHeight)
    // At or below fit zoom, the content is centred. Above fit zoom, panAfterZoom works out the
    // origin from the old and new zoom, the current origin and the pinch focus point.
    val fixedOrigin =
        if (newZoom <= fitZoomValue + 0.0001f) {
            centeredOrigin(
                readViewportSize(viewportSize),
                contentWidth * newZoom,
                contentHeight * newZoom,
            )
        } else {
            panAfterZoom(
                readViewportSize(viewportSize),
                contentWidth,
                contentHeight,
                zoom,
                newZoom,
                readPanOffset(panOffset),
                focusPx,
            )
        }
    writePanOffset(panOffset, fixedOrigin)
    setZoom(zoomState, newZoom)
    // The mode follows whichever preset the new zoom is closer to, and a tie goes to ActualSize.
    // For example, zoom 0.8 with fit 0.5 gives distances 0.2 and 0.3, so the mode is ActualSize.
    setDisplayMode(
        displayMode,
        if (abs(newZoom - 1f) <= abs(newZoom - fitZoomValue)) {
            RemoteDisplayMode.ActualSize
        } else {
            RemoteDisplayMode.Fit
        },
    )
}

/**
 * Applies a preset's zoom and recentres the content; unlike pinch, the preset zoom is not held
 * within minZoom and maxZoom.
 */
private fun setDisplayPreset(
    contentWidth: Int,
    contentHeight: Int,
    displayMode: MutableState<RemoteDisplayMode>,
    viewportSize: MutableState<IntSize>,
    zoomState: MutableFloatState,
    panOffset: MutableState<Offset>,
    mode: RemoteDisplayMode,
) {
    setDisplayMode(displayMode, mode)
    val nextZoom =
        when (mode) {
            RemoteDisplayMode.Fit -> fitZoom(readViewportSize(viewportSize), contentWidth, contentHeight)
            RemoteDisplayMode.ActualSize -> actualZoom()
        }
    setZoom(zoomState, nextZoom)
    // The zoom state is read back after setZoom, so the centring uses the preset zoom that was
    // just applied and not an older value.
    writePanOffset(
        panOffset,
        centeredOrigin(
            readViewportSize(viewportSize),
            contentWidth * readZoom(zoomState),
            contentHeight * readZoom(zoomState),
        ),
    )
}

/*
 * Draws the remote host's mouse cursor over the remote screen view and provides one-line setters
 * for Compose state holders. HostCursorOverlay maps the cursor's remote coordinates through the
 * viewport, then picks a cursor shape from the supplied map. If a usable bitmap exists, it scales
 * that bitmap and its hotspot to the drawn size. Otherwise it paints a simple circular marker.
 * Each setter writes a single value into its state holder, so composables that read that holder
 * recompose.
 */
/**
 * Draws nothing when hidden, when there is no viewport, or when mapRemoteToView returns null for
 * the cursor position.
 */
@Composable
private fun HostCursorOverlay(
    viewport: RemoteViewport?,
    cursorX: Int,
    cursorY: Int,
    visible: Boolean,
    shapeId: Int,
    shapes: Map<Int, RemoteCursorShape>,
) {
    if (!visible || viewport == null) return
    val viewPos = viewport.mapRemoteToView(cursorX, cursorY) ?: return

    // Fall back to the default shape, then to any known shape.
    val shape = shapes[shapeId]
        ?: shapes[0]
        ?: shapes.values.firstOrNull()

    // Drawing a recycled Android Bitmap throws, so a recycled shape is treated like a missing one
    // and control falls through to the drawn marker.
    if (shape != null && !shape.bitmap.isRecycled) {
        val bmp = shape.bitmap
        // Scale the cursor image and its hotspot from remote pixels to drawn pixels.
        val scaleX = viewport.drawW / viewport.nativeW.coerceAtLeast(1)
        // coerceAtLeast(1) keeps the divisor non-zero while the remote size is still unknown or
        // reported as zero.
        val scaleY = viewport.drawH / viewport.nativeH.coerceAtLeast(1)
        // Example: with drawW 960 and nativeW 1920, scaleX is 0.5, so a hotspot at remote x 10
        // becomes 5 drawn pixels.
        val hotScreenX = shape.hotX * scaleX
        val hotScreenY = shape.hotY * scaleY
        // Clamped to at least one pixel so a very small scale never yields a zero-sized image.
        val targetW = (bmp.width * scaleX).coerceAtLeast(1f)
        val targetH = (bmp.height * scaleY).coerceAtLeast(1f)

        // The offset subtracts the scaled hotspot so the hotspot pixel, not the bitmap's corner,
        // lands on the mapped point. requiredSize ignores parent constraints, and FillBounds
        // stretches the image to exactly the target size, converted from pixels to dp.
        Image(
            bitmap = bmp.asImageBitmap(),
            contentDescription = stringResource(R.string.remote_cursor_overlay),
            modifier = Modifier
                .offset { IntOffset((viewPos.x - hotScreenX).roundToInt(), (viewPos.y - hotScreenY).roundToInt()) }
                .requiredSize(
                    width = with(LocalDensity.current) { targetW.toDp() },
                    height = with(LocalDensity.current) { targetH.toDp() },
                ),
            contentScale = ContentScale.FillBounds,
        )
        // Returning here ensures the bitmap cursor and the fallback marker are never both drawn.
        return
    }

    // Fallback marker used when no shape is known or the chosen bitmap is recycled.
    Canvas(
        modifier = Modifier
            .offset { IntOffset(viewPos.x.roundToInt(), viewPos.y.roundToInt()) }
            .size(20.dp),
    ) {
        val cx = size.width / 2f
        val cy = size.height / 2f
        // The outer circle stays 2 pixels inside the canvas edge, so with a 20 dp canvas it fits
        // within the box.
        drawCircle(
            color = RemoteCursorRingColor,
            radius = size.minDimension / 2f - 2f,
            center = Offset(cx, cy),
        )
        // The centre dot has a fixed 4 pixel radius, regardless of screen density.
        drawCircle(
            color = RemoteCursorFillColor,
            radius = 4f,
            center = Offset(cx, cy),
        )
    }
}

internal fun setSessionUiState(state: MutableState<SessionUiState>, value: SessionUiState) { state.value = value }
private fun setConnectText(state: MutableState<String>, value: String) { state.value = value }
private fun setPasswordText(state: MutableState<String>, value: String) { state.value = value }
private fun setDisplayMode(state: MutableState<RemoteDisplayMode>, value: RemoteDisplayMode) { state.value = value }
/**
 * The Float, Long and Int setters write the primitive field of specialised state holders, which
 * avoids boxing. setRemoteBoxedFloat is the boxed MutableState<Float> counterpart.
 */
private fun setZoom(state: MutableFloatState, value: Float) { state.floatValue = value }
internal fun setRemoteOffset(state: MutableState<Offset>, value: Offset) { state.value = value }
internal fun setTouchOffset(state: MutableState<Offset?>, value: Offset?) { state.value = value }
private fun setRemoteText(state: MutableState<String>, value: String) { state.value = value }
private fun setQuality(state: MutableState<RemoteQuality>, value: RemoteQuality) { state.value = value }
private fun setRemoteLong1(state: MutableLongState, value: Long) { state.longValue = value }
private fun setRemoteLong2(state: MutableLongState, value: Long) { state.longValue = value }
private fun setRemoteLong3(state: MutableLongState, value: Long) { state.longValue = value }
private fun setRemoteLong4(state: MutableLongState, value: Long) { state.longValue = value }
private fun setLastClickTime(state: MutableLongState, value: Long) { state.longValue = value }
private fun setRemoteBoxedFloat(state: MutableState<Float>, value: Float) { state.value = value }
private fun setRemoteInt1(state: MutableIntState, value: Int) { state.intValue = value }
private fun setInputMode(state: MutableState<RemoteInputMode>, value: RemoteInputMode) { state.value = value }
private fun setCursorX(state: MutableFloatState, value: Float) { state.floatValue = value }
private fun setCursorY(state: MutableFloatState, value: Float) { state.floatValue = value }
private fun setRemoteInt2(state: MutableIntState, value: Int) { state.intValue = value }

/**
 * The top byte 0xCC is the alpha, so the colour is white at about 80 percent opacity (204 of 255).
 */
private val RemoteCursorRingColor = Color(0xCCFFFFFF)

private val RemoteCursorFillColor = Color(0xCCFFFFFF)
