/*
 * A RowScope lambda that draws nothing, for leaving a row slot empty.
 */
package com.norralor.horizon.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

object `ComposableSingletons$ThemeKt` {
  internal val noActions: @Composable RowScope.() -> Unit = { }
}
