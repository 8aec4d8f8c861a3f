package ru.bradelin.viewer.auth

import kotlinx.serialization.Serializable

/**
 * Полезная нагрузка сессионного билета (компактный JSON с короткими ключами).
 * Все поля необязательны и при отсутствии получают значения по умолчанию.
 */
@Serializable
data class SessionTicketPayload(
    val sid: String = "",
    val vid: String = "",
    val hid: String = "",
    val hpid: String = "",
    val hpub: String = "",
    val vpub: String = "",
    val sk: String = "",
    val rh: String = "",
    val rtp: Int = 3479,
    val nid: String = "",
    val exp: Long = 0,
    val n: String = "",
    val role: String = "",
)
