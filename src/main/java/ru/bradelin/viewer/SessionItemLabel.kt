/*
 * Shows a session title with a filled dot when MainActivity.unread maps that id to true.
 */
package ru.bradelin.viewer

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun SessionItemLabel(id: Int, title: String) {
    // A missing or false entry for the id gives no dot.
    Text((if (MainActivity.unread[id] == true) "● " else "") + title)
}
