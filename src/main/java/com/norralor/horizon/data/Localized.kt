package com.norralor.horizon.data

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.content.res.Resources
import androidx.appcompat.app.AppCompatDelegate
import java.util.Locale

/** In-app language selection. */
object Localized {
    private const val KEY = "language"
    private val LANGUAGE_TAGS = listOf("en", "es", "zh-Hans")

    /** The saved preference, else the first supported language matching the app locales, else English. */
    fun language(context: Context): String {
        // A saved tag wins even when it is not in the supported list.
        context.getSharedPreferences("horizon", Context.MODE_PRIVATE).getString(KEY, null)?.let { return it }
        val system = AppCompatDelegate.getApplicationLocales().toLanguageTags().ifEmpty { "en" }
        // Only each supported tag's primary subtag is checked, against the start of the whole tag
        // list, so only the first app locale counts; "zh-Hant-TW" still selects "zh-Hans".
        return LANGUAGE_TAGS.firstOrNull { system.startsWith(it.substringBefore('-')) } ?: "en"
    }

    fun setLanguage(context: Context, tag: String) {
        context.getSharedPreferences("horizon", Context.MODE_PRIVATE).edit().putString(KEY, tag).apply()
    }

    /** A context whose resources resolve to [tag], so string lookups use that locale. */
    fun wrap(base: Context, tag: String): Context {
        val config = Configuration(base.resources.configuration)
        config.setLocale(Locale.forLanguageTag(tag))
        val resources = base.createConfigurationContext(config).resources
        return object : ContextWrapper(base) {
            /**
             * Only resources are overridden; every other call goes to the base context.
             */
            override fun getResources(): Resources = resources
        }
    }
}
