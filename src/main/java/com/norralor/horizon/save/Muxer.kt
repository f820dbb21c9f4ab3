/*
 * Remuxes a video file and an audio file into one MP4 without decoding. merge opens each input
 * through open, which selects the first track whose MIME starts with the given prefix. It then
 * adds both tracks, starts the muxer, copies every video sample and then every audio sample
 * through copy, and stops. Progress is split 95% for video and 5% for audio. Other failures are
 * wrapped in DetailedError, and the extractors and muxer are released on each path.
 */
package com.norralor.horizon.save

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import com.norralor.horizon.R
import com.norralor.horizon.model.DetailedError
import com.norralor.horizon.model.FetchError
import java.io.File
import java.nio.ByteBuffer

/** Copies the picture track and the sound track into one MP4. */
object Muxer {
    fun merge(video: File, audio: File, out: File, onProgress: (Float) -> Unit) {
        val source = open(video, "video/")
        // If the audio cannot be opened, the already-open video extractor is released before the
        // error propagates.
        val soundtrack = runCatching { open(audio, "audio/") }.onFailure { source.extractor.release() }.getOrThrow()
        // If the muxer cannot be created, both extractors are released before rethrowing.
        val muxer = runCatching { MediaMuxer(out.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4) }
            .onFailure { source.extractor.release(); soundtrack.extractor.release() }.getOrThrow()
        try {
            // Carry the rotation metadata over instead of re-encoding.
            if (source.format.containsKey(MediaFormat.KEY_ROTATION)) {
                muxer.setOrientationHint(source.format.getInteger(MediaFormat.KEY_ROTATION))
            }
            // Both tracks must be added before start(). The video track is written in full before
            // any audio.
            val vTrack = muxer.addTrack(source.format)
            val aTrack = muxer.addTrack(soundtrack.format)
            muxer.start()
            // Halfway through the video reports 0.475; halfway through the audio reports 0.975.
            copy(source, muxer, vTrack) { onProgress(it * 0.95f) }
            copy(soundtrack, muxer, aTrack) { onProgress(0.95f + it * 0.05f) }
            muxer.stop()
        } catch (error: DetailedError) {
            // A reader's diagnosis — don't bury it under a generic wrap.
            throw error
        } catch (error: Exception) {
            // Removes the partial output before wrapping the error with both track MIME types.
            out.delete()
            val picture = source.format.getString(MediaFormat.KEY_MIME)
            val sound = soundtrack.format.getString(MediaFormat.KEY_MIME)
            throw DetailedError(error, "Merge: copying the $picture picture and $sound sound into an MP4 failed.")
        } finally {
            // Wrapped so that a throw from release cannot skip releasing the extractors.
            runCatching { muxer.release() }
            source.extractor.release()
            soundtrack.extractor.release()
        }
    }

    private class Source(val extractor: MediaExtractor, val format: MediaFormat)

    private fun open(file: File, prefix: String): Source {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(file.path)
            // Picks the lowest-index track whose MIME starts with the prefix. A track with no MIME
            // never matches.
            val index = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith(prefix) == true
            } ?: throw DetailedError(FetchError(R.string.err_download), "Merge: the $prefix file has no $prefix track.")
            extractor.selectTrack(index)
            return Source(extractor, extractor.getTrackFormat(index))
        } catch (error: Exception) {
            extractor.release()
            // An existing diagnosis passes through unchanged, and any other error is wrapped with
            // a read-failure message.
            throw if (error is DetailedError) error else
                DetailedError(error, "Merge: the $prefix file couldn't be read.")
        }
    }

    /** Streams a track straight from one demuxer into the muxer (no decode — these are remuxes). */
    private fun copy(source: Source, muxer: MediaMuxer, track: Int, onProgress: (Float) -> Unit) {
        val extractor = source.extractor
        val format = source.format
        // Sized to the track's max input size but at least 1 shl 23 bytes. With no
        // KEY_MAX_INPUT_SIZE, 0 is raised to 8,388,608.
        val buffer = ByteBuffer.allocate(
            if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE)
            } else {
                0
            }.coerceAtLeast(1 shl 23),
        )
        val info = MediaCodec.BufferInfo()
        // A duration of 0 turns off intermediate reports, leaving only the final 1f.
        val duration = if (format.containsKey(MediaFormat.KEY_DURATION)) {
            format.getLong(MediaFormat.KEY_DURATION)
        } else {
            0L
        }
        var lastReported = -1f
        while (true) {
            // A negative size means the selected track has no more samples.
            val size = extractor.readSampleData(buffer, 0)
            if (size < 0) break
            // Only the sync flag is carried over, mapped to 1, the muxer's key-frame flag. All
            // other extractor flags are dropped.
            info.set(0, size, extractor.sampleTime, if (extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) 1 else 0)
            muxer.writeSampleData(track, buffer, info)
            if (duration > 0) {
                // Report in steps of at least one percent, not per sample.
                val fraction = (info.presentationTimeUs.toFloat() / duration).coerceIn(0f, 1f)
                // lastReported starts at -1, so the first sample always reports. After a report at
                // 0.30, nothing more is reported until the fraction reaches 0.31.
                if (fraction - lastReported >= 0.01f) {
                    onProgress(fraction)
                    lastReported = fraction
                }
            }
            extractor.advance()
        }
        // Guarantees a final 1f even when the duration is unknown or the last sample time falls
        // short of it.
        onProgress(1f)
    }
}
