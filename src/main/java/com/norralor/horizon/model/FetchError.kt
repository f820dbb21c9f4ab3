package com.norralor.horizon.model

/** A user-facing failure carrying the string resource to show (plus any format arguments). */
class FetchError(val res: Int, vararg val args: Any) : Exception()
