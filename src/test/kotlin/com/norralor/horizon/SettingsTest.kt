/*
 * Drives the settings screen end to end by tapping visible labels and checking what appears: the
 * language switch, the toggles and system links, the storage figure, and the error log. Each test
 * calls launch first and moves only through on-screen text, so a renamed string breaks these
 * tests.
 */
package com.norralor.horizon

import android.content.ClipboardManager
import android.content.Intent
import com.norralor.horizon.data.Prefs
import com.norralor.horizon.stubs.Screen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SettingsTest : AppTest() {
    @Test
    fun theLanguageSwitchReLocalisesTheWholeApp() {
        launch()
        Screen.tap("Settings")
        Screen.tap("Español")
        shows("Ajustes")
        // The heading is compared upper-cased, so the screen shows it in capitals, while tab
        // labels are matched as written.
        assertTrue(Screen.texts().containsAll(listOf("Descargar", "Historial", "Idioma".uppercase())))
        Screen.tap("简体中文")
        shows("设置")
        Screen.tap("下载")
        shows("粘贴链接")
        assertEquals("zh-Hans", vm.language)
    }

    @Test
    fun togglesVersionOpenByDefaultAndStorage() {
        launch()
        Screen.tap("Settings")
        Screen.tap("Save after getting")
        // The tap alone must write the AUTO_SAVE preference, which is read from Prefs rather than
        // from the screen.
        assertTrue(Prefs.on(app, Prefs.AUTO_SAVE))
        assertTrue("1.0.26 (1000026)" in Screen.texts())
        Screen.tap("Open supported links")
        assertEquals("package:com.norralor.horizon", started("android.settings.APP_OPEN_BY_DEFAULT_SETTINGS")!!.dataString)
        controller.newIntent(intent(shared = "https://vm.tiktok.com/ZMhvqK2a/"))
        // With auto-save on, a newly shared link reaches "Saved to gallery" without any Save tap,
        // unlike the flow in ShareTest.
        shows("Saved to gallery")
        Screen.tap("Settings")
        // Only the unit is asserted, not the figure.
        assertTrue(Screen.texts().any { it.endsWith(" kB") })
    }

    @Test
    fun logsListShowCopyShareAndClear() {
        launch(shared = "https://example.com/p/1")
        // An unsupported link both shows its error and logs it, and the "1 error" count in
        // Settings reflects that entry.
        shows(app.getString(R.string.err_unsupported))
        Screen.tap("Settings")
        shows("1 error")
        Screen.tap("Logs")
        Screen.tap(app.getString(R.string.err_unsupported))
        shows("Error")
        Screen.tap("Filled.ContentCopy")
        val copied = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        // The copied text ends with the context line (the "Get" action and the link), a blank
        // line, then the error's resource name.
        assertTrue(copied.endsWith("Get · https://example.com/p/1\n\nError: err_unsupported"))
        Screen.tap("Filled.Share")
        val sent = started(Intent.ACTION_CHOOSER)!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        // Sharing wraps a send intent in a chooser, and the send intent's text must match the
        // clipboard copy exactly.
        assertEquals(copied, sent.getStringExtra(Intent.EXTRA_TEXT))
        // Back returns from the detail to the list, where the delete button and its Clear
        // confirmation empty the log.
        activity.onBackPressedDispatcher.onBackPressed()
        Screen.tap("Filled.Delete")
        Screen.tap("Clear")
        shows("No errors logged")
    }
}
