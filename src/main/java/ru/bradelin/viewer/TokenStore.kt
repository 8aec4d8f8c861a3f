/*
 * Persists session tokens, per-host passwords, an install identity, an auto-created account and
 * viewer settings in one private SharedPreferences file obtained through open. Every write uses
 * apply, so later reads see the new value at once while the disk write finishes asynchronously.
 * installId is the root of the derived values: ensureAccount builds its email from it, and
 * viewerPublicId hashes it once and then keeps the stored result. Host passwords are keyed by the
 * normalized host ID.
 */
package ru.bradelin.viewer

import android.content.Context
import android.content.SharedPreferences

import java.security.MessageDigest
import java.util.UUID

class TokenStore private constructor(private val prefs: SharedPreferences) {
    var accessToken: String
        get() = prefs.getString(KEY_ACCESS, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_ACCESS, value).apply()

    var refreshToken: String
        get() = prefs.getString(KEY_REFRESH, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_REFRESH, value).apply()

    var lastHostId: String
        get() = prefs.getString(KEY_LAST_HOST_ID, "").orEmpty()
        set(value) = prefs.edit().putString(KEY_LAST_HOST_ID, value.trim()).apply()

    fun hostPassword(hostId: String): String {
        // When normalization returns null, reading yields an empty string and setHostPassword does
        // nothing. Different spellings of the same ID share one entry.
        val key = hostPassKey(hostId) ?: return ""
        return prefs.getString(key, "").orEmpty()
    }

    fun setHostPassword(hostId: String, password: String) {
        val key = hostPassKey(hostId) ?: return
        // An empty password removes the key instead of storing it, so hostPassword returns an
        // empty string in both cases.
        if (password.isEmpty()) {
            prefs.edit().remove(key).apply()
        } else {
            prefs.edit().putString(key, password).apply()
        }
    }

    private fun hostPassKey(hostId: String): String? {
        val n = HostId.normalize(hostId) ?: return null
        return KEY_HOST_PASS_PREFIX + n
    }

    fun installId(): String {
        // A stored value that is blank after trimming counts as missing, and a new random UUID is
        // stored in its place.
        var id = prefs.getString(KEY_INSTALL_ID, "").orEmpty().trim()
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString()
            prefs.edit().putString(KEY_INSTALL_ID, id).apply()
        }
        return id
    }

    /**
     * The account credentials are dropped here so that the next ensureAccount builds a new email
     * from the new install ID.
     */
    fun regenerateInstallId(): String {
        val id = UUID.randomUUID().toString()
        prefs.edit()
            .putString(KEY_INSTALL_ID, id)
            .remove(KEY_ACCOUNT_EMAIL)
            .remove(KEY_ACCOUNT_PASSWORD)
            .apply()
        return id
    }

    fun ensureAccount(): Pair<String, String> {
        val email = prefs.getString(KEY_ACCOUNT_EMAIL, "").orEmpty().trim()
        var password = prefs.getString(KEY_ACCOUNT_PASSWORD, "").orEmpty()
        // Stored credentials are reused only when the email is non-empty and the password has at
        // least 8 characters.
        if (email.isNotEmpty() && password.length >= 8) {
            return email to password
        }
        // A UUID has 32 hex digits once its dashes are removed, which gives an email of the form
        // u- followed by 32 hex digits and the domain.
        val installHex = installId().replace("-", "").take(32)
        val autoEmail = "u-$installHex$ACCOUNT_EMAIL_DOMAIN"
        // A stored password that is already long enough is kept even when the email is rebuilt;
        // otherwise a new one is taken from the first 16 hex digits of a random UUID.
        if (password.length < 8) {
            password = UUID.randomUUID().toString().replace("-", "").take(16)
            if (password.length < 12) {
                password += "Aa1Bb2Cc3Dd4"
            }
        }
        prefs.edit()
            .putString(KEY_ACCOUNT_EMAIL, autoEmail)
            .putString(KEY_ACCOUNT_PASSWORD, password)
            .apply()
        return autoEmail to password
    }

    fun clearAccount() {
        prefs.edit()
            .remove(KEY_ACCOUNT_EMAIL)
            .remove(KEY_ACCOUNT_PASSWORD)
            .apply()
    }

    /**
     * This wipes every key, including the install ID, the public ID and the migration flag, so the
     * next open removes the old store again.
     */
    fun clear() = prefs.edit().clear().apply()

    var inputMode: String
        get() = prefs.getString(KEY_INPUT_MODE, "direct").orEmpty()
        set(value) = prefs.edit().putString(KEY_INPUT_MODE, value).apply()

    var toolbarPinned: Boolean
        get() = prefs.getBoolean(KEY_TOOLBAR_PINNED, false)
        set(value) = prefs.edit().putBoolean(KEY_TOOLBAR_PINNED, value).apply()

    var autoKeyboard: Boolean
        get() = prefs.getBoolean(KEY_AUTO_KEYBOARD, true)
        set(value) = prefs.edit().putBoolean(KEY_AUTO_KEYBOARD, value).apply()

    var encodeTradeoff: Int
        get() = prefs.getInt(KEY_ENCODE_TRADEOFF, 55)
        set(value) = prefs.edit().putInt(KEY_ENCODE_TRADEOFF, value.coerceIn(0, 100)).apply()

    var trackpadSensitivity: Int
        get() = prefs.getInt(KEY_TRACKPAD_SENS, 150)
        set(value) = prefs.edit().putInt(KEY_TRACKPAD_SENS, value.coerceIn(50, 300)).apply()

    /**
     * Стабильный публичный ID телефона.
     * Первый запуск выводит из install_id (через SHA-256) ID вида VU-XXXXXXXXX,
     * дальше ID не меняется, даже если включить "сбросить ID".
     */
    fun viewerPublicId(): String {
        val existing = prefs.getString(KEY_VIEWER_PUBLIC_ID, "").orEmpty().trim().uppercase()
        // A stored value that passes HostId.isValid is returned in its normalized form.
        if (HostId.isValid(existing)) {
            return HostId.normalize(existing) ?: existing
        }
        val seed = MessageDigest.getInstance("SHA-256")
            .digest(installId().toByteArray(Charsets.UTF_8))
        // The first four hash bytes are packed big-endian into an unsigned value, and the mask
        // prevents sign extension. For example, bytes 01 02 03 04 give 16909060, which pads to
        // VU-016909060.
        var n = 0L
        for (b in seed.take(4)) {
            n = (n shl 8) or (b.toLong() and 0xff)
        }
        val numeric = (n % 1_000_000_000L).toString().padStart(9, '0')
        val id = "VU-$numeric"
        // Only clear removes this key, and after that the ID is derived again from the current
        // install ID.
        prefs.edit().putString(KEY_VIEWER_PUBLIC_ID, id).apply()
        return id
    }

    companion object {
        private const val PREFS_NAME = "bradelin_tokens"
        private const val KEY_ACCESS = "access"
        private const val KEY_REFRESH = "refresh"
        private const val KEY_INPUT_MODE = "input_mode"
        private const val KEY_TOOLBAR_PINNED = "toolbar_pinned"
        private const val KEY_AUTO_KEYBOARD = "auto_keyboard"
        private const val KEY_ENCODE_TRADEOFF = "encode_tradeoff"
        private const val KEY_TRACKPAD_SENS = "trackpad_sensitivity"
        private const val KEY_LAST_HOST_ID = "last_host_id"
        private const val KEY_HOST_PASS_PREFIX = "host_pass_"
        private const val KEY_ACCOUNT_EMAIL = "account_email"
        private const val KEY_ACCOUNT_PASSWORD = "account_password"
        private const val KEY_INSTALL_ID = "install_id"
        private const val KEY_VIEWER_PUBLIC_ID = "viewer_public_id"
        private const val KEY_MIGRATED = "plain_prefs_v1"
        /** Используем обычный SharedPreferences; старое хранилище bradelin_tokens_enc удаляется один раз. */
        fun open(context: Context): TokenStore {
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // The flag makes the old store's deletion happen only once, until clear erases the
            // flag.
            if (!prefs.getBoolean(KEY_MIGRATED, false)) {
                context.deleteSharedPreferences("bradelin_tokens_enc")
                prefs.edit().putBoolean(KEY_MIGRATED, true).apply()
            }
            return TokenStore(prefs)
        }

        private const val ACCOUNT_EMAIL_DOMAIN = "@users.remoteviewer.example"

        fun isAutoEmail(email: String): Boolean {
            // The match ignores case and surrounding whitespace, and it recognizes the emails that
            // ensureAccount generates.
            return email.trim().lowercase().endsWith(ACCOUNT_EMAIL_DOMAIN)
        }
    }
}
