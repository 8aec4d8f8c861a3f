/*
 * Creates the CronetAuthHttp instance at startup, installs crash handling, and manages two text
 * files in the app's private files directory: the last crash report and a held session log. The
 * crash handler saves the report first and only then passes the error to the handler that was
 * installed before it, so normal termination still happens. Companion helpers read, capped-save or
 * delete these files; reads treat a missing or empty file as null.
 */
package ru.bradelin.viewer

import android.app.Application
import android.util.Log
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import ru.bradelin.viewer.net.CronetAuthHttp

/**
 * Application entry point. Holds the process-wide [CronetAuthHttp] and
 * installs a default uncaught-exception handler that saves the last crash
 * report to a file before passing the error on to the previous handler.
 */
class BradeLinApp : Application() {

    /**
     * Assigned once in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var cronetAuth: CronetAuthHttp
        private set

    override fun onCreate() {
        super.onCreate()
        cronetAuth = CronetAuthHttp(this)
        // Captured before being replaced so the crash can still reach the earlier handler once the
        // report is saved.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            try {
                writeCrashReport(error)
            } catch (e: Exception) {
                Log.e(TAG, "failed to write crash report", e)
            }
            previous?.uncaughtException(thread, error)
        }
    }

    private fun writeCrashReport(error: Throwable) {
        val stack = StringWriter().also { error.printStackTrace(PrintWriter(it)) }.toString()
        val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
        val body = "BradeLin crash at $stamp in ${BuildConfig.VERSION_NAME} " +
            "(code ${BuildConfig.VERSION_CODE})\n$stack"
        // Overwrites any earlier report, so only the newest crash is kept.
        File(filesDir, CRASH_FILE).writeText(body)
        // Also written to logcat.
        Log.e(TAG, "crash saved to $CRASH_FILE\n$body")
    }

    companion object {
        const val TAG = "BradeLin"
        const val CRASH_FILE = "crash_last.txt"
        const val PENDING_LOG_FILE = "pending_support_log.txt"
        private const val PENDING_LOG_MAX = 524288

        /** Reads the last crash report, or null if there is none. */
        fun readLastCrash(app: Application): String? {
            val f = File(app.filesDir, CRASH_FILE)
            return if (f.isFile && f.length() > 0) f.readText() else null
        }

        fun clearLastCrash(app: Application) {
            runCatching { File(app.filesDir, CRASH_FILE).delete() }
        }

        /**
         * Saves a session log to a file so it can be offered again later.
         * Returns false if the write fails. Capped to [PENDING_LOG_MAX]
         * characters, keeping the newest lines.
         */
        fun savePendingLog(app: Application, body: String): Boolean {
            // runCatching turns any error while capping or writing into a false result instead of
            // throwing.
            return runCatching {
                val capped = if (body.length <= PENDING_LOG_MAX) body
                    else run {
                        // Example: a 524300-character body gives cut = 12; if the first newline at
                        // or after index 12 sits at 40, the kept tail starts at index 41.
                        val cut = body.length - PENDING_LOG_MAX
                        // Advance to the next line boundary so the kept tail
                        // never starts mid-line.
                        val nl = body.indexOf('\n', cut)
                        // With no newline after cut, the last PENDING_LOG_MAX characters are kept
                        // as they are.
                        val tail = if (nl >= 0) body.substring(nl + 1) else body.substring(cut)
                        "--- older lines dropped to fit ---\n$tail"
                    }
                File(app.filesDir, PENDING_LOG_FILE).writeText(capped)
            }.isSuccess
        }

        /**
         * Reads the held log, if any. A failed read yields null instead of
         * throwing.
         */
        fun readPendingLog(app: Application): String? {
            val f = File(app.filesDir, PENDING_LOG_FILE)
            return if (f.isFile && f.length() > 0) runCatching { f.readText() }.getOrNull() else null
        }

        fun clearPendingLog(app: Application) {
            runCatching { File(app.filesDir, PENDING_LOG_FILE).delete() }
        }
    }
}
