/*
 * Builds the settings screen for one download service: an account card showing either a sign-in
 * row or the signed-in profile, per-service quality and subtitle choices, a summary of what is
 * saved, and a sign-out action. ServiceScreen reads sign-in state from the view model and reloads
 * the account profile whenever that state changes. Two local flags open the sign-in and sign-out
 * dialogs, which are drawn after the HorizonScreen content. Each options composable reads its
 * stored preferences once, then writes every choice straight back to preferences while also
 * updating its own state so the rows redraw.
 */
package com.norralor.horizon.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.norralor.horizon.R
import com.norralor.horizon.ClipViewModel
import com.norralor.horizon.data.Prefs
import com.norralor.horizon.model.Platform
import com.norralor.horizon.net.AccountProfile
import com.norralor.horizon.net.BilibiliAccount
import com.norralor.horizon.net.Subtitles

// Per-service setup: account, options and what gets saved.
@Composable
fun ServiceScreen(vm: ClipViewModel, platform: Platform, onClose: () -> Unit) {
    val context = LocalContext.current
    val name = stringResource(platform.nameRes)
    // The first SignInSite for this platform, if any. When none matches, the account card, its
    // footer, the sign-out card and the sign-in dialog are all skipped, leaving only the options
    // and the summary.
    val site = SignInSite.entries.firstOrNull { it.platform == platform }
    val signedIn = vm.signedIn(platform)
    var showSignIn by remember { mutableStateOf(false) }
    var confirmSignOut by remember { mutableStateOf(false) }

    // Who we're signed in as — null until loaded, or while signed out.
    var profile by remember { mutableStateOf<AccountProfile?>(null) }
    var profileLoading by remember { mutableStateOf(false) }
    // Keyed on signedIn, so each change cancels any load still running and starts again. Clearing
    // profile first keeps an earlier account's name and photo from showing after sign-out or after
    // a new sign-in. If load returns null, profileLoading goes back to false and the card falls
    // back to the generic signed-in text.
    LaunchedEffect(signedIn) {
        profile = null
        if (!signedIn) return@LaunchedEffect
        profileLoading = true
        profile = AccountProfile.load(context, platform)
        profileLoading = false
    }

    HorizonScreen(
        title = name,
        onBack = onClose,
    ) {
        if (site != null) {
            SectionHeader(stringResource(R.string.service_account))
            HorizonCard {
                if (signedIn) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 18.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Reads the state once into a local, so the null checks below smart-cast
                        // and the photo, name and detail all come from the same profile.
                        val loaded = profile
                        val photo = loaded?.photo
                        // The generic account icon covers both a profile that hasn't loaded and
                        // one without a photo. Both are 56dp, so the row keeps its size when the
                        // photo arrives.
                        if (photo != null) {
                            AsyncImage(
                                model = photo,
                                contentDescription = null,
                                modifier = Modifier.size(56.dp).clip(CircleShape),
                                contentScale = ContentScale.Crop,
                            )
                        } else {
                            Icon(
                                Icons.Filled.AccountCircle,
                                contentDescription = null,
                                modifier = Modifier.size(56.dp),
                                tint = Palette.text3,
                            )
                        }
                        Spacer(Modifier.width(16.dp))
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // The cases are checked in order: a loaded profile shows its name and
                            // optional detail; otherwise a spinner shows while loading; otherwise
                            // plain signed-in text shows, which is what a load returning null
                            // leaves behind.
                            if (loaded != null) {
                                Text(
                                    loaded.name,
                                    color = Palette.text,
                                    style = MaterialTheme.typography.titleMedium,
                                )
                                loaded.detail?.let {
                                    Text(
                                        it,
                                        color = Palette.text2,
                                        style = MaterialTheme.typography.bodyMedium,
                                    )
                                }
                            } else if (profileLoading) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(22.dp),
                                    color = Palette.accent,
                                    strokeWidth = 2.dp,
                                )
                            } else {
                                Text(
                                    stringResource(R.string.account_signed_in),
                                    color = Palette.text,
                                    style = MaterialTheme.typography.titleMedium,
                                )
                            }
                        }
                        // The verified badge shows whenever signedIn is true, whatever the state
                        // of the profile.
                        Icon(Icons.Filled.Verified, contentDescription = null, tint = Horizon.Mint)
                    }
                } else {
                    // A tap only sets showSignIn. The dialog itself is drawn after HorizonScreen,
                    // further down.
                    ListRow(
                        title = stringResource(R.string.account_sign_in, name),
                        titleColor = Palette.accent,
                        leading = `ComposableSingletons$ServiceScreenKt`.signInIcon,
                        onClick = { showSignIn = true },
                    )
                }
            }
            // Any platform other than YouTube and Instagram that has a sign-in site gets the
            // Bilibili account text.
            SectionFooter(
                stringResource(
                    when (platform) {
                        Platform.YOUTUBE -> R.string.yt_account_use
                        Platform.INSTAGRAM -> R.string.ig_account_use
                        else -> R.string.bili_account_use
                    },
                ),
            )
        }

        // Quality and subtitle options for the services that have them.
        when (platform) {
            // Bilibili quality rows are listed even when signed out, but disabled. Their enabled
            // state follows signedIn.
            Platform.BILIBILI -> {
                BilibiliQualityOptions(enabled = signedIn)
            }
            Platform.YOUTUBE -> {
                YouTubeQualityOptions()
                SubtitleOptions()
            }
            else -> {}
        }

        SectionHeader(stringResource(R.string.what_saves))
        HorizonCard {
            ListRow(title = stringResource(platform.summaryRes))
        }

        // Sign-out sits in its own card below.
        if (site != null && signedIn) {
            HorizonCard {
                ListRow(
                    title = stringResource(R.string.account_sign_out, name),
                    titleColor = Palette.red,
                    onClick = { confirmSignOut = true },
                )
            }
        }
    }

    // Needs site as well as the flag. The fields the dialog returns go to vm.signIn, and the
    // dialog closes in the same callback.
    if (showSignIn && site != null) {
        SignInDialog(
            site = site,
            language = vm.language,
            onSignedIn = { fields ->
                vm.signIn(platform, fields)
                showSignIn = false
            },
            onDismiss = { showSignIn = false },
        )
    }
    // vm.signOut runs only on confirm. Dismissing just clears the flag.
    if (confirmSignOut) {
        HorizonDialog(
            title = stringResource(R.string.account_sign_out_title, name),
            body = stringResource(R.string.account_sign_out_body, name),
            dismissLabel = stringResource(R.string.cancel),
            confirmLabel = stringResource(R.string.account_sign_out, name),
            onConfirm = {
                vm.signOut(platform)
                confirmSignOut = false
            },
            onDismiss = { confirmSignOut = false },
        )
    }
}

/** What gets burned into the video when the captions are stored. */
@Composable
private fun SubtitleOptions() {
    val context = LocalContext.current
    // remember has no keys, so both preferences are read once when this enters composition.
    // Changes saved elsewhere show only after it leaves and re-enters.
    var burn by remember { mutableStateOf(Prefs.on(context, Prefs.BURN_SUBTITLES)) }
    var language by remember { mutableStateOf(Prefs.subtitleLanguage(context)) }

    // Keeps the switch state and the stored preference in step. Both the switch and a tap on the
    // row go through here, so either one toggles.
    fun setBurn(value: Boolean) {
        burn = value
        Prefs.set(context, Prefs.BURN_SUBTITLES, value)
    }

    SectionHeader(stringResource(R.string.subtitles))
    HorizonCard {
        ListRow(
            title = stringResource(R.string.burn_subtitles),
            trailing = { HorizonSwitch(checked = burn, onCheckedChange = ::setBurn) },
            onClick = { setBurn(!burn) },
        )
    }

    SectionHeader(stringResource(R.string.subtitle_language))
    HorizonCard {
        // Each entry is destructured into a code and a label. A divider goes before every row
        // except the first.
        Subtitles.languages.forEachIndexed { index, (code, label) ->
            if (index > 0) CardDivider()
            // While burn is off, the language rows are disabled, but the stored code stays and its
            // row still shows as selected.
            ChoiceRow(
                label = label,
                selected = code == language,
                enabled = burn,
                onClick = {
                    language = code
                    Prefs.setSubtitleLanguage(context, code)
                },
            )
        }
    }
    SectionFooter(stringResource(R.string.subtitles_footer))
}

/** The YouTube download quality cap, stored in Prefs. */
@Composable
private fun YouTubeQualityOptions() {
    val context = LocalContext.current
    // Read once from Prefs. A tap updates both this state and the stored value, so the check mark
    // moves straight away.
    var quality by remember { mutableStateOf(Prefs.youTubeQuality(context)) }

    SectionHeader(stringResource(R.string.video_quality))
    HorizonCard {
        Prefs.youTubeQualities.forEachIndexed { index, cap ->
            if (index > 0) CardDivider()
            // A cap of 0 means no limit and shows the "best" label. 2160 gets its 4K label, and
            // any other cap is shown as its height, for example 1080 becomes "1080p".
            val label = when (cap) {
                0 -> stringResource(R.string.quality_best)
                2160 -> "4K (2160p)"
                else -> "${cap}p"
            }
            ChoiceRow(
                label = label,
                selected = cap == quality,
                enabled = true,
                onClick = {
                    quality = cap
                    Prefs.setYouTubeQuality(context, cap)
                },
            )
        }
    }
    SectionFooter(stringResource(R.string.yt_quality_footer))
}

/** Bilibili quality choices, enabled only while signed in. */
@Composable
private fun BilibiliQualityOptions(enabled: Boolean) {
    val context = LocalContext.current
    // The initial selection comes from BilibiliAccount.quality, while taps save through
    // Prefs.setBilibiliQuality. If the read returns a value that matches no entry in qualities, no
    // row starts selected.
    var quality by remember { mutableStateOf(BilibiliAccount.quality(context)) }

    SectionHeader(stringResource(R.string.video_quality))
    HorizonCard {
        // Each entry is destructured into the stored value and its display label, with dividers
        // between rows as in the other lists.
        BilibiliAccount.qualities.forEachIndexed { index, (value, label) ->
            if (index > 0) CardDivider()
            ChoiceRow(
                label = label,
                selected = value == quality,
                enabled = enabled,
                onClick = {
                    quality = value
                    Prefs.setBilibiliQuality(context, value)
                },
            )
        }
    }
    SectionFooter(stringResource(R.string.bili_quality_footer))
}

/**
 * Draws one row of a single-choice list. The selected row gets the accent title colour and a
 * trailing icon, and the others use the plain text colour with no icon. Disabled rows are passed
 * through as enabled = false.
 */
@Composable
private fun ChoiceRow(
    label: String,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    ListRow(
        title = label,
        titleColor = if (selected) Palette.accent else Palette.text,
        enabled = enabled,
        trailing = if (selected) `ComposableSingletons$ServiceScreenKt`.checkIcon else null,
        onClick = onClick,
    )
}
