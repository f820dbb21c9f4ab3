/*
 * Holds two fixed icon lambdas for the service screen, a person-add sign-in icon and a check mark,
 * both tinted with the accent colour and left at Icon's default size.
 */
package com.norralor.horizon.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.PersonAddAlt1
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object `ComposableSingletons$ServiceScreenKt` {
  internal val signInIcon: @Composable () -> Unit = { Icon(Icons.Filled.PersonAddAlt1, contentDescription = null, tint = Palette.accent) }

  internal val checkIcon: @Composable () -> Unit = { Icon(Icons.Filled.Check, contentDescription = null, tint = Palette.accent) }
}
