/*
 * Reports whether the device, on API 34 or later, lists a decoder that is hardware-accelerated and
 * accepts the AV1 MIME type, compared case-insensitively.
 */
package com.norralor.horizon.save

import android.media.MediaCodecList
import android.media.MediaFormat
import android.os.Build

/** Hardware AV1 decoder detection, computed once on first use. */
object Codecs {
    val av1: Boolean by lazy {
        // Below API 34 the && short-circuits, so MediaCodecList is never built.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
            MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos.any { codec ->
                !codec.isEncoder && codec.isHardwareAccelerated &&
                    codec.supportedTypes.any { it.equals(MediaFormat.MIMETYPE_VIDEO_AV1, ignoreCase = true) }
            }
    }
}
