/*
 * Builds the app's top-level screen from session state pushed by the engine. A listener tied to
 * the engine copies each SessionUiState into local Compose state, and that state picks either the
 * remote view or the connect form. A local flag can replace both with the host panel, but only
 * when host actions are supplied. Actions on either screen become engine calls, and after each
 * status change the auth client's tokens are copied into the token store.
 */
package ru.bradelin.viewer.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import ru.bradelin.viewer.TokenStore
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
    DisposableEffect(engine) { val listener: (SessionUiState) -> Unit = { ui = it }; engine.observe(listener); onDispose { engine.unobserve(listener) } }
    // Local UI flag only; it is not part of the session state, so the engine never changes it.
    var showHost by remember { mutableStateOf(false) }

    if (showHost && actions != null) {
        Scaffold { pad -> Box(Modifier.padding(pad).fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // The copy replaces onClose so that closing the panel clears the flag and brings back
            // the normal screen.
            HostScreen(actions.copy(onClose = { showHost = false }))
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
                    tokens = tokens,
                    busy = ui.status == SessionStatus.LoggingIn || ui.status == SessionStatus.Connecting || ui.status == SessionStatus.WaitingHost,
                    hostAvailable = actions != null,
                    onHostConsole = { showHost = true },
                    onUploadLog = onUploadLog,
                    onOpenLegal = onOpenLegal,
                    onConsent = { engine.login(it, tokens) },
                    onConnect = { engine.retry() },
                    onStep = { first, second -> engine.send(first, second) },
                    onReconnect = { engine.reconnect() },
                )
            }
        }
    }
    // Persist the auth client's tokens whenever the session status changes.
    DisposableEffect(ui.status) {
        val accessToken = engine.authClient().getAccessToken(); val refreshToken = engine.authClient().getRefreshToken()
        // An empty access token leaves the saved tokens as they are, so a status change before
        // login does not overwrite them.
        if (accessToken.isNotEmpty()) { tokens.accessToken = accessToken; tokens.refreshToken = refreshToken }
        // There is nothing to release; the effect serves only to rerun whenever ui.status changes.
        onDispose { }
    }
}
