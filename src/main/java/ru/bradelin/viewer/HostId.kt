package ru.bradelin.viewer

import java.util.Locale
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Strict BradeLin host id: VU- + 9 or 12 digits. Normalizes OCR/clipboard noise.
 */
object HostId {
    /**
     * Canonical viewer ids:
     *  - 9 digits  = `VU-\d{9}`
     *  - 12 digits = `VU-\d{12}`
     * Anything else (10/11 digits, leftover fragments) is rejected on purpose —
     * we do NOT silently "fix" a near-miss into a possibly-wrong machine.
     */
    private val VALID = Regex("^VU-\\d{9}$|^VU-\\d{12}$")

    /**
     * Allows spaces, dashes and colons between V, U and each three-digit group, and the optional
     * fourth group lets 12-digit ids match; "vu 123-456:789" yields groups 123, 456 and 789. A
     * further digit on the same line ("VU 123 456 789 0") makes no match, so a 10, 11 or 13-digit
     * id is not cut down to the id of another machine.
     */
    private val SCAN =
        Regex("V\\s*U[\\s\\-:]*(\\d{3})[\\s\\-:]*(\\d{3})[\\s\\-:]*(\\d{3})(?:[\\s\\-:]*(\\d{3}))?(?![\\t \\-:]*\\d)", RegexOption.IGNORE_CASE)

    private fun canonical(raw: String): String {
        var s = raw.trim().uppercase(Locale.ROOT)
        // Dashes are kept, so "VU 123.456.789" becomes "VU123456789".
        s = s.replace(Regex("[\\s:._]"), "")
        // Example: "VU123456789" becomes "VU-123456789"; a string that already has the dash at
        // index 2 is left unchanged.
        if (s.startsWith("VU") && s.length >= 3 && s[2] != '-') {
            s = "VU-" + s.substring(2)
        }
        if (s.startsWith("VU-")) {
            val payload = s.removePrefix("VU-")
                .map {
                    when (it) {
                        'O' -> '0'
                        'I', 'L' -> '1'
                        else -> it
                    }
                }
                .joinToString("")
            s = "VU-$payload"
        }
        return s
    }

    /** Full host id, e.g. VU-123456789 or VU-123456789012, or null if invalid. */
    fun normalize(raw: String): String? {
        val c = canonical(raw)
        return if (VALID.matches(c)) c else null
    }

    fun isValid(id: String): Boolean = VALID.matches(canonical(id))

    /** `VU-123 456 789 012` (4 groups) or `VU-123 456 789` (3 groups); pass-through for invalid. */
    fun formatDisplay(id: String): String {
        val n = normalize(id) ?: return id.trim()
        val d = n.removePrefix("VU-")
        return when (d.length) {
            9 -> "VU-${d.substring(0, 3)} ${d.substring(3, 6)} ${d.substring(6, 9)}"
            12 -> "VU-${d.substring(0, 3)} ${d.substring(3, 6)} ${d.substring(6, 9)} ${d.substring(9, 12)}"
            else -> n
        }
    }

    /** True if clipboard or free text likely contains a host id. */
    fun looksLikeHostId(text: String): Boolean {
        if (parseFromText(text) != null) return true
        val upper = text.uppercase(Locale.ROOT)
        return SCAN.containsMatchIn(upper) || Regex("V\\s*U[\\s\\-:]*\\d{3}", RegexOption.IGNORE_CASE).containsMatchIn(upper)
    }

    /** Extracts the first valid host id found in free text, or null. */
    fun parseFromText(text: String): String? {
        // A linked set drops duplicate variants, for example when the text is already upper-case,
        // while keeping this trial order.
        val candidates = linkedSetOf(
            text,
            text.uppercase(Locale.ROOT),
            text.replace(Regex("[\\r\\n]+"), " "),
            text.replace(Regex("[^A-Za-z0-9\\s\\-:]"), " "),
        )
        for (c in candidates) {
            for (line in c.lines()) {
                normalize(line)?.let { return it }
            }
            // Removing all whitespace lets an id that is split across several lines still
            // normalize.
            normalize(c.replace(Regex("\\s+"), ""))?.let { return it }
            SCAN.findAll(c).forEach { m ->
                val fromGroups = buildString {
                    append("VU-")
                    append(m.groupValues[1])
                    append(m.groupValues[2])
                    append(m.groupValues[3])
                    // When the fourth group did not match, its value is empty and the candidate
                    // stays at 9 digits.
                    if (m.groupValues.getOrNull(4)?.isNotEmpty() == true) {
                        append(m.groupValues[4])
                    }
                }
                normalize(fromGroups)?.let { return it }
            }
        }
        return null
    }
}
