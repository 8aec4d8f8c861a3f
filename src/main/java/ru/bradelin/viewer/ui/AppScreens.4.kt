/*
 * Turns raw connection-error strings into localized messages for the screens. mapConnectError
 * reads string resources, so it can only run inside a composition. A Boolean property on
 * MutableState reads and writes the state's value directly.
 */
package ru.bradelin.viewer.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import ru.bradelin.viewer.R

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
            val low = raw
            when {
                // Unknown codes fall back to case-insensitive substring checks on the whole raw
                // text, not on the extracted code. DNS phrases are checked first, so a text
                // holding both "unknown host" and "ssl" maps to network-unreachable.
                low.contains("ERR_NAME_NOT_RESOLVED", ignoreCase = true) ||
                    low.contains("Unable to resolve host", ignoreCase = true) ||
                    low.contains("unknown host", ignoreCase = true) -> stringResource(R.string.err_network_unreachable)
                // Text containing "ssl" or "read error" gets the SSL message. Any other text is
                // shown unchanged, and blank text gets the generic connect error.
                low.contains("ssl", ignoreCase = true) ||
                    low.contains("read error", ignoreCase = true) -> stringResource(R.string.err_network_ssl)
                else -> raw.ifBlank { stringResource(R.string.err_connect) }
            }
        }
    }
}
