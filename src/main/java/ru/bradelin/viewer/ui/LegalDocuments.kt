/*
 * Loads the terms and privacy texts from assets, choosing the English folder when the first locale
 * is English, and stores acceptance of terms version 1.1 in private preferences.
 */
package ru.bradelin.viewer.ui

import android.content.Context
import android.text.method.LinkMovementMethod
import android.widget.TextView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.text.HtmlCompat
import ru.bradelin.viewer.R

class LegalDocuments(context: Context) {
    private val preferences = context.getSharedPreferences(
        "bradelin_legal",
        Context.MODE_PRIVATE,
    )
    /**
     * Only the first locale counts, so every other language uses the default folder.
     */
    private val english = context.resources.configuration.locales.get(0)
        .language == "en"
    val terms = legalDocument(context, "terms")
    val privacy = legalDocument(context, "privacy")

    val available: Boolean get() = terms.isNotBlank() && privacy.isNotBlank()

    /**
     * Acceptance of any other version, or a zero timestamp, reads as not accepted.
     */
    fun acceptedCurrentTerms(): Boolean =
        preferences.getString("version", null) ==
            "1.1" &&
            preferences.getLong("accepted_at", 0L) > 0L

    /**
     * Refuses while either text is blank; commit writes synchronously and reports failure.
     */
    fun acceptCurrentTerms(): Boolean =
        available && preferences.edit()
            .putString("version", "1.1")
            .putLong("accepted_at", System.currentTimeMillis())
            .commit()

    /** The document for a key of the screens below: "terms" or "privacy", else "". */
    fun text(key: String): String = when (key) { "terms" -> terms; "privacy" -> privacy; else -> "" }

    // Returns the text between the document markers, or "" if the asset can't be read.
    private fun legalDocument(context: Context, name: String): String {
        val directory = if (english) "legal/en" else "legal"
        return runCatching {
            context.assets.open("$directory/$name.html").bufferedReader().use {
                it.readText()
                    .substringAfter("<!-- legal-document:start -->", "")
                    .substringBefore("<!-- legal-document:end -->", "")
                    .trim()
            }
        }.getOrDefault("")
    }
}

/**
 * The first-start page: the user may open either document, Continue stays disabled until the box is
 * ticked and then records acceptance and calls onAccepted (a failed write shows the storage error),
 * and Exit calls onDecline.
 */
@Composable
fun LegalConsentScreen(legal: LegalDocuments, onAccepted: () -> Unit, onDecline: () -> Unit) {
    var selected by rememberSaveable { mutableStateOf("") }
    var checked by rememberSaveable { mutableStateOf(false) }
    var saveFailed by remember { mutableStateOf(false) }
    if (selected.isNotEmpty()) return LegalDocumentPage(legal, selected) { selected = "" }
    LegalPage(stringResource(R.string.legal_start_title), buttons = {
        TextButton(onClick = onDecline) { Text(stringResource(R.string.legal_exit)) }
        Button(onClick = { if (legal.acceptCurrentTerms()) onAccepted() else saveFailed = true }, enabled = checked) {
            Text(stringResource(R.string.legal_continue))
        }
    }) {
        LegalDocumentLinks(legal) { selected = it }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = checked, onCheckedChange = { checked = it })
            Text(stringResource(R.string.legal_accept), style = MaterialTheme.typography.bodyLarge)
        }
        if (saveFailed) Text(stringResource(R.string.legal_save_error), color = MaterialTheme.colorScheme.error)
    }
}

/** The documents page opened from the connect screen: the list, then the chosen text; Back steps out. */
@Composable
fun LegalDocumentsScreen(legal: LegalDocuments, onBack: () -> Unit) {
    var selected by rememberSaveable { mutableStateOf("") }
    if (selected.isNotEmpty()) return LegalDocumentPage(legal, selected) { selected = "" }
    BackHandler(onBack = onBack)
    LegalPage(stringResource(R.string.legal_documents), buttons = {
        TextButton(onClick = onBack) { Text(stringResource(R.string.legal_back)) }
    }) { LegalDocumentLinks(legal) { selected = it } }
}

@Composable
private fun LegalDocumentLinks(legal: LegalDocuments, onSelect: (String) -> Unit) {
    Text(stringResource(R.string.legal_intro), style = MaterialTheme.typography.bodyLarge)
    if (!legal.available) Text(stringResource(R.string.legal_load_error), color = MaterialTheme.colorScheme.error)
    LegalDocumentLink(R.string.legal_terms) { onSelect("terms") }
    LegalDocumentLink(R.string.legal_privacy) { onSelect("privacy") }
}

@Composable
private fun LegalDocumentPage(legal: LegalDocuments, key: String, onBack: () -> Unit) {
    BackHandler(onBack = onBack)
    LegalPage(stringResource(if (key == "privacy") R.string.legal_privacy else R.string.legal_terms), buttons = {
        TextButton(onClick = onBack) { Text(stringResource(R.string.legal_close)) }
    }) { LegalDocumentText(legal.text(key)) }
}

/** Title on top, scrolling content in the middle, buttons at the bottom end. */
@Composable
private fun LegalPage(title: String, buttons: @Composable RowScope.() -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Text(title, style = MaterialTheme.typography.headlineSmall)
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), content = content)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End), content = buttons)
        }
    }
}

/*
 * Shows a dialog where the user can read the terms and privacy documents and, when `accepting` is
 * true, agree to them. The key in `selected` drives the title, the body and the buttons: an empty
 * key shows the overview with links, and a document key renders that document's HTML in a platform
 * TextView. Accepting needs the checkbox ticked, then calls `documents.acceptCurrentTerms()`. A
 * true result fires `onAccepted` and a false one shows a storage error. Closing from a document
 * returns to the overview, and only closing from the overview calls `onClose`.
 */
@Composable
fun LegalDocumentsDialog(
    documents: LegalDocuments,
    accepting: Boolean,
    onAccepted: () -> Unit = {},
    onClose: () -> Unit,
) {
    // Holds "", "terms" or "privacy". rememberSaveable keeps it and `checked` across activity
    // recreation, so after rotation the open document and the tick stay.
    var selected by rememberSaveable { mutableStateOf("") }
    var checked by rememberSaveable { mutableStateOf(false) }
    // Plain remember, so the error flag is not restored when the activity is recreated.
    var saveFailed by remember { mutableStateOf(false) }
    // An empty key means the overview is showing.
    val readDocument = selected.isNotEmpty()
    // While a document is open, closing returns to the overview instead of dismissing the dialog
    val close: () -> Unit = {
        if (readDocument) {
            selected = ""
        } else {
            onClose()
        }
    }
    Dialog(
        onDismissRequest = close,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // The width is 94% of the window capped at 660dp. A 400dp window gives 376dp, and a 1000dp
        // window gives 660dp. The height is always 88% of the window.
        Surface(
            modifier = Modifier
                .widthIn(max = 660.dp)
                .fillMaxWidth(0.94f)
                .fillMaxHeight(0.88f),
            shape = MaterialTheme.shapes.large,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Any key other than "privacy" or "terms", including the empty overview key, shows
                // the general title.
                Text(
                    stringResource(
                        when (selected) {
                            "privacy" -> R.string.legal_privacy
                            "terms" -> R.string.legal_terms
                            else -> R.string.legal_documents
                        },
                    ),
                    style = MaterialTheme.typography.headlineSmall,
                )

                // weight(1f) gives the scrolling body the height left over after the title and
                // button row. Long text then scrolls while the buttons stay on screen.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState()),
                ) {
                    if (readDocument) {
                        // The key is passed to `documents.text`, and the result is parsed as HTML.
                        LegalDocumentText(documents.text(selected))
                    } else {
                        Text(
                            stringResource(R.string.legal_intro),
                            style = MaterialTheme.typography.bodyLarge,
                        )
                        LegalDocumentLink(R.string.legal_terms) {
                            selected = "terms"
                        }
                        LegalDocumentLink(R.string.legal_privacy) {
                            selected = "privacy"
                        }
                        // The agreement checkbox and the storage error appear only on the
                        // overview, and only when accepting.
                        if (accepting) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Checkbox(
                                    checked = checked,
                                    onCheckedChange = { checked = it },
                                )
                                Text(
                                    stringResource(R.string.legal_accept),
                                    style = MaterialTheme.typography.bodyLarge,
                                )
                            }
                            if (saveFailed) {
                                Text(
                                    stringResource(R.string.legal_save_error),
                                    color = MaterialTheme.colorScheme.error,
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            }
                        }
                    }
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                ) {
                    TextButton(onClick = close) {
                        Text(stringResource(R.string.legal_close))
                    }
                    // While a document is open there is only Close, so agreeing always happens
                    // from the overview, where the checkbox is visible.
                    if (accepting && !readDocument) {
                        // The button stays disabled until the box is ticked. A false result from
                        // `acceptCurrentTerms` leaves the dialog open and sets `saveFailed`, and
                        // `onAccepted` defaults to a no-op.
                        Button(
                            onClick = {
                                if (documents.acceptCurrentTerms()) {
                                    onAccepted()
                                } else {
                                    saveFailed = true
                                }
                            },
                            enabled = checked,
                        ) {
                            Text(stringResource(R.string.legal_continue))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Role.Button makes accessibility services announce the link as a button. Padding is applied after
 * clickable, so the 14dp above and below is also tappable.
 */
@Composable
private fun LegalDocumentLink(label: Int, onClick: () -> Unit) {
    Text(
        text = stringResource(label),
        modifier = Modifier
            .fillMaxWidth()
            .clickable(
                role = Role.Button,
                onClick = onClick,
            )
            .padding(vertical = 14.dp),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleSmall,
    )
}

@Composable
private fun LegalDocumentText(html: String) {
    val textColor = MaterialTheme.colorScheme.onSurface.toArgb()
    val linkColor = MaterialTheme.colorScheme.primary.toArgb()
    // Keyed on `html`, so the markup is parsed again only when the document text changes, not on
    // every recomposition.
    val text = remember(html) {
        HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_COMPACT)
    }
    // A TextView is used because it shows the Spanned result with its link spans, and
    // LinkMovementMethod makes those links tappable. The factory runs once. The update block runs
    // on recomposition and applies the current theme colors and text.
    AndroidView(
        modifier = Modifier.fillMaxWidth(),
        factory = { context ->
            TextView(context).apply {
                textSize = 16f
                setLineSpacing(0f, 1.15f)
                movementMethod = LinkMovementMethod.getInstance()
            }
        },
        update = {
            it.setTextColor(textColor)
            it.setLinkTextColor(linkColor)
            it.text = text
        },
    )
}
