/*
 * Checks the saved password against the host through the auth client.
 */
package ru.bradelin.viewer.session

internal suspend fun verifySavedHostPassword(engine: SessionEngine, normalized: String, saved: String): Result<Boolean> =
        engine.auth.verifyHostPassword(normalized, saved)
