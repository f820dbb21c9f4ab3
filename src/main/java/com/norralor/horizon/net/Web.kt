package com.norralor.horizon.net

import org.json.JSONArray
import org.json.JSONObject

/** JSONObject/JSONArray navigation helpers: null-safe access to nested payloads. */
fun JSONObject.obj(key: String): JSONObject? = optJSONObject(key)
fun JSONObject.arr(key: String): JSONArray? = optJSONArray(key)
/**
 * A missing key, JSON null and an empty string all give null, so callers can chain with ?:.
 */
fun JSONObject.str(key: String): String? =
    if (has(key) && !isNull(key)) optString(key).takeIf { it.isNotEmpty() } else null

fun JSONArray.objects(): List<JSONObject> =
    (0 until length()).mapNotNull { optJSONObject(it) }
fun JSONArray.strings(): List<String> =
    (0 until length()).map { optString(it) }.filter { it.isNotEmpty() }
