package com.norralor.horizon.model

import android.content.Context
import com.norralor.horizon.R

/** Whether the failure (or the error a [DetailedError] wraps) is the "blocked" failure. */
fun Throwable.isBlocked(): Boolean {
    // Looks through one DetailedError layer only, so a DetailedError wrapping another is not
    // unwrapped.
    val real = (this as? DetailedError)?.error ?: this
    // Any other exception type, or a FetchError with another resource, is not blocked.
    return real is FetchError && real.res == R.string.err_blocked
}

/** The best user-facing text for a failure, preserving any format arguments. */
fun Throwable.describe(context: Context): String = when (this) {
    is DetailedError -> this.error.describe(context)
    is FetchError -> context.getString(res, *args)
    else -> context.getString(R.string.err_download)
}
