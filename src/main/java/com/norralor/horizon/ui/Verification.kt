/*
 * Holds a URL with its platform; equality compares both fields.
 */
package com.norralor.horizon.ui

import com.norralor.horizon.model.Platform

data class Verification(val url: String, val platform: Platform)
