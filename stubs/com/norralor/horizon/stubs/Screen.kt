// What a person sees and does on the screen, for the start and the tests (Robolectric has no display or finger): the
// Compose text of every window, a tap on a text, typing into a field, a PNG of the window, and waiting for the app.
package com.norralor.horizon.stubs

import android.app.Activity
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.view.WindowManagerGlobal
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf

object Screen {
    /** Every window's views: the activity's, dialogs' and popups'. */
    fun windows(): List<View> = WindowManagerGlobal.getInstance().let { wm -> wm.viewRootNames.map { wm.getRootView(it) } }

    private fun roots(v: View): List<RootForTest> =
        (if (v is RootForTest) listOf(v) else emptyList()) +
            (if (v is ViewGroup) (0 until v.childCount).flatMap { roots(v.getChildAt(it)) } else emptyList())

    private fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }

    fun nodes(): List<SemanticsNode> =
        windows().flatMap { roots(it) }.flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }

    private fun SemanticsNode.text() =
        config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString("") { it.text } +
            config.getOrNull(SemanticsProperties.EditableText)?.text.orEmpty()

    fun texts(): List<String> = nodes().map { it.text() }.filter { it.isNotEmpty() }

    fun descriptions(): List<String> = nodes().flatMap { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }

    private fun find(text: String): SemanticsNode = nodes().lastOrNull {
        it.text() == text || it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(text) == true
    } ?: throw AssertionError("No \"$text\" on screen: ${texts()}")

    /** Taps the last shown element with this text or description (the topmost window wins). */
    fun tap(text: String) = tap(find(text))

    private fun tap(found: SemanticsNode) {
        (tappable(found) ?: throw AssertionError("${found.text()} can't be tapped")).config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    private fun tappable(found: SemanticsNode): SemanticsNode? {
        var node: SemanticsNode? = found
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        return node
    }

    /** Taps the largest button that has neither text nor description, such as the play button over a video. */
    fun tapUnlabelled() = tap(
        nodes().filter { n ->
            n.config.getOrNull(SemanticsActions.OnClick) != null && all(n).none { it.text().isNotEmpty() } &&
                all(n).none { it.config.getOrNull(SemanticsProperties.ContentDescription) != null }
        }.maxBy { it.size.width * it.size.height },
    )

    /** Whether the element with this text can be used (not greyed out). */
    fun enabled(text: String): Boolean = tappable(find(text))?.config?.getOrNull(SemanticsProperties.Disabled) == null

    /** Where the element that the text belongs to (the button or row) is drawn, in window pixels. */
    fun bounds(text: String) = find(text).let { tappable(it) ?: it }.boundsInWindow

    /** The WebView of the topmost window that has one (a dialog's). */
    fun webView(): WebView = windows().reversed().firstNotNullOf { findWebView(it) }

    private fun findWebView(v: View): WebView? = v as? WebView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findWebView(g.getChildAt(it)) } }

    /** Swipes the first sideways list (a pager) on by its own width. */
    fun swipeLeft() {
        val pager = nodes().first {
            it.config.getOrNull(SemanticsProperties.HorizontalScrollAxisRange) != null &&
                it.config.getOrNull(SemanticsActions.ScrollBy) != null
        }
        pager.config[SemanticsActions.ScrollBy].action!!.invoke(pager.size.width.toFloat(), 0f)
        repeat(15) { idle() }
    }

    /** Types into the text field. */
    fun type(text: String) {
        val node = nodes().firstOrNull { it.config.getOrNull(SemanticsActions.SetText) != null }
            ?: throw AssertionError("No text field: ${texts()}")
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle()
    }

    /**
     * Runs what is due on the main thread, the clock moved on by a frame or two so animations go on, then lays out
     * what changed (Compose lays out when it draws, and here nothing draws unless asked).
     */
    fun idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40))
        windows().flatMap { roots(it) }.forEach { it.measureAndLayoutForTest() }
    }

    /** Runs the main looper until [done], while the app's background work goes on, then lets animations end. */
    fun waitFor(seconds: Int = 20, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            idle()
            if (done()) return repeat(15) { idle() }
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out; on screen: ${texts()}")
            Thread.sleep(20)
        }
    }

    /** Draws the activity's window into a PNG, with the hardware renderer (the glass bar uses shaders). */
    fun shot(activity: Activity, file: File) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        System.setProperty("robolectric.pixelCopyRenderMode", "hardware")
        PixelCopy.request(activity.window, bitmap, {}, Handler(Looper.getMainLooper()))
        idle()
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
