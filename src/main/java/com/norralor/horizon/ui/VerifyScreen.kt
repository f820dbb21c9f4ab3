/*
 * Shows a full-screen dialog where the user completes a verification page in an embedded WebView,
 * then retries. The page at verification.url loads with the platform's user agent and with cookies
 * enabled, third-party ones included. Pressing retry flushes the WebView cookies, passes
 * verification.platform to Web.importBrowserCookies and only then calls onRetry. The WebView is
 * destroyed when the view is released.
 */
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.norralor.horizon.R
import com.norralor.horizon.net.Web

@Composable
fun VerifyDialog(verification: Verification, onRetry: () -> Unit, onDismiss: () -> Unit) {
    // usePlatformDefaultWidth = false lets the dialog fill the screen width.
    // decorFitsSystemWindows = false lets it draw under the system bars, which is why the column
    // pads for both bars itself.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Column(
            Modifier.fillMaxSize().background(Palette.background).statusBarsPadding().navigationBarsPadding(),
        ) {
            Row(Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // The close icon calls onDismiss, the same callback as the dialog's own dismiss
                // request.
                ToolbarButton(Icons.Filled.Close, onDismiss)
                Text(
                    stringResource(R.string.verify_title),
                    style = MaterialTheme.typography.titleLarge, color = Palette.text,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f).padding(horizontal = 4.dp),
                )
                // 把 WebView 的 cookie 落盘并导入网络层，再重试
                val retry = remember(verification, onRetry) {
                    {
                        // The flush and the import run before onRetry, so the retry starts only
                        // after the cookies have been handed to the network layer.
                        CookieManager.getInstance().flush()
                        Web.importBrowserCookies(verification.platform)
                        onRetry()
                    }
                }
                HorizonButton(stringResource(R.string.verify_retry), onClick = retry, modifier = Modifier.padding(end = 8.dp))
            }
            Text(
                stringResource(R.string.verify_hint),
                style = MaterialTheme.typography.bodyMedium, color = Palette.text2,
                modifier = Modifier.padding(horizontal = 24.dp).padding(bottom = 10.dp),
            )
            // weight(1f) gives the web page all height left after the toolbar and the hint.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // The factory is remembered per verification. JavaScript and DOM storage are
                // turned on so that scripted verification pages can run.
                val factory = remember(verification) {
                    { context: Context ->
                        WebView(context).apply {
                            settings.javaScriptEnabled = true
                            settings.domStorageEnabled = true
                            settings.userAgentString = verification.platform.userAgent
                            CookieManager.getInstance().setAcceptCookie(true)
                            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
                            // A plain WebViewClient keeps link navigation inside this WebView
                            // instead of opening an external browser.
                            webViewClient = WebViewClient()
                            loadUrl(verification.url)
                        }
                    }
                }
                // Remembered with no keys so the same release lambda is kept. It destroys the
                // WebView when AndroidView leaves composition.
                val release = remember { { wv: WebView -> wv.destroy(); Unit } }
                AndroidView(factory = factory, modifier = Modifier.fillMaxSize(), onRelease = release)
            }
        }
    }
}
