/*
 * Starts media only from a successful connect result; beginMedia never runs on failure.
 */
package ru.bradelin.viewer.session

import ru.bradelin.viewer.auth.ConnectResponse

// Rethrows the failure of the connect call before starting media.
internal suspend fun SessionEngine.submitBeginMedia(result: Result<ConnectResponse>) {
  beginMedia(result.getOrThrow())
}
