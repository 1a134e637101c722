package com.garlerex.glasses.ai

import android.content.Context

/**
 * ML Kit objects first, then MediaPipe, then the motion/presence heuristic. Each stage returns an
 * empty list when throttled, unavailable or failing, so the first non-empty answer wins.
 */
class ChainedDetector(context: Context) : FrameDetector {
    private val chain = listOf(MlKitDetector(), MpObjectDetector(context), HeuristicDetector())

    override val name = "ML Kit → MediaPipe → heuristic (on-device)"

    override fun reset() = chain.forEach { it.reset() }

    override fun detectPixels(pixels: IntArray, width: Int, height: Int, timestampMs: Long): List<Detection> {
        for (d in chain) {
            val out = d.detectPixels(pixels, width, height, timestampMs)
            if (out.isNotEmpty()) return out
        }
        return emptyList()
    }
}
