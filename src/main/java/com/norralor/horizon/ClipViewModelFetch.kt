/*
 * Loads media for an input, replaces the current item, and auto-saves when enabled; failures are
 * logged instead.
 */
package com.norralor.horizon

import com.norralor.horizon.data.Prefs
import com.norralor.horizon.model.isBlocked
import com.norralor.horizon.net.MediaFetcher
import java.util.concurrent.CancellationException

internal suspend fun ClipViewModel.fetchMedia(input: String) {
    try {
        val media = MediaFetcher.fetch(input)
        discardVideo()
        item = media
        isFetching = false
        if (Prefs.on(context, Prefs.AUTO_SAVE)) save()
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation is not caught below and logged as an error.
        throw e
    } catch (e: Exception) {
        fail(e, "Get · ${input.trim()}")
        if (e.isBlocked()) verification = MediaFetcher.verification(input)
        isFetching = false
    }
}
