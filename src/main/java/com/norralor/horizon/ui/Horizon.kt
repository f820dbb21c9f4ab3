/*
 * Defines three named colors and a linear gradient through them in the listed order, which by
 * default runs from top-left to bottom-right.
 */
package com.norralor.horizon.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

object Horizon {
    val Blue = Color(0xFF1733F5)
    val Teal = Color(0xFF00ADD6)
    val Mint = Color(0xFF00F5AD)

    val Gradient: Brush = Brush.linearGradient(listOf(Blue, Teal, Mint))
}
