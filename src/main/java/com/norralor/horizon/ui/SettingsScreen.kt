/*
 * Builds the settings tab as one Compose screen: a column of section headers, cards and footers
 * that read state from the view model and send choices back through its methods or straight to
 * Prefs. Three local flags decide what is drawn after the main screen: a service screen, the log
 * screen or the delete-all dialog. The first two also register a back handler that clears their
 * own flag. ServiceRow draws one row per platform, openByDefault launches the system link settings
 * with a fallback, and Toggle keeps a switch in step with a stored boolean preference.
 */
package com.norralor.horizon.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.text.format.Formatter
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForwardIos
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norralor.horizon.BuildInfo
import com.norralor.horizon.ClipViewModel
import com.norralor.horizon.R
import com.norralor.horizon.data.Prefs
import com.norralor.horizon.model.Platform
import com.norralor.horizon.save.Updater

/** Supported languages, in display order. */
val LANGUAGES = listOf("en" to "English", "es" to "Español", "zh-Hans" to "简体中文")

@Composable
fun SettingsScreen(model: ClipViewModel) {
    // The context is captured once here and reused for size formatting, the version text,
    // openByDefault and installUpdate.
    val context = LocalContext.current
    // These flags use remember, not rememberSaveable, so an open dialog or overlay closes again if
    // the activity is recreated.
    var showDeleteAll by remember { mutableStateOf(false) }
    var showLogs by remember { mutableStateOf(false) }
    // The service whose screen is open over the list, if any.
    var openService by remember { mutableStateOf<Platform?>(null) }
    // Recomputed whenever the library changes.
    val storageUsed = remember(model.library) {
        // Turns the byte count into a short localized size string, for example about "1.5 MB" for
        // 1,500,000 bytes; the exact units follow the platform's formatting rules.
        Formatter.formatShortFileSize(context, model.storageUsed())
    }

    // The overlays further down are composed after this call, so they are emitted later than the
    // whole settings list.
    HorizonScreen(title = stringResource(R.string.tab_settings)) {
        HorizonCard(content = `ComposableSingletons$SettingsScreenKt`.appHeader)

        // ── Language ─────────────────────────────────────────────────────
        SectionHeader(stringResource(R.string.language))
        HorizonCard {
            LANGUAGES.forEachIndexed { i, (code, name) ->
                if (i > 0) CardDivider()
                // Only the part before '-' is compared, as a prefix of the stored language:
                // "zh-Hans" tests "zh", so "zh" or "zh-Hant" also mark it chosen, and "en-GB"
                // marks English.
                val chosen = model.language.startsWith(code.substringBefore('-'))
                ListRow(
                    title = name,
                    titleColor = if (chosen) Palette.accent else Palette.text,
                    trailing = if (chosen) `ComposableSingletons$SettingsScreenKt`.checkIcon else null,
                    onClick = { model.chooseLanguage(code) },
                )
            }
        }

        // ── Tab bar ──────────────────────────────────────────────────────
        SectionHeader(stringResource(R.string.tab_bar))
        HorizonCard {
            // There are exactly two fixed options, and each pairs the boolean stored by
            // chooseLiquidGlass with its label; the chosen one is found by plain equality.
            listOf(true to R.string.tab_bar_glass, false to R.string.tab_bar_material)
                .forEachIndexed { i, (liquid, labelRes) ->
                    if (i > 0) CardDivider()
                    val chosen = model.liquidGlass == liquid
                    ListRow(
                        title = stringResource(labelRes),
                        titleColor = if (chosen) Palette.accent else Palette.text,
                        trailing = if (chosen) `ComposableSingletons$SettingsScreenKt`.checkIcon else null,
                        onClick = { model.chooseLiquidGlass(liquid) },
                    )
                }
        }
        SectionFooter(stringResource(R.string.tab_bar_footer))

        // ── Downloads ────────────────────────────────────────────────────
        SectionHeader(stringResource(R.string.downloads))
        // The save toggles and the Now Bar toggle sit in separate cards so that each can have its
        // own footer text below it.
        HorizonCard(content = `ComposableSingletons$SettingsScreenKt`.saveToggles)
        SectionFooter(stringResource(R.string.motion_footer))
        HorizonCard(content = `ComposableSingletons$SettingsScreenKt`.nowBarToggle)
        SectionFooter(stringResource(R.string.now_bar_footer))

        // ── History ──────────────────────────────────────────────────────
        SectionHeader(stringResource(R.string.tab_history))
        HorizonCard {
            // This switch reads and writes Prefs.KEEP_LIBRARY directly rather than going through
            // the view model.
            Toggle(stringResource(R.string.keep_copies), Prefs.KEEP_LIBRARY)
            CardDivider()
            ListRow(
                title = stringResource(R.string.storage_used),
                value = storageUsed,
                accent = true,
            )
            CardDivider()
            // The row is disabled while the library is empty, so the confirmation dialog can only
            // open when there is something to delete.
            ListRow(
                title = stringResource(R.string.delete_all),
                titleColor = Palette.red,
                enabled = model.library.isNotEmpty(),
                onClick = { showDeleteAll = true },
            )
        }
        SectionFooter(stringResource(R.string.history_footer))

        // ── Supported services ───────────────────────────────────────────
        SectionHeader(stringResource(R.string.supported_services))
        HorizonCard {
            // There is one row per Platform entry, in declaration order, with a divider before
            // every row except the first.
            Platform.entries.forEachIndexed { i, p ->
                if (i > 0) CardDivider(76.dp)
                // Sign-in state is read again on every recomposition of this card and decides both
                // the row's subtitle and its badge.
                val connected = model.signedIn(p)
                ServiceRow(
                    platform = p,
                    connected = connected,
                    onClick = { openService = p },
                )
            }
        }
        SectionFooter(stringResource(R.string.services_footer))
        // One tap into this app's open-by-default settings.
        HorizonCard {
            ListRow(
                title = stringResource(R.string.open_links),
                value = stringResource(R.string.open_links_summary),
                trailing = `ComposableSingletons$SettingsScreenKt`.chevronIcon,
                onClick = { openByDefault(context) },
            )
        }
        SectionFooter(stringResource(R.string.open_links_footer))

        // ── Logs ─────────────────────────────────────────────────────────
        HorizonCard {
            // With no logs the row shows a fixed summary; otherwise the count both picks the
            // plural form and fills the format argument, for example 3 entries gives the plural
            // text for 3. The accent marks the non-empty case.
            ListRow(
                title = stringResource(R.string.logs),
                value = if (model.logs.isEmpty()) stringResource(R.string.logs_summary)
                        else pluralStringResource(R.plurals.errors, model.logs.size, model.logs.size),
                accent = model.logs.isNotEmpty(),
                trailing = `ComposableSingletons$SettingsScreenKt`.chevronIcon,
                onClick = { showLogs = true },
            )
        }

        HorizonCard {
            // The version row has no onClick, so it only displays BuildInfo.version as trailing
            // text.
            ListRow(
                title = stringResource(R.string.version),
                trailing = {
                    Text(
                        BuildInfo.version(context),
                        color = Palette.text2,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                },
            )
            // Update controls appear only when the updater is available.
            if (Updater.available) {
                CardDivider()
                Toggle(
                    label = stringResource(R.string.update_auto),
                    key = Prefs.AUTO_UPDATE,
                    summary = stringResource(R.string.update_auto_summary),
                )
                // While model.updating is true the row below is disabled, so a second check or
                // install cannot start while one is still running.
                CardDivider()
                // Once an update has been found, tapping installs it;
                // otherwise tapping checks for one.
                ListRow(
                    title = stringResource(R.string.update_check),
                    value = model.updateStatus,
                    accent = model.update != null,
                    titleColor = Palette.accent,
                    enabled = !model.updating,
                    onClick = {
                        if (model.update != null) model.installUpdate(context)
                        else model.checkForUpdates(manual = true)
                    },
                )
            }
        }
        SectionFooter(stringResource(R.string.legal))
    }

    // The service screen covers the list and closes with the system back gesture.
    openService?.let { platform ->
        BackHandler { openService = null }
        // Both back paths, the system gesture and onBack, clear openService the same way.
        ServiceScreen(vm = model, platform = platform, onClose = { openService = null })
    }

    // The BackHandler exists only while showLogs is true, so the back gesture closes the log
    // screen first and leaves settings open; the close callback passed to LogsScreen clears the
    // same flag.
    if (showLogs) {
        BackHandler { showLogs = false }
        LogsScreen(model) { showLogs = false }
    }

    // The confirm label is given the current library size, for example 12 items, and onConfirm
    // clears the library before it hides the dialog.
    if (showDeleteAll) {
        HorizonDialog(
            title = stringResource(R.string.delete_all_title),
            body = stringResource(R.string.delete_all_body),
            dismissLabel = stringResource(R.string.cancel),
            confirmLabel = stringResource(R.string.delete_all_confirm, model.library.size),
            onConfirm = { model.clearLibrary(); showDeleteAll = false },
            onDismiss = { showDeleteAll = false },
        )
    }
}

/**
 * One service row: the platform logo (or a monogram tile), its sign-in
 * state, and a chevron.
 */
@Composable
private fun ServiceRow(
    platform: Platform,
    connected: Boolean,
    onClick: () -> Unit,
) {
    // Context is needed here because iconRes looks up the logo from a platform and a context.
    val context = LocalContext.current
    // Platform logo; 0 falls back to a gradient tile with the monogram.
    val logo = remember(platform) { platform.iconRes(context) }
    // The subtitle switches to the signed-in text when connected; otherwise it shows the
    // platform's own summary.
    ListRow(
        title = stringResource(platform.nameRes),
        value = stringResource(
            if (connected) R.string.account_signed_in else platform.summaryRes
        ),
        accent = connected,
        leading = {
            Box(
                Modifier
                    .size(36.dp)
                    .clip(RoundedCornerShape(10.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // A resource id of 0 means there is no logo, so only a non-zero id is passed to
                // painterResource.
                if (logo != 0) {
                    Image(
                        painter = painterResource(logo),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    // The fallback tile fills the same 36 dp clipped box as the logo, so rows with
                    // and without logos line up.
                    Box(Modifier.fillMaxSize().background(Horizon.Gradient), Alignment.Center) {
                        Text(
                            platform.monogram,
                            color = Color.Black.copy(alpha = 0.8f),
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Black,
                        )
                    }
                }
            }
        },
        trailing = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Signed-in badge before the chevron.
                if (connected) {
                    // The badge and its 12 dp gap are added only for connected platforms, which
                    // moves the chevron to the right edge after them.
                    Icon(
                        imageVector = Icons.Filled.AccountCircle,
                        contentDescription = stringResource(R.string.account_signed_in),
                        modifier = Modifier.size(22.dp),
                        tint = Horizon.Mint,
                    )
                    Spacer(Modifier.width(12.dp))
                }
                // The chevron has no content description, while the signed-in badge above does.
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowForwardIos,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = Palette.text3,
                )
            }
        },
        onClick = onClick,
    )
}

/**
 * Opens this app's open-by-default settings (app details before API 31),
 * falling back to the app details screen if that fails.
 */
private fun openByDefault(context: Context) {
    // The "package:" URI names this app, so the settings screen opens on its own entry rather than
    // a general list.
    val uri = Uri.parse("package:${context.packageName}")
    // ACTION_APP_OPEN_BY_DEFAULT_SETTINGS exists only from API 31 (S), so older devices go
    // straight to the app details screen.
    val primary = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) android.provider.Settings.ACTION_APP_OPEN_BY_DEFAULT_SETTINGS
                  else android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
    // runCatching turns a failed launch, for example when no activity handles the intent, into the
    // fallback path instead of a crash.
    runCatching {
        // FLAG_ACTIVITY_NEW_TASK lets the launch work even when the context is not an Activity.
        context.startActivity(Intent(primary, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }.onFailure {
        // The fallback is also wrapped, so if both launches fail the tap does nothing visible.
        runCatching {
            context.startActivity(
                Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}

/** A live-bound list row whose trailing control is a switch. */
@Composable
internal fun Toggle(label: String, key: String, summary: String? = null) {
    val context = LocalContext.current
    // The value is read from Prefs once, when the row first composes; after that the local state
    // drives the switch and each flip writes back.
    var on by remember { mutableStateOf(Prefs.on(context, key)) }
    // The switch and a tap on the row both set the local state before Prefs.set, so the UI updates
    // at once, and both paths store the same value.
    ListRow(
        title = label,
        value = summary,
        trailing = {
            HorizonSwitch(on) { v -> on = v; Prefs.set(context, key, v) }
        },
        // Tapping anywhere on the row flips it.
        onClick = { val v = !on; on = v; Prefs.set(context, key, v) },
    )
}
