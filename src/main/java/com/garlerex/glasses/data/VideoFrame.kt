package com.garlerex.glasses.data

import android.graphics.Bitmap

/** Decoded video frame with its timestamp and sequence number. */
data class VideoFrame(
    val bitmap: Bitmap,
    val timestampMs: Long,
    val seq: Long,
)
