/*
 * Holds fixed composable lambdas for the download screen's finding state. findingRow draws a small
 * spinner beside the finding label, and findingCard wraps that row in a HorizonCard and runs in
 * AnimatedVisibilityScope, so it can be the content of an animated visibility block. Kept as
 * object fields, the same lambda instances are reused on every recomposition.
 */
package com.norralor.horizon.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.norralor.horizon.R

object `ComposableSingletons$DownloadScreenKt` {
  /**
   * The ColumnScope receiver matches the content slot that findingCard hands this lambda to in
   * HorizonCard.
   */
  internal val findingRow: @Composable ColumnScope.() -> Unit = {
    Row(modifier = Modifier.padding(horizontal = 24.dp, vertical = 18.dp), verticalAlignment = Alignment.CenterVertically) {
      // No progress value is passed, so the spinner is indeterminate and keeps turning until the
      // card is removed.
      CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Palette.accent, strokeWidth = 2.dp)
      Spacer(modifier = Modifier.width(14.dp))
      Text(stringResource(R.string.finding), color = Palette.text, style = MaterialTheme.typography.bodyLarge)
    }
  }

  internal val findingCard: @Composable AnimatedVisibilityScope.() -> Unit = {
    HorizonCard(content = findingRow)
  }
}
