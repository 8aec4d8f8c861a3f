package ru.bradelin.viewer.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Тело ответа backend'а с ошибкой:
 * `{"error":"...","http_status":...}`.
 */
@Serializable
data class ApiError(
    val error: String = "UNKNOWN",
    @SerialName("http_status") val httpStatus: Int = 0,
)
