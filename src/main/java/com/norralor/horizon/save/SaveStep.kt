package com.norralor.horizon.save

import androidx.annotation.StringRes
import com.norralor.horizon.R

/**
 * The phases of a video save with separate picture and sound. [share] is each phase's segment of
 * the progress bar in percent; the three add up to 100, and the merge starts at 75.
 */
enum class SaveStep(@param:StringRes val labelRes: Int, val share: Int) {
    VIDEO(R.string.nb_step_video, 60),
    AUDIO(R.string.nb_step_audio, 15),
    MERGE(R.string.nb_step_merge, 25),
}
