package ru.bradelin.viewer.auth

/**
 * Ошибка API с машиночитаемым кодом и HTTP-статусом.
 */
class ApiException(
    val code: String,
    val httpStatus: Int,
    val noticeType: String = "",
    val noticeMessage: String = "",
) : Exception("$code ($httpStatus)")
