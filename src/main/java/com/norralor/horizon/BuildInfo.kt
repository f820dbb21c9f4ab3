package com.norralor.horizon

import android.content.Context

/** The version shown in Settings. */
object BuildInfo {
    fun version(context: Context): String =
        context.getString(R.string.version_value, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE)
}
