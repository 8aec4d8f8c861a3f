/*
 * Sends a POST with headers and read timeout, returning status code and body text.
 */
package ru.bradelin.viewer.auth

/** HTTP-транспорт: POST → (statusCode, bodyString). */
fun interface AuthHttpTransport {
    fun post(url: String, body: String, headers: Map<String, String>, readTimeoutMs: Int): Pair<Int, String>
}
