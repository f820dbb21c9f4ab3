/*
 * Adds the drag's horizontal distance to the overscroll instantly and ignores the vertical part;
 * snapTo also stops any animation already running on it.
 */
package com.norralor.horizon.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.geometry.Offset

internal suspend fun applyOverscrollDrag(
    overscroll: Animatable<Float, AnimationVector1D>,
    dragAmount: Offset
) {
    overscroll.snapTo(overscroll.value + dragAmount.x)
}
