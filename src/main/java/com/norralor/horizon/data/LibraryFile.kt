/*
 * Pairs a file name with an optional motion value, where null means none.
 */
package com.norralor.horizon.data

data class LibraryFile(val name: String, val motion: String? = null)
