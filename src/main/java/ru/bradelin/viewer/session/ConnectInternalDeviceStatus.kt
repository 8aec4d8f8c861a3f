/*
 * Forwards the normalized id to the auth client's device-status query unchanged.
 */
package ru.bradelin.viewer.session

import ru.bradelin.viewer.auth.AuthClient

internal suspend fun connectInternalDeviceStatus(
    engine: SessionEngine,
    normalized: String,
): Result<AuthClient.DeviceStatus> = engine.auth.deviceStatus(normalized)
