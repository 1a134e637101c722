package com.garlerex.glasses.ai

/** Finds subjects in raw ARGB frames; implementations never throw on a bad frame. */
interface FrameDetector {
    /** Human-readable engine name. */
    val name: String

    /** Forget per-stream state (throttle stamps, previous frame). */
    fun reset()

    /** Detections in one frame of [width]×[height] ARGB [pixels]. */
    fun detectPixels(pixels: IntArray, width: Int, height: Int, timestampMs: Long): List<Detection>
}
