package com.norralor.horizon.net

/** One caption line shown from [startUs] to [endUs] (microseconds into the video). */
data class Cue(val startUs: Long, val endUs: Long, val text: String)
