/*
 * Keeps a newest-first error log as a JSON array in the app's files directory, capped at 200
 * entries. Callers hold the current list: load reads it, add prepends a described error and writes
 * the whole list back, and write replaces the file. recordCrashes installs a process-wide handler
 * that appends crash entries from disk instead. A missing or corrupt file reads as an empty log.
 */
package com.norralor.horizon.data

import android.content.Context
import com.norralor.horizon.model.DetailedError
import com.norralor.horizon.model.FetchError
import com.norralor.horizon.model.describe
import com.norralor.horizon.net.objects
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.UUID

/**
 * A capped on-disk log of recent errors (newest first).
 */
object LogStore {

    private const val MAX_LOG_ENTRIES = 200

    private fun file(context: Context) = File(context.filesDir, "logs.json")

    /**
     * Any failure, such as a missing file or malformed JSON, yields an empty list instead of an
     * exception.
     */
    fun load(context: Context): List<LogEntry> = runCatching {
        JSONArray(file(context).readText()).objects().map { o ->
            LogEntry(
                o.optString("id"), o.optLong("date"), o.optString("title"),
                o.optString("context"), o.optString("detail"),
            )
        }
    }.getOrDefault(emptyList())

    fun add(context: Context, entries: List<LogEntry>, error: Throwable, what: String): List<LogEntry> {
        val entry = LogEntry(UUID.randomUUID().toString(), System.currentTimeMillis(), error.describe(context), what, detail(context, error))
        // Prepending then taking keeps newest first; with 200 entries passed in, the new one makes
        // 201 and the oldest, last one is dropped.
        val next = (listOf(entry) + entries).take(MAX_LOG_ENTRIES)
        write(context, next)
        return next
    }

    fun write(context: Context, entries: List<LogEntry>) {
        // Failures are swallowed, so the file can lag behind the list add returns.
        runCatching {
            val array = JSONArray(entries.map {
                JSONObject().put("id", it.id).put("date", it.date).put("title", it.title).put("context", it.context).put("detail", it.detail)
            })
            file(context).writeText(array.toString())
        }
    }

    fun allText(entries: List<LogEntry>): String = entries.joinToString("\n\n────────\n\n") { it.text }

    /** Persist uncaught crashes as log entries, then pass them on to the previous handler. */
    private var recording = false
    fun recordCrashes(context: Context) {
        // Keeps a second call from chaining the handler to itself.
        if (recording) return
        recording = true
        val app = context.applicationContext
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            runCatching {
                val entry = LogEntry(
                    UUID.randomUUID().toString(), System.currentTimeMillis(), "Horizon crashed",
                    "Crash · thread ${thread.name}", error.stackTraceToString().take(6_000),
                )
                // Reloads from disk because the handler cannot see the caller's list; the trace is
                // cut to 6000 characters.
                write(app, (listOf(entry) + load(app)).take(MAX_LOG_ENTRIES))
            }
            // Runs even if recording failed, so the earlier handler still gets the crash.
            previous?.uncaughtException(thread, error)
        }
    }

    private fun detail(context: Context, error: Throwable): String {
        val lines = mutableListOf<String>()
        var current: Throwable? = error
        // The wrapper's own detail goes first, and its inner error starts the cause walk.
        if (error is DetailedError) { lines.add(error.detail); current = error.error }
        var depth = 0
        while (current != null && depth < 5) {
            val line = when (current) {
                is FetchError -> "Error: ${context.resources.getResourceEntryName(current.res)}${if (current.args.isNotEmpty()) " " + current.args.joinToString() else ""}"
                else -> "Error: ${current.javaClass.name}: ${current.message.orEmpty()}"
            }
            lines.add(line)
            val cause = current.cause
            // Stops at a cause that points to itself; with the depth limit, at most five cause
            // lines follow any wrapper detail.
            current = if (cause === current || cause == null) null else cause
            depth++
        }
        return lines.joinToString("\n")
    }
}
