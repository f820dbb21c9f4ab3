/*
 * Animates the drag to the selected index only when its rounded target differs; a target of 2.4
 * with selected 2 does nothing.
 */
package com.norralor.horizon.ui

import com.norralor.horizon.ui.glass.DampedDragAnimation

internal suspend fun syncDragToSelected(drag: DampedDragAnimation, selected: Int) {
    val current = Math.round(drag.targetValue)
    if (current != selected) {
        drag.animateToValue(selected.toFloat())
    }
}
