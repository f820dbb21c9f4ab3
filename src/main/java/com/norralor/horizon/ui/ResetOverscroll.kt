/*
 * Springs the overscroll back to zero, critically damped so it does not overshoot, and ends once
 * within 0.5 of zero.
 */
package com.norralor.horizon.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

internal suspend fun resetOverscroll(overscroll: Animatable<Float, AnimationVector1D>) {
    overscroll.animateTo(0f, spring(dampingRatio = 1f, stiffness = 300f, visibilityThreshold = 0.5f))
}
