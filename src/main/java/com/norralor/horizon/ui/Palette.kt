/*
 * Maps semantic color roles onto the active Material 3 color scheme, so each value follows the
 * current theme, and supplies a fixed rounded shape for cards.
 */
package com.norralor.horizon.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/** Semantic colors and rounded card geometry resolved from the active Horizon theme. */
object Palette {
    /**
     * Every access reads the theme's color scheme anew rather than caching it, so all color
     * getters work only inside composition.
     */
    private val scheme
        @Composable get() = MaterialTheme.colorScheme

    val background
        @Composable get() = scheme.surface
    val card
        @Composable get() = scheme.surfaceContainer
    val cardRaised
        @Composable get() = scheme.surfaceContainerHigh
    val text
        @Composable get() = scheme.onSurface
    val text2
        @Composable get() = scheme.onSurfaceVariant
    val text3
        @Composable get() = scheme.outline
    val divider
        @Composable get() = scheme.outlineVariant
    val red
        @Composable get() = scheme.error
    val yellow
        @Composable get() = scheme.tertiary
    val accent
        @Composable get() = scheme.primary
    /**
     * A plain value rather than a composable getter, so it can be used outside composition.
     */
    val cardShape = RoundedCornerShape(24.dp)
}
