package com.garlerex.glasses.ai.smart

/**
 * Tunes the assistant's answer length from feedback history and movement speed.
 */
object VerbosityTuner {

    /**
     * How many sentences the assistant should aim for, adapted to the user's
     * feedback history and speed. Default 3; one fewer when moving fast; shifted
     * by the net thumbs-up/down score (at most ±2); clamped to 1..6.
     */
    fun targetSentences(counts: FeedbackStore.Counts?, movingFast: Boolean, defaultSentences: Int = 3): Int {
        var s = defaultSentences
        if (movingFast) s -= 1
        if (counts != null) {
            // net feedback score: positive → more detail; negative → terser.
            val net = counts.up - counts.down
            // Net feedback is capped at ±2. For example, up 10, down 1 gives 3 + 2 = 5, or 4 when
            // moving fast.
            s += net.coerceIn(-2, 2)
        }
        // The clamp also bounds a caller's out-of-range defaultSentences.
        return s.coerceIn(1, 6)
    }

    /** Instruction appended to an AI prompt to steer length. */
    fun promptSuffix(sentences: Int): String =
        " Keep your answer to about $sentences sentence${if (sentences == 1) "" else "s"}."
}
