/*
 * Builds the session menu's button text from an optional dot, the localized menu label and the
 * number of entries in MainActivity.titles.
 */
package ru.bradelin.viewer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

@Composable
internal fun RowScope.SessionMenuLabel(hasEvents: Boolean, pulse: MutableState<Boolean>) {
    // With events, the dot flips between filled and hollow as pulse changes; with 3 titles and
    // pulse true the text starts "● " and ends " · 3".
    Text(
        (if (hasEvents) (if (pulse.value) "● " else "○ ") else "") + stringResource(R.string.session_menu) + " · " + MainActivity.titles.size
    )
}
