package com.norralor.horizon.ui.glass

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring

/** A value that follows a drag directly and settles with a damped spring when animated. */
class DampedDragAnimation(initialValue: Float) {
    private val animatable = Animatable(initialValue)

    val value: Float
        get() = animatable.value

    val targetValue: Float
        get() = animatable.targetValue

    suspend fun snapTo(value: Float) {
        animatable.snapTo(value)
    }

    suspend fun animateToValue(value: Float) {
        animatable.animateTo(value, spring(dampingRatio = 0.7f, stiffness = 400f))
    }
}
