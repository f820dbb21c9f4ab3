/*
 * Builds the content lambda for a navigation row: given a tint, it emits one GlassTab per item and
 * marks the tab whose index equals selected.
 */
package com.norralor.horizon.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedback

internal fun navBarTabs(
    items: List<Pair<String, ImageVector>>,
    selected: Int,
    currentSelected: State<Int>,
    haptics: HapticFeedback,
    currentOnSelect: State<(Int) -> Unit>
): @Composable RowScope.(Color) -> Unit = { tint ->
    for ((index, item) in items.withIndex()) {
        val (label, icon) = item
        val isSelected = index == selected
        // The handler gets the State holders, not their values, so its remember keys keep the same
        // identity and it is not rebuilt when the selection or callback changes.
        val onClick = remember(currentSelected, haptics, currentOnSelect, index) {
            { chooseLiquidGlassTab(haptics, currentSelected, currentOnSelect, index) }
        }
        GlassTab(label, icon, tint, isSelected, onClick)
    }
}
