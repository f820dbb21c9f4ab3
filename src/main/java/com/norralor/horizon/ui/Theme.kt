/*
 * Supplies the app's look: a light and a dark Material 3 colour scheme, picked from the system
 * setting by HorizonTheme, and small composables that every screen builds from. HorizonScreen is
 * the scrolling page with its top bar, HorizonCard holds ListRow, CardDivider, SectionHeader and
 * SectionFooter, and buttons, pills, switches and dialogs sit inside them. Colours are read from
 * Palette at each call rather than passed in. The one tie to the colour schemes is onPrimary,
 * which the primary button and the tinted pill draw on top of Palette.accent.
 */
package com.norralor.horizon.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Only primary, onPrimary, secondary, tertiary and three surface roles are set; every other role
 * keeps the lightColorScheme default. onPrimary is the content colour that HorizonButton and Pill
 * draw on Palette.accent, so it must stay readable on that fill.
 */
private val LightColors = lightColorScheme(
    primary = Horizon.Blue,
    onPrimary = Color.White,
    secondary = Horizon.Teal,
    tertiary = Color(0xFFB07A00),
    surface = Color(0xFFF2F2F7),
    surfaceContainer = Color.White,
    surfaceContainerHigh = Color(0xFFE6E6EB),
)

/**
 * The dark scheme sets the same roles. Primary moves to Horizon.Teal with black content, and the
 * surfaces step from black to two dark greys.
 */
private val DarkColors = darkColorScheme(
    primary = Horizon.Teal,
    onPrimary = Color.Black,
    secondary = Horizon.Mint,
    tertiary = Color(0xFFFFC53D),
    surface = Color.Black,
    surfaceContainer = Color(0xFF1C1C1E),
    surfaceContainerHigh = Color(0xFF2C2C2E),
)

/**
 * The scheme is chosen again on every composition, so a change of the system dark setting
 * recomposes with the other scheme. Only colours are overridden; typography and shapes are the
 * MaterialTheme defaults.
 */
@Composable
fun HorizonTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = if (isSystemInDarkTheme()) DarkColors else LightColors, content = content)
}

/**
 * A full-size scrolling page with a top bar. The bottom padding keeps the last card clear of the
 * floating nav bar.
 */
@Composable
fun HorizonScreen(
    title: String,
    subtitle: String? = null,
    badge: String? = null,
    onBack: (() -> Unit)? = null,
    actions: @Composable RowScope.() -> Unit = `ComposableSingletons$ThemeKt`.noActions,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Modifier order matters here. The background comes before verticalScroll, so it fills the
    // viewport and stays put. The insets and padding come after it, so they pad the scrolled
    // content: the 100 dp bottom gap only appears at the end of the scroll, and the navigation bar
    // inset is added on top of it.
    Column(
        Modifier
            .fillMaxSize()
            .background(Palette.background)
            .verticalScroll(rememberScrollState())
            .statusBarsPadding()
            .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 100.dp)
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The top bar is the first child of the scrolled column, so it scrolls away with the
        // content and is not pinned.
        Row(
            Modifier.fillMaxWidth().padding(vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (onBack != null) ToolbarButton(Icons.AutoMirrored.Filled.ArrowBack, onBack)
            // weight(1f) is measured after the back button, badge and actions, so a long title
            // wraps to two lines and then ellipsizes instead of pushing those controls off the
            // row.
            Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
                Text(
                    title,
                    color = Palette.text,
                    style = MaterialTheme.typography.headlineMedium,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                if (subtitle != null) {
                    Text(subtitle, color = Palette.text2, style = MaterialTheme.typography.bodyMedium)
                }
            }
            if (badge != null) Pill(badge)
            actions()
        }
        // The top bar and the content share one column spaced by 12 dp, so the same gap also
        // separates the bar from the first card.
        content()
    }
}

@Composable
fun HorizonCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // The caller's modifier is applied first, so its padding or offsets land outside the card's
    // fill. Clipping before the background gives the fill the card shape and also trims children
    // to it.
    Column(
        modifier.fillMaxWidth().clip(Palette.cardShape).background(Palette.card),
        content = content,
    )
}

@Composable
fun CardDivider(indent: Dp = 24.dp) {
    // Only the start is indented, so the line runs to the right edge. The 24 dp default matches
    // the horizontal inset of ListRow and SectionHeader, so the line starts under the row text.
    HorizontalDivider(Modifier.padding(start = indent), thickness = 0.5.dp, color = Palette.divider)
}

@Composable
fun SectionHeader(text: String) {
    // The header is uppercased before display, so callers pass normal-case text. It uses the same
    // 24 dp start inset as the rows below it.
    Text(
        text.uppercase(),
        color = Palette.text2,
        style = MaterialTheme.typography.labelLarge,
        modifier = Modifier.padding(start = 24.dp, top = 12.dp),
    )
}

@Composable
fun SectionFooter(text: String) {
    // The footer is inset on both sides, so long text wraps within the width of the rows' text
    // column.
    Text(
        text,
        color = Palette.text3,
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.padding(horizontal = 24.dp),
    )
}

/**
 * One row of a card: optional leading slot, the title with an optional subtitle and value below it,
 * and an optional trailing slot. Clickable only when onClick is set.
 */
@Composable
fun ListRow(
    title: String,
    subtitle: String? = null,
    value: String? = null,
    titleColor: Color = Palette.text,
    accent: Boolean = false,
    enabled: Boolean = true,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    onClick: (() -> Unit)? = null,
) {
    // clickable is added only when onClick is set, so plain rows take no focus or ripple. It comes
    // before padding, so the whole padded row is the touch target. The 0.4 alpha dims a disabled
    // row whether or not it has onClick.
    Row(
        Modifier
            .fillMaxWidth()
            .then(if (onClick != null) Modifier.clickable(enabled = enabled, onClick = onClick) else Modifier)
            .padding(horizontal = 24.dp, vertical = 14.dp)
            .alpha(if (enabled) 1f else 0.4f),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 16 dp spacer is drawn only with a leading slot, so rows without one keep their text
        // at the 24 dp inset.
        if (leading != null) {
            leading()
            Spacer(Modifier.width(16.dp))
        }
        // The text column takes whatever width the leading and trailing slots leave, so the
        // trailing slot keeps its own size and the title wraps instead.
        Column(Modifier.weight(1f)) {
            Text(
                title,
                color = titleColor,
                style = MaterialTheme.typography.bodyLarge,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            if (subtitle != null) {
                Text(subtitle, color = Palette.text2, style = MaterialTheme.typography.bodySmall)
            }
            // The value sits under the subtitle. accent switches only its colour, from text2 to
            // Palette.accent.
            if (value != null) {
                Text(
                    value,
                    color = if (accent) Palette.accent else Palette.text2,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        if (trailing != null) {
            Spacer(Modifier.width(12.dp))
            trailing()
        }
    }
}

@Composable
fun HorizonButton(
    title: String,
    icon: ImageVector? = null,
    primary: Boolean = false,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Only container and content colours are given. Disabled colours therefore fall back to the
    // ButtonDefaults values, for both the primary and the plain style.
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        colors = if (primary) {
            ButtonDefaults.buttonColors(containerColor = Palette.accent, contentColor = MaterialTheme.colorScheme.onPrimary)
        } else {
            ButtonDefaults.buttonColors(containerColor = Palette.cardRaised, contentColor = Palette.text)
        },
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 14.dp),
    ) {
        // The icon has no description because the title beside it is what gets read.
        if (icon != null) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(8.dp))
        }
        // The title is kept to one ellipsized line so that every button keeps the same height.
        Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
fun ToolbarButton(icon: ImageVector, onClick: () -> Unit, enabled: Boolean = true) {
    // Tinting is done through contentColor, so the Icon picks it up; a disabled button uses the
    // IconButtonDefaults disabled colour instead.
    IconButton(
        onClick = onClick,
        enabled = enabled,
        colors = IconButtonDefaults.iconButtonColors(contentColor = Palette.accent),
    ) {
        // The icon's name ("Filled.Close") is what accessibility services read for the button.
        Icon(icon, contentDescription = icon.name)
    }
}

/** A small capsule label; tint fills it with the accent colour. */
@Composable
fun Pill(text: String, modifier: Modifier = Modifier, icon: ImageVector? = null, tint: Boolean = false) {
    // One colour serves both icon and text: onPrimary on the accent fill when tinted, text2 on
    // cardRaised otherwise.
    val color = if (tint) MaterialTheme.colorScheme.onPrimary else Palette.text2
    // Clipping to CircleShape before the background gives the capsule ends; the padding inside
    // sets its height around the label.
    Row(
        modifier
            .clip(CircleShape)
            .background(if (tint) Palette.accent else Palette.cardRaised)
            .padding(horizontal = 10.dp, vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(14.dp))
            Spacer(Modifier.width(4.dp))
        }
        Text(text, color = color, style = MaterialTheme.typography.labelMedium, maxLines = 1)
    }
}

@Composable
fun HorizonSwitch(checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // Only the checked track colour is overridden; thumbs and the unchecked track use the
    // SwitchDefaults colours.
    Switch(
        checked = checked,
        onCheckedChange = onCheckedChange,
        colors = SwitchDefaults.colors(checkedTrackColor = Palette.accent),
    )
}

/** A two-button confirmation dialog; a destructive confirm is drawn in red. */
@Composable
fun HorizonDialog(
    title: String,
    body: String,
    dismissLabel: String,
    confirmLabel: String,
    destructive: Boolean = true,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Tapping outside, pressing back and the dismiss button all call onDismiss. The dialog never
    // hides itself: it stays up until the caller stops composing it from onConfirm or onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                // destructive defaults to true, so a caller whose confirm is harmless must pass
                // false to get the accent colour instead of red.
                Text(confirmLabel, color = if (destructive) Palette.red else Palette.accent)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(dismissLabel, color = Palette.text2) }
        },
        title = { Text(title, color = Palette.text) },
        text = { Text(body, color = Palette.text2) },
        containerColor = Palette.card,
    )
}

/** Full width at the media's aspect ratio (square until it is known), clipped to the card shape. */
fun Modifier.mediaFrame(ratio: Float?): Modifier =
    fillMaxWidth()
        .aspectRatio(ratio ?: 1f)
        .clip(Palette.cardShape)
        .background(Color.Black)
