/*
 * The app's plain HTTP side: the backend address (system property bradelin.backend, see
 * stubs/CONTRACT.md §1), the HttpURLConnection transport AuthClient posts through when Cronet has
 * no engine, and binding the process to the network that carries the session.
 */
package ru.bradelin.viewer.net

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import java.net.HttpURLConnection
import java.net.URL
import ru.bradelin.viewer.auth.AuthHttpTransport

object BradeLinHttp {
    private const val DEFAULT_BACKEND = "https://api.remoteviewer.example"

    /** Backend base URL without a trailing slash. */
    fun backendUrl(): String =
        System.getProperty("bradelin.backend").orEmpty().trim().ifEmpty { DEFAULT_BACKEND }.trimEnd('/')

    fun authTransport(): AuthHttpTransport = AuthHttpTransport { url, body, headers, readTimeoutMs ->
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 10_000
            conn.readTimeout = readTimeoutMs
            conn.setRequestProperty("Content-Type", "application/json")
            headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val status = conn.responseCode
            val stream = if (status >= 400) conn.errorStream else conn.inputStream
            status to (stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: "")
        } finally {
            conn.disconnect()
        }
    }

    /** Binds the process to the active network and returns it, or null when there is none. */
    fun bindProcessNetwork(context: Context): Network? {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return null
        val network = cm.activeNetwork ?: return null
        return if (cm.bindProcessToNetwork(network)) network else null
    }
}
