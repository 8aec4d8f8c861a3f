/*
 * Serializable device record that maps snake_case keys such as device_id to properties; absent
 * keys fall back to empty strings, false or null.
 */
package ru.bradelin.viewer.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class RegisteredDevice(
    @SerialName("device_id") val deviceId: String = "",
    @SerialName("public_id") val publicId: String = "",
    val hwid: String = "",
    @SerialName("install_id") val installId: String = "",
    val name: String = "",
    val online: Boolean = false,
    val network: JsonElement? = null,
)
