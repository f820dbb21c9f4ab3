/*
 * Persists library entries in the app's private files directory. Each entry's files sit in a
 * folder named by its id, and one JSON index in the library root lists all entries. Writes go
 * through toJson and loads through fromJson, and each write replaces the whole index.
 */
package com.norralor.horizon.data

import android.content.Context
import com.norralor.horizon.model.Platform
import com.norralor.horizon.net.objects
import com.norralor.horizon.net.str
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object LibraryStore {
    /**
     * The directory is created on every call, so callers can write into it without checking that
     * it exists.
     */
    fun root(context: Context): File = File(context.filesDir, "library").apply { mkdirs() }
    private fun index(context: Context): File = File(root(context), "library.json")

    fun folder(context: Context, id: String): File = File(root(context), id).apply { mkdirs() }
    /**
     * Only builds a path and creates no directory, unlike folder.
     */
    fun file(context: Context, entry: LibraryEntry, name: String): File = File(File(root(context), entry.id), name)

    /**
     * A missing or unparsable index yields an empty list, and entries that fromJson rejects are
     * skipped rather than failing the load.
     */
    fun load(context: Context): List<LibraryEntry> = runCatching {
        JSONArray(index(context).readText()).objects().mapNotNull { fromJson(it) }
    }.getOrDefault(emptyList())

    fun write(context: Context, entries: List<LibraryEntry>) {
        index(context).writeText(JSONArray(entries.map { toJson(it) }).toString())
    }

    fun remove(context: Context, id: String) {
        File(root(context), id).deleteRecursively()
    }

    /**
     * Folders are deleted first, and then the index is overwritten with an empty list whichever
     * entries were passed.
     */
    fun removeAll(context: Context, entries: List<LibraryEntry>) {
        entries.forEach { remove(context, it.id) }
        write(context, emptyList())
    }

    /**
     * Sums every file under the root, including the index itself.
     */
    fun size(context: Context): Long =
        root(context).walkTopDown().filter { it.isFile }.sumOf { it.length() }

    private fun toJson(e: LibraryEntry) = JSONObject().apply {
        put("id", e.id); put("postId", e.postId); put("platform", e.platform.key)
        put("source", e.source); put("author", e.author); put("caption", e.caption)
        put("isVideo", e.isVideo); put("thumbnail", e.thumbnail ?: JSONObject.NULL); put("date", e.date)
        put("title", e.title ?: JSONObject.NULL)
        put("files", JSONArray(e.files.map { f ->
            JSONObject().apply { put("name", f.name); put("motion", f.motion ?: JSONObject.NULL) }
        }))
    }

    private fun fromJson(o: JSONObject): LibraryEntry? {
        // An unknown platform key rejects the whole entry.
        val platform = Platform.fromKey(o.optString("platform")) ?: return null
        return LibraryEntry(
            id = o.str("id") ?: return null,
            postId = o.optString("postId"),
            platform = platform,
            source = o.optString("source"),
            author = o.optString("author"),
            caption = o.optString("caption"),
            isVideo = o.optBoolean("isVideo"),
            files = (o.optJSONArray("files")?.objects() ?: emptyList()).map {
                LibraryFile(it.optString("name"), it.str("motion"))
            },
            thumbnail = o.str("thumbnail"),
            date = o.optLong("date"),
            title = o.str("title"),
        )
    }
}
