/*
 * Shows download progress, e.g. fraction 0.425 as status 42 percent.
 */
package com.norralor.horizon

internal fun ClipViewModel.reportDownload(p: Float) {
    updateStatus = context.getString(R.string.update_downloading, (p * 100).toInt())
}
