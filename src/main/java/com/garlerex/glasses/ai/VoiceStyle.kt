package com.garlerex.glasses.ai

/**
 * Personality presets.
 *
 * Each persona controls BOTH the on-glasses TTS (pitch + rate) AND the cloud
 * narration voice.
 */
enum class VoiceStyle(
    val label: String,
    val blurb: String,
    /** Glasses (Android TTS) pitch - 1.0 = neutral, <1 deeper, >1 brighter. */
    val pitch: Float,
    /** Glasses (Android TTS) speechRate - <1 reads slower, >1 faster. */
    val rate: Float,
    /** Voice to request from the cloud narrator. */
    val cloudVoice: String,
) {
    /**
     * DEADPAN is what fromId returns for any unknown id.
     */
    DEADPAN(
        label = "Deadpan narrator",
        pitch = 0.85f, rate = 0.95f,
        cloudVoice = "Charon",
        blurb = "Dry nature-documentary delivery",
    ),
    TRAILER(
        label = "Movie-trailer voice",
        pitch = 0.70f, rate = 0.88f,
        cloudVoice = "Fenrir",
        blurb = "Deep, dramatic, IN A WORLD…",
    ),
    SARCASTIC(
        label = "Sarcastic best friend",
        pitch = 1.15f, rate = 1.05f,
        cloudVoice = "Kore",
        blurb = "Fast, bright, lovingly rude",
    );

    companion object {
        /**
         * Matches the constant name, ignoring case, not the label, so renaming a constant makes
         * previously stored ids fall back to DEADPAN.
         */
        fun fromId(id: String): VoiceStyle =
            entries.firstOrNull { it.name.equals(id, ignoreCase = true) } ?: DEADPAN
    }
}
