/*
 * Draws a fixed empty-state block for the history screen. It stacks a dimmed photo-library icon, a
 * title and a body text in a full-width column with every child centred, using the
 * history_empty_title and history_empty_body strings. It is a ColumnScope lambda held in an object
 * field, so callers can pass one reused instance as a column's content.
 */
package com.norralor.horizon.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.norralor.horizon.R

object `ComposableSingletons$HistoryScreenKt` {
  internal val emptyHistory: @Composable ColumnScope.() -> Unit = {
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 40.dp), horizontalAlignment = Alignment.CenterHorizontally) {
      // contentDescription is null, so accessibility services skip the icon and only the two texts
      // below are read out.
      Icon(Icons.Filled.PhotoLibrary, contentDescription = null, tint = Palette.text3, modifier = Modifier.size(48.dp))
      // With 16 dp above the title and only 6 dp below it, the title sits visibly closer to the
      // body than to the icon.
      Spacer(modifier = Modifier.height(16.dp))
      Text(stringResource(R.string.history_empty_title), color = Palette.text, style = MaterialTheme.typography.titleLarge)
      Spacer(modifier = Modifier.height(6.dp))
      // Center alignment matters only once the body wraps onto several lines, because the column
      // already centres each child as a whole.
      Text(stringResource(R.string.history_empty_body), color = Palette.text2, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
    }
  }
}
