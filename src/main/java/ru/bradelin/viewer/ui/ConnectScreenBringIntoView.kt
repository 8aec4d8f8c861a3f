/*
 * Suspends for 120 milliseconds and then asks the given requester to scroll its element into view,
 * so it must run inside a coroutine.
 */
package ru.bradelin.viewer.ui

import androidx.compose.foundation.relocation.BringIntoViewRequester
import kotlinx.coroutines.delay

internal suspend fun connectScreenBringIntoView(hostIdBringIntoView: BringIntoViewRequester) {
    // Wait briefly, then bring the host id field into view.
    delay(120); hostIdBringIntoView.bringIntoView()
}
