/*
 * Tests the on-disk stores and the language choice under Robolectric. It covers LibraryStore's
 * JSON index, LogStore's capped list of errors, and Localized's rules for picking and applying a
 * language. The library test edits library.json by hand between loads to see which records load
 * skips.
 */
package com.norralor.horizon.data

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import com.norralor.horizon.R
import com.norralor.horizon.model.DetailedError
import com.norralor.horizon.model.FetchError
import com.norralor.horizon.model.Platform
import java.io.File
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StoresTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun libraryRoundTripDropsEntriesWithoutIdOrKnownPlatform() {
        val entry = LibraryEntry("1", "p1", Platform.X, "https://x.com/i/status/1", "@a", "cap", false,
            listOf(LibraryFile("photo_1.jpg", "photo_1.mp4"), LibraryFile("photo_2.jpg")), "photo_1.jpg", 5L, null)
        LibraryStore.write(context, listOf(entry))
        // A write followed by a load must give back an equal entry, so every field must survive
        // the JSON round trip.
        assertEquals(listOf(entry), LibraryStore.load(context))
        assertTrue(LibraryStore.load(context).single().isLive)
        val index = File(LibraryStore.root(context), "library.json")
        val raw = JSONArray(index.readText())
            .put(JSONObject(raw0(index)).put("platform", "vine"))
            .put(JSONObject(raw0(index)).put("id", JSONObject.NULL))
        index.writeText(raw.toString())
        assertEquals(listOf(entry), LibraryStore.load(context))
        index.writeText("not json")
        // Unparseable JSON yields an empty list rather than an exception.
        assertEquals(emptyList<LibraryEntry>(), LibraryStore.load(context))
    }

    private fun raw0(index: File) = JSONArray(index.readText()).getJSONObject(0).toString()

    @Test
    fun logKeepsTheNewest200AndWalksTheCauses() {
        var logs = emptyList<LogEntry>()
        // 201 adds against a cap of 200 drop the oldest entry, "what 0", and the newest comes
        // first in what load returns.
        repeat(201) { logs = LogStore.add(context, logs, IOException("n$it"), "what $it") }
        assertEquals(200, logs.size)
        assertEquals("what 200", LogStore.load(context).first().context)
        val error = DetailedError(FetchError(R.string.err_http, 404), "HTTP 404\nURL: x.com/a")
        error.error.initCause(IllegalStateException("inner"))
        val entry = LogStore.add(context, emptyList(), error, "Get").first()
        assertEquals(context.getString(R.string.err_http, 404), entry.title)
        // The detail is the error's own text, then one "Error:" line per exception down the cause
        // chain: first the FetchError, shown by resource name and argument, then the cause's class
        // and message.
        assertEquals("HTTP 404\nURL: x.com/a\nError: err_http 404\nError: java.lang.IllegalStateException: inner", entry.detail)
    }

    @Test
    fun languageIsTheSavedOneElseTheFirstAppLocaleSupported() {
        // The app locales are read through a running AppCompat activity.
        Robolectric.buildActivity(AppCompatActivity::class.java).create()
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags("zh-Hant-TW,es"))
        // zh-Hant-TW, the first app locale, gives zh-Hans.
        assertEquals("zh-Hans", Localized.language(context))
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags("fr-FR,es"))
        // Only the first locale is matched: fr-FR gives the fallback en, even though es, which the
        // app supports, comes next.
        assertEquals("en", Localized.language(context))
        Localized.setLanguage(context, "es")
        // A saved language wins over the app locales.
        assertEquals("es", Localized.language(context))
        assertEquals("Pegar", Localized.wrap(context, "es").getString(R.string.paste))
    }
}
