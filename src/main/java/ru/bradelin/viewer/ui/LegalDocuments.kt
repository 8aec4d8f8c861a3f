/*
 * Loads the terms and privacy texts from assets, choosing the English folder when the first locale
 * is English, and stores acceptance of terms version 1.1 in private preferences.
 */
package ru.bradelin.viewer.ui

import android.content.Context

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
