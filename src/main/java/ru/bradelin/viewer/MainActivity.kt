/*
 * Runs one remote-desktop viewer window. Once the current terms are accepted, it builds a
 * SessionEngine or takes over the one a recreated activity left behind, wires clipboard and
 * session observers, and draws a session menu above the main app root. Two companion maps, shared
 * by every instance in the process, hold each window's switcher title and unread flag by task id,
 * so every window's menu can list and raise the others. While a remote session is live, physical
 * keys are translated and sent to the engine as key input. Support logs gather viewer, host and
 * crash data, upload after sign-in, and are kept for a retry on resume when sending fails.
 */
package ru.bradelin.viewer

import android.Manifest
import android.app.ActivityManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.projection.MediaProjectionConfig
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.KeyEvent
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.bradelin.viewer.auth.AuthClient
import ru.bradelin.viewer.host.HostClipboardBridge
import ru.bradelin.viewer.host.HostController
import ru.bradelin.viewer.media.InputEvent
import ru.bradelin.viewer.media.InputEventType
import ru.bradelin.viewer.media.WinVkMap
import ru.bradelin.viewer.net.BradeLinHttp
import ru.bradelin.viewer.session.HostUiState
import ru.bradelin.viewer.session.SessionEngine
import ru.bradelin.viewer.session.SessionStatus
import ru.bradelin.viewer.session.SessionUiState
import ru.bradelin.viewer.ui.BradeLinAppRoot
import ru.bradelin.viewer.ui.HostActions
import ru.bradelin.viewer.ui.LegalConsentScreen
import ru.bradelin.viewer.ui.LegalDocuments
import ru.bradelin.viewer.ui.LegalDocumentsScreen

class MainActivity : ComponentActivity() {

    /**
     * Assigned only in initializeSession, so it stays unset until the terms are accepted; every
     * lifecycle callback checks isInitialized before touching it.
     */
    private lateinit var engine: SessionEngine
    /**
     * Last (status, askHostPassword, hostAcceptedPending) triple handled; state updates that leave
     * all three unchanged do not touch the title or the flags.
     */
    private var lastEvent: Triple<SessionStatus, Boolean, Boolean>? = null
    private lateinit var tokens: TokenStore

    // Keeps this task's switcher label and attention dot in step with the session.
    private val sessionObserver: (SessionUiState) -> Unit = { state ->
        val event = Triple(state.status, state.askHostPassword, state.hostAcceptedPending)
        if (event != lastEvent) {
            // Recorded before any side effects, so a repeat of the same triple is ignored from
            // here on.
            lastEvent = event
            HostClipboardBridge.viewerStateChanged(engine)
            // The flag is raised only while this window lacks focus. For example, if status turns
            // Error while the user is in another window, unread[taskId] becomes true and the
            // caption gains a dot until onWindowFocusChanged clears it.
            if (!hasWindowFocus() && (state.askHostPassword || state.hostAcceptedPending ||
                    state.status in setOf(SessionStatus.Streaming, SessionStatus.Error, SessionStatus.Ended))) {
                unread[taskId] = true
            }
            // Falls back to the new-session label while no peer host id is known.
            titles[taskId] = engine.peerHostPublicId().ifBlank { getString(R.string.session_new) }
            updateTaskCaption()
        }
    }

    /**
     * The result callback is empty, so the app carries on the same way whether notifications are
     * granted or refused.
     */
    private val notificationsPermission: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    private val projectionConsent: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK && result.data != null) {
                HostController.onProjectionGranted(this, result.resultCode, result.data!!)
                // Called only after the grant has been handed to HostController.
                HostController.goOnline(this)
            }
        }

    private fun updateTaskCaption() {
        // Leaves the task description untouched until this task has a title; an unread task's
        // label is prefixed with a dot.
        val title = titles[taskId] ?: return
        @Suppress("DEPRECATION")
        setTaskDescription(ActivityManager.TaskDescription(
            if (unread[taskId] == true) "● $title" else title))
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus reaches the clipboard bridge only once the engine exists; before that,
        // initializeSession reports focus itself.
        if (::engine.isInitialized) HostClipboardBridge.focus(engine, hasFocus)
        // remove returns non-null only if a flag was present, so the caption is rewritten only
        // when a dot actually goes away.
        if (hasFocus) unread.remove(taskId)?.also { updateTaskCaption() }
    }

    // The engine survives a configuration change instead of being rebuilt.
    override fun onRetainCustomNonConfigurationInstance(): Any? =
        if (::engine.isInitialized) engine else null

    /** Opens another window of the app in its own task, next to this one. */
    fun newSessionWindow() {
        // NEW_DOCUMENT with MULTIPLE_TASK makes a fresh task on every call instead of reusing one,
        // and LAUNCH_ADJACENT asks for placement beside this window in multi-window mode.
        startActivity(Intent(this, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NEW_DOCUMENT
                or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT))
    }

    @Composable
    private fun SessionMenu() {
        // The dropdown state is lost on recreation, but the clipboard dialog's open state is saved
        // and survives it.
        var open by remember { mutableStateOf(false) }
        var settingsOpen by rememberSaveable { mutableStateOf(false) }
        // Whether any other window of the app has something new to look at.
        val peerUnread = unread.any { it.key != taskId && it.value }
        var sustainedPeerUnread by remember { mutableStateOf(false) }
        // The effect restarts on every change of peerUnread. A true value is confirmed only after
        // a one-second delay, and a change back to false before that cancels the wait and clears
        // the flag, so brief flickers do not light the button's dot.
        LaunchedEffect(peerUnread) {
            if (peerUnread) {
                delay(1_000)
                sustainedPeerUnread = true
            } else sustainedPeerUnread = false
        }
        // Name of a viewer waiting for this device's approval as a host, if any.
        var viewerName by remember {
            // Seeded from the controller's last state, so a request already waiting when the menu
            // composes shows at once.
            mutableStateOf(HostController.lastState.takeIf { it.awaitingApproval }?.viewerName)
        }
        DisposableEffect(Unit) {
            val forwardViewerState: (HostUiState) -> Unit = { newState ->
                viewerName = newState.viewerName.takeIf { newState.awaitingApproval }
            }
            // The same lambda instance is registered and later removed, so disposal detaches
            // exactly this menu's observer.
            HostController.observe(forwardViewerState)
            onDispose { HostController.removeObserver(forwardViewerState) }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(contentAlignment = Alignment.TopStart) {
            TextButton(onClick = { open = true }) {
                Text((if (peerUnread && sustainedPeerUnread) "● " else "") + stringResource(R.string.session_menu))
            }
            DropdownMenu(open, { open = false }) {
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.session_new)) },
                    onClick = { open = false; newSessionWindow() })
                // Iterates a copy of the shared map. This window is listed too but disabled;
                // inside the loop, taskId is the entry's id, which is why the current task is read
                // through this@MainActivity.
                titles.toList().forEach { (taskId, title) -> DropdownMenuItem(
                    text = {
                        Text((if (unread[taskId] == true) "● " else "") + title)
                    },
                    onClick = {
                        open = false
                        getSystemService(ActivityManager::class.java)?.appTasks
                            ?.firstOrNull {
                                // Moves the app task whose id matches the chosen entry to the
                                // front; if no task matches, nothing happens.
                                @Suppress("DEPRECATION")
                                it.taskInfo.id == taskId
                            }
                            ?.moveToFront()
                    },
                    // The current window cannot be switched to.
                    enabled = taskId != this@MainActivity.taskId)
                }
            }
            }
            TextButton(onClick = { settingsOpen = true }) { Text("📋") }
            if (settingsOpen) ClipboardSettings { settingsOpen = false }
            if (viewerName != null) {
                // Weight gives the waiting viewer's name the rest of the row, cut to one line,
                // with the two buttons after it.
                Text(viewerName.orEmpty(), modifier = Modifier.weight(1f), maxLines = 1)
                TextButton(HostController::acceptIncoming) { Text(stringResource(R.string.host_incoming_accept)) }
                TextButton(HostController::rejectIncoming) { Text(stringResource(R.string.host_incoming_reject)) }
            }
        }
    }

    @Composable
    private fun ClipboardSettings(close: () -> Unit) {
        // Resolved in the composable scope and then handed to the dialog text.
        val hint = stringResource(R.string.clipboard_forwarding_hint)
        AlertDialog(
            onDismissRequest = close,
            confirmButton = {
                TextButton(close) { Text(stringResource(R.string.cancel)) }
            },
            title = { Text(stringResource(R.string.clipboard_forwarding)) },
            text = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(hint, modifier = Modifier.weight(1f))
                    Switch(HostClipboardBridge.forwardingEnabled, HostClipboardBridge::setForwarding)
                }
            })
    }

    /**
     * Only launches the consent screen; the outcome arrives in projectionConsent, which records
     * the grant and goes online. Starting and refreshing a share both use it.
     */
    private fun requestProjection() {
        val projectionManager = getSystemService(MediaProjectionManager::class.java)
        // Android 14 lets the consent dialog offer the whole default display.
        if (Build.VERSION.SDK_INT >= 34) {
            // On API 34 and above, the intent is built with a config for the default display.
            val config = MediaProjectionConfig.createConfigForDefaultDisplay()
            projectionConsent.launch(projectionManager.createScreenCaptureIntent(config))
        } else projectionConsent.launch(projectionManager.createScreenCaptureIntent())
    }

    /**
     * Each entry is a lambda run when the UI calls it, so checks such as overlayEnabled read the
     * state at that moment.
     */
    private fun hostActions() = HostActions(
        onStart = ::requestProjection,
        onStop = { HostController.goOffline(this) },
        onRequestProjection = ::requestProjection,
        onOpenAccessibilitySettings = { startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) },
        onOpenOverlaySettings = {
            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))) },
        accessibilityEnabled = { HostController.accessibilityConnected() },
        overlayEnabled = { Settings.canDrawOverlays(this) },
        isOnline = { HostController.isOnline() },
        onUploadLog = ::uploadSupportLog)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Nothing of the session is set up until the current terms have been accepted.
        val legal = LegalDocuments(this)
        // When the terms are already accepted, the session is set up before setContent, so engine
        // and tokens exist at first composition.
        val legalAccepted = legal.acceptedCurrentTerms()
        if (legalAccepted) initializeSession()

        setContent {
            // Seeded from the check on each onCreate, so the composed state follows the stored
            // acceptance.
            var accepted by rememberSaveable { mutableStateOf(legalAccepted) }
            var legalOpen by rememberSaveable { mutableStateOf(false) }
            when {
                // initializeSession runs before accepted flips, so the recomposition that shows
                // SessionContent finds engine and tokens already set.
                !accepted -> LegalConsentScreen(legal, onDecline = OnDeclineAction(this@MainActivity), onAccepted = {
                    initializeSession()
                    accepted = true
                })
                legalOpen -> LegalDocumentsScreen(legal, onBack = { legalOpen = false })
                else -> SessionContent { legalOpen = true }
            }
        }
    }

    fun initializeSession() {
        maybeRequestNotifications()
        // Must precede everything that reads tokens, including the id and token setup at the end
        // of this method.
        tokens = TokenStore.open(this)
        // May be null; the new engine then gets a null socket factory as well.
        val carryingNetwork = BradeLinHttp.bindProcessNetwork(applicationContext)
        val app = application as BradeLinApp
        // A recreated activity keeps the engine of the one it replaces.
        engine = lastCustomNonConfigurationInstance as? SessionEngine
            ?: SessionEngine(AuthClient(http = BradeLinHttp.authTransport(), network = carryingNetwork,
                    transport = app.cronetAuth), carryingNetwork?.socketFactory)
        HostClipboardBridge.initialize(this)
        // Captured in a local so the clipboard handler always refers to this engine.
        val session = engine
        session.onClipboard = ClipboardPacketHandler(session)
        // The observer reads engine, which is assigned by this point.
        session.observe(sessionObserver)
        // If the window was already focused, onWindowFocusChanged may have run while engine was
        // unset and skipped the bridge, so focus is reported here.
        if (hasWindowFocus()) HostClipboardBridge.focus(session, true)
        engine.setViewerPublicId(tokens.viewerPublicId())
        HostController.setPublicId(tokens.viewerPublicId())
        engine.setViewerAppInfo(BuildConfig.VERSION_NAME, "android")
        // Stored tokens reach the auth client only when an access token is present.
        if (tokens.accessToken.isNotEmpty()) {
            engine.authClient().setTokens(tokens.accessToken, tokens.refreshToken)
        }
    }

    @Composable
    fun SessionContent(onOpenLegal: () -> Unit) {
        val owner = LocalLifecycleOwner.current
        // While this content is composed, every ON_RESUME tries to send a pending log and checks
        // the live session's link; the observer is removed on dispose.
        DisposableEffect(owner) {
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_RESUME) { flushPendingSupportLog(); engine.onAppResume() }
            }
            owner.lifecycle.addObserver(observer)
            onDispose { owner.lifecycle.removeObserver(observer) }
        }
        Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
            SessionMenu()
            Box(modifier = Modifier.weight(1f)) {
                // Host controls are passed only while the host role is enabled; otherwise the root
                // gets null.
                BradeLinAppRoot(engine, tokens, ::uploadSupportLog, onOpenLegal,
                    if (HostController.isEnabled()) hostActions() else null)
            }
        }
    }

    private fun sessionLogBody(): String {
        val crash = BradeLinApp.readLastCrash(application)
        // Builds key=value header lines, for example "viewer_public_id=…\ninstall_id=…", then a
        // "---" line and the engine log, followed by optional host, crash and pending sections.
        val body = StringBuilder("viewer_public_id=").apply {
            append(tokens.viewerPublicId()).append("\ninstall_id=")
            append(tokens.installId()).append("\napp_version=${BuildConfig.VERSION_NAME}\n")
            val host = engine.peerHostPublicId()
            // The peer line is added only when a host id is known.
            if (host.isNotBlank()) append("peer_host_id=").append(host).append('\n')
            append("---\n")
            append(engine.sessionLogText())
            // The host side's diagnostics, if this device is set up as a host.
            if (HostController.isEnabled()) {
                append("\n\n--- host role ---\n")
                append(HostController.diagnostics()).append('\n')
                val hostPart = HostController.engineOrNull()?.sessionLogText()
                // A placeholder stands in when the host engine is absent or its log is blank.
                append(if (hostPart.isNullOrBlank()) "(host engine never started)" else hostPart)
            }
            if (!crash.isNullOrBlank()) append("\n\n--- last crash ---\n").append(crash)
            // The pending log is folded into the new body, which is why a later success clears
            // both it and the crash record.
            val pending = BradeLinApp.readPendingLog(application)
            if (!pending.isNullOrBlank()) {
                append("\n\n--- earlier log, kept while it could not be sent ---\n").append(pending)
            }
        }
        return body.toString()
    }

    // Empty on success, otherwise the reason signing in failed.
    private suspend fun ensureAuth(): String {
        val auth = engine.authClient()
        // Stored tokens are re-applied first; the login itself runs on the IO dispatcher.
        if (tokens.accessToken.isNotEmpty()) auth.setTokens(tokens.accessToken, tokens.refreshToken)
        return withContext(Dispatchers.IO) { auth.ensureLogin(tokens) }
    }

    private suspend fun sendLog(publicId: String, content: String): Result<Unit> {
        // The process network is re-bound on every send and given to the auth client before
        // sign-in.
        val network = withContext(Dispatchers.IO) { BradeLinHttp.bindProcessNetwork(applicationContext) }
        engine.authClient().setBoundNetwork(network)
        val authError = ensureAuth()
        // A sign-in failure becomes a failed Result whose message starts with "auth: ".
        if (authError.isNotEmpty()) return Result.failure(IllegalStateException("auth: $authError"))
        return withContext(Dispatchers.IO) {
            // runCatching turns any exception from the upload into a failed Result.
            runCatching { engine.authClient().uploadLog(publicId, content) }
        }
    }

    private fun uploadSupportLog() {
        Toast.makeText(this, getString(R.string.remote_log_uploading), Toast.LENGTH_SHORT).show()
        // Runs in lifecycleScope, so the work is cancelled if the activity is destroyed
        // mid-upload.
        lifecycleScope.launch {
            val publicId = tokens.viewerPublicId()
            val body = sessionLogBody()
            val result = sendLog(publicId, body)
            if (result.isSuccess) {
                BradeLinApp.clearLastCrash(application)
                BradeLinApp.clearPendingLog(application)
                Toast.makeText(this@MainActivity, getString(R.string.remote_log_uploaded, publicId),
                    Toast.LENGTH_LONG).show()
                return@launch
            }
            // A generic text is used when the exception carries no message.
            val message = result.exceptionOrNull()?.message ?: "upload failed"
            engine.uiLog("log", "upload failed: $message")
            // Keep the log for a later retry; if it cannot be kept, offer to share it instead.
            if (BradeLinApp.savePendingLog(application, body)) {
                Toast.makeText(this@MainActivity, getString(R.string.remote_log_saved_retry, message),
                    Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(this@MainActivity, getString(R.string.remote_log_upload_fail, message),
                    Toast.LENGTH_LONG).show()
                shareLogFallback(body)
            }
        }
    }

    fun flushPendingSupportLog() {
        // Does nothing unless a pending log exists.
        if (BradeLinApp.readPendingLog(application) == null) return
        lifecycleScope.launch {
            val publicId = tokens.viewerPublicId()
            // On failure the pending log stays in place for the next resume, and nothing is shown.
            if (sendLog(publicId, sessionLogBody()).isFailure) return@launch
            BradeLinApp.clearPendingLog(application)
            BradeLinApp.clearLastCrash(application)
            Toast.makeText(this@MainActivity, getString(R.string.remote_log_pending_sent, publicId),
                Toast.LENGTH_LONG).show()
        }
    }

    private fun shareLogFallback(text: String) {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_TEXT, text)
        intent.putExtra(Intent.EXTRA_SUBJECT, "BradeLin session log")
        // Plain-text send with a subject, offered through a chooser titled with the remote-log
        // string.
        startActivity(Intent.createChooser(intent, getString(R.string.remote_log)))
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // A key is consumed only when the engine exists, a remote session is live and injection
        // accepts it; everything else takes the normal dispatch path.
        if (::engine.isInitialized && engine.isRemoteLive() && injectHardwareKey(event)) return true
        return super.dispatchKeyEvent(event)
    }

    // Forwards a physical keyboard key to the remote host; system keys stay local.
    private fun injectHardwareKey(event: KeyEvent): Boolean {
        // Actions other than down and up stay local.
        if (event.action != KeyEvent.ACTION_DOWN && event.action != KeyEvent.ACTION_UP) return false
        // Soft-keyboard events and events with a negative device id are not forwarded.
        if (event.flags and KeyEvent.FLAG_SOFT_KEYBOARD != 0) return false
        if (event.deviceId < 0) return false
        when (event.keyCode) {
            // Navigation, volume, brightness, power and camera keys are always left to the device.
            KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_MENU,
            KeyEvent.KEYCODE_VOLUME_MUTE, KeyEvent.KEYCODE_APP_SWITCH,
            KeyEvent.KEYCODE_BRIGHTNESS_DOWN, KeyEvent.KEYCODE_BRIGHTNESS_UP,
            KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN,
            KeyEvent.KEYCODE_POWER, KeyEvent.KEYCODE_CAMERA -> return false
        }
        // Keys that WinVkMap cannot map stay local.
        val (vk, scan) = WinVkMap.fromKeyEvent(event) ?: return false
        // 1 for a press and 0 for a release, so every physical press and release is sent as its
        // own event.
        val down = if (event.action == KeyEvent.ACTION_DOWN) 1 else 0
        engine.sendInput(InputEvent(InputEventType.Key, down, 0, 0, vk, scan))
        return true
    }

    private fun maybeRequestNotifications() {
        // The POST_NOTIFICATIONS runtime permission exists only from API 33, and it is asked for
        // only while not yet granted.
        if (Build.VERSION.SDK_INT < 33) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED) return
        notificationsPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    override fun onDestroy() {
        // A rotation only detaches focus and the observer, leaving the engine for the next
        // instance. A real destroy also drops the clipboard callback, closes the engine's window
        // and removes this task from the shared maps, so other menus stop listing it.
        if (::engine.isInitialized) {
            HostClipboardBridge.focus(engine, false)
            engine.removeObserver(sessionObserver)
            if (!isChangingConfigurations) {
                engine.onClipboard = null
                engine.closeWindow()
                titles.remove(taskId)
                unread.remove(taskId)
            }
        }
        super.onDestroy()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Screen changes are passed on only while the host role is enabled.
        if (HostController.isEnabled()) HostController.onScreenChanged(this)
    }

    /**
     * Snapshot state maps, so the menus of every window in the process recompose when any title or
     * flag changes.
     */
    internal companion object {
        // Switcher label and attention flag of every open window, keyed by task id.
        val titles: SnapshotStateMap<Int, String> = mutableStateMapOf()
        val unread: SnapshotStateMap<Int, Boolean> = mutableStateMapOf()
    }
}
