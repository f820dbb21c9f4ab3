/*
 * Holds fixed composable pieces for the settings screen: toggle rows bound to Prefs keys, small
 * trailing icons, and a header with the app logo, name and subtitle. The ColumnScope lambdas are
 * meant as content for column-based containers, and the receiverless lambdas fit icon slots. As
 * object fields, the same instances are reused across recompositions.
 */
package com.norralor.horizon.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForwardIos
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.norralor.horizon.R
import com.norralor.horizon.data.Prefs

object `ComposableSingletons$SettingsScreenKt` {
  /**
   * Passes the label and the Prefs.NOW_BAR key to Toggle. How that key is read or written is
   * decided inside Toggle.
   */
  internal val nowBarToggle: @Composable ColumnScope.() -> Unit = {
    Toggle(stringResource(R.string.now_bar), Prefs.NOW_BAR)
  }

  /**
   * The two toggles share one lambda, with CardDivider between them, so they render as a single
   * group.
   */
  internal val saveToggles: @Composable ColumnScope.() -> Unit = {
    Toggle(stringResource(R.string.auto_save), Prefs.AUTO_SAVE)
    CardDivider()
    Toggle(stringResource(R.string.motion_photos), Prefs.MOTION_PHOTOS)
  }

  /**
   * This draws the same check icon as the service screen's holder, but the two are separate
   * fields.
   */
  internal val checkIcon: @Composable () -> Unit = { Icon(Icons.Filled.Check, contentDescription = null, tint = Palette.accent) }

  /**
   * The auto-mirrored icon flips direction in right-to-left layouts, so the chevron always points
   * toward the end edge.
   */
  internal val chevronIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.ArrowForwardIos, contentDescription = null, tint = Palette.text3, modifier = Modifier.size(16.dp)) }

  internal val appHeader: @Composable ColumnScope.() -> Unit = {
    Row(modifier = Modifier.padding(horizontal = 24.dp, vertical = 20.dp), verticalAlignment = Alignment.CenterVertically) {
      // Crop fills the 56 dp square before the 16 dp rounded clip is applied, so the logo leaves
      // no empty bands whatever its aspect ratio.
      Image(painter = painterResource(R.drawable.logo), contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.size(56.dp).clip(RoundedCornerShape(16.dp)))
      Spacer(modifier = Modifier.width(16.dp))
      Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(stringResource(R.string.app_name), color = Palette.text, style = MaterialTheme.typography.titleLarge)
        Text(stringResource(R.string.subtitle), color = Palette.text2, style = MaterialTheme.typography.bodyMedium)
      }
    }
  }

  /**
   * At 20 dp, this icon is slightly larger than the 16 dp chevron above.
   */
  internal val openInNewIcon: @Composable () -> Unit = { Icon(Icons.AutoMirrored.Filled.OpenInNew, contentDescription = null, tint = Palette.text3, modifier = Modifier.size(20.dp)) }
}
