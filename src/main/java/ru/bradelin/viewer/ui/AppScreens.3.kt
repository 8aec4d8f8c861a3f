/*
 * Holds the host-ID submit logic and a password prompt for the connection screen. submitConnect
 * reads the typed ID from Compose state, adds a prefix if needed and lets HostId.normalize decide
 * whether it is valid. On failure it raises the error flag and stops; on success it clears the
 * flag, stores the display form in TokenStore and passes the normalized ID on. HostPasswordDialog
 * keeps its own password and save-choice state and hands both to onSubmit. Small helpers wrap
 * MutableState reads and writes.
 */
package ru.bradelin.viewer.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import ru.bradelin.viewer.HostId
import ru.bradelin.viewer.R
import ru.bradelin.viewer.TokenStore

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
            label = { Text(stringResource(R.string.label_password)) },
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
                Text(stringResource(R.string.btn_continue_without_password))
            }
        }
        // Only calls onCancel; any closing is up to the caller.
        TextButton(
            onClick = onCancel,
        ) {
            Text(stringResource(R.string.dialog_close))
        }
    }
}

private fun readPassword(state: MutableState<String>): String = state.value
