package com.norralor.horizon

import android.Manifest
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.SystemBarStyle
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowCircleDown
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.activity.viewModels
import com.kyant.backdrop.backdrops.layerBackdrop
import com.kyant.backdrop.backdrops.rememberLayerBackdrop
import com.norralor.horizon.data.Localized
import com.norralor.horizon.data.LogStore
import com.norralor.horizon.data.Prefs
import com.norralor.horizon.ui.DownloadScreen
import com.norralor.horizon.ui.HistoryScreen
import com.norralor.horizon.ui.HorizonDialog
import com.norralor.horizon.ui.HorizonNavBar
import com.norralor.horizon.ui.HorizonTheme
import com.norralor.horizon.ui.Palette
import com.norralor.horizon.ui.FullscreenVideo
import com.norralor.horizon.ui.SettingsScreen

class MainActivity : AppCompatActivity() {

    private val vm: ClipViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Follow the system light / dark setting.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        // Status bar + navigation bar both render transparent so content flows edge-to-edge.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT),
        )
        // Capture any uncaught crash.
        LogStore.recordCrashes(this)
        // The night mode is set, and the crash recorder installed, before super.onCreate, so the
        // activity is created with the system light/dark choice already in place.
        super.onCreate(savedInstanceState)
        // On a cold start the share arrives via onCreate; don't re-process the same intent after
        // config changes (instance state non-null) or we'd re-fetch on every rotation.
        if (savedInstanceState == null) handleShare(intent)
        setContent {
            HorizonTheme {
                // Notification permission launcher; the result is ignored.
                val perm = rememberLauncherForActivityResult(
                    ActivityResultContracts.RequestPermission(),
                ) {}
                // On start: ask for notifications on Android 13+, and check for updates when auto-update is on.
                LaunchedEffect(Unit) {
                    // POST_NOTIFICATIONS is a runtime permission only from API 33, so older
                    // versions skip the request.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        perm.launch(Manifest.permission.POST_NOTIFICATIONS)
                    }
                    if (Prefs.on(this@MainActivity, Prefs.AUTO_UPDATE)) vm.checkForUpdates(manual = false)
                }

                // Localize the entire app, and blur / fade the whole UI out and back in when the
                // language changes, swapping the strings while it is hidden.
                var shown by remember { mutableStateOf(vm.language) }
                val morph = remember { Animatable(0f) }
                // Keyed on the language, so another change during the morph cancels this run and
                // restarts from the current morph value rather than from zero.
                LaunchedEffect(vm.language) {
                    // On the first composition shown already equals the language, so the app opens
                    // without a blur.
                    if (vm.language == shown) return@LaunchedEffect
                    morph.animateTo(1f, tween(220, easing = FastOutLinearInEasing)) // blur in
                    // The strings are swapped while the UI is fully blurred (morph = 1), which
                    // keeps the text change out of sight.
                    shown = vm.language
                    morph.animateTo(0f, tween(380, easing = LinearOutSlowInEasing)) // reveal new UI
                }
                val baseConfig = LocalConfiguration.current
                // Also keyed on the base configuration, so rotation or a dark-mode change rebuilds
                // the wrapper instead of keeping a stale configuration.
                val localizedContext = remember(shown, baseConfig) {
                    Localized.wrap(this@MainActivity, shown)
                }
                // Both locals are replaced so that stringResource and configuration lookups inside
                // read the localized resources.
                CompositionLocalProvider(
                    LocalContext provides localizedContext,
                    LocalConfiguration provides localizedContext.resources.configuration,
                ) {
                    // Layer backdrop — captures the tab content so the nav bar's lens
                    // can sample real pixels.
                    val backdrop = rememberLayerBackdrop()
                    Box(
                        Modifier
                            .fillMaxSize()
                            .background(Palette.background)
                            .blur((morph.value * 12).dp) // blur while the language morph runs
                            .graphicsLayer {
                                // At the peak (morph = 1) this gives alpha 0.55, scale 0.985 and a
                                // 12dp blur; at morph = 0 the UI is unchanged.
                                alpha = 1f - morph.value * 0.45f
                                val s = 1f - morph.value * 0.015f
                                scaleX = s; scaleY = s
                            },
                    ) {
                        // Only the tab content is captured into the backdrop; the nav bar sits
                        // outside it, so its lens never samples itself. Any tab value other than 0
                        // or 1 shows Settings.
                        Crossfade(vm.tab, modifier = Modifier.layerBackdrop(backdrop), label = "tab") { tab ->
                            when (tab) {
                                0 -> DownloadScreen(vm)
                                1 -> HistoryScreen(vm)
                                else -> SettingsScreen(vm)
                            }
                        }
                        // The item order must match the tab indices used by the Crossfade above.
                        HorizonNavBar(
                            items = listOf(
                                stringResource(R.string.tab_download) to Icons.Filled.ArrowCircleDown,
                                stringResource(R.string.tab_history) to Icons.Filled.PhotoLibrary,
                                stringResource(R.string.tab_settings) to Icons.Filled.Settings,
                            ),
                            selected = vm.tab,
                            onSelect = { vm.tab = it },
                            liquidGlass = vm.liquidGlass,
                            backdrop = backdrop,
                            modifier = Modifier.align(Alignment.BottomCenter),
                        )
                        // Placed last in the Box so it draws above the tabs and the nav bar.
                        FullscreenVideo()
                    }
                    // Shown only while an update exists and offerUpdate is true; "later" clears
                    // offerUpdate but keeps the update itself.
                    vm.update?.takeIf { vm.offerUpdate }?.let { rel ->
                        HorizonDialog(
                            stringResource(R.string.update_available_title),
                            stringResource(R.string.update_available_body, rel.version),
                            stringResource(R.string.update_later),
                            stringResource(R.string.update_now),
                            false,
                            { vm.installUpdate(this@MainActivity) },
                            { vm.offerUpdate = false },
                        )
                    }
                }
            }
        }
    }

    // A share that arrives while the activity is already running lands here, not in onCreate.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleShare(intent)
    }

    /** Pick up a URL shared to the app (ACTION_SEND from another app, or a link opened with ACTION_VIEW). */
    private fun handleShare(intent: Intent?) {
        // A missing action, a missing EXTRA_TEXT or missing data returns early, leaving the tab
        // and the fetch untouched.
        val shared = when (intent?.action) {
            Intent.ACTION_SEND -> intent.getStringExtra(Intent.EXTRA_TEXT)
            Intent.ACTION_VIEW -> intent.dataString
            else -> null
        } ?: return
        // The tab switches before the fetch starts, so the Download screen shows the shared URL's
        // progress.
        vm.tab = 0          // jump to the Download screen
        vm.fetch(shared)    // start analyzing the shared URL
    }
}
