package com.norralor.horizon.ui

import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.norralor.horizon.R

@Composable
fun SignInDialog(
    site: SignInSite,
    language: String,
    onSignedIn: (Map<String, String>) -> Unit,
    onDismiss: () -> Unit,
) {
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Column(
            Modifier.fillMaxSize().background(Palette.background).statusBarsPadding().navigationBarsPadding(),
        ) {
            Row(Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                ToolbarButton(Icons.Filled.Close, onDismiss)
                Text(
                    stringResource(R.string.account_sign_in, stringResource(site.platform.nameRes)),
                    style = MaterialTheme.typography.titleLarge, color = Palette.text,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f).padding(horizontal = 4.dp),
                )
            }
            Box(Modifier.weight(1f).fillMaxWidth()) {
                val signedIn by rememberUpdatedState(onSignedIn)
                val factory = remember(site, language) {
                    { context: Context ->
                        WebView(context).apply {
                            settings.javaScriptEnabled = true
                            settings.domStorageEnabled = true
                            settings.userAgentString = site.userAgent
                            CookieManager.getInstance().setAcceptCookie(true)
                            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
                            // Every finished page is checked: once the site is reached with a
                            // session in the cookie store, the session is handed over.
                            webViewClient = object : WebViewClient() {
                                override fun onPageFinished(view: WebView, url: String?) {
                                    if (!site.landed(url)) return
                                    val session = site.session() ?: return
                                    CookieManager.getInstance().flush()
                                    signedIn(session)
                                }
                            }
                            site.prepare(language)
                            loadUrl(site.url(language))
                        }
                    }
                }
                val release = remember { { wv: WebView -> wv.destroy(); Unit } }
                AndroidView(factory = factory, modifier = Modifier.fillMaxSize(), onRelease = release)
            }
        }
    }
}
