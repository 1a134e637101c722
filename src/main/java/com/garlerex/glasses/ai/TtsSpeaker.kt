package com.garlerex.glasses.ai

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Voice that speaks answers aloud. Style is presets over the TTS engine's pitch/rate.
 */
class TtsSpeaker(context: Context) {

    private var tts: TextToSpeech? = null
    private val _ready = MutableStateFlow(false)
    val ready: StateFlow<Boolean> = _ready

    var speakAloud: Boolean = true

    /** Resolved after init — the voice name the engine actually selected (best-effort label). */
    var voiceName: String = "system default"
        private set

    var style: VoiceStyle = VoiceStyle.DEADPAN
        set(value) {
            field = value
            // Before init completes this only reaches the engine if tts is already set; the init
            // callback applies the style again.
            applyStyle()
        }

    init {
        tts = TextToSpeech(context.applicationContext) { status ->
            if (status == TextToSpeech.SUCCESS) {
                // The callback can arrive before the constructor's assignment to tts is visible;
                // then setup is skipped and ready stays false.
                val engine = tts ?: return@TextToSpeech
                engine.language = Locale.getDefault()
                pickBestVoice(engine)     // prefer an offline, high-quality voice
                applyStyle()
                _ready.value = true
            }
        }
    }

    // Prefer a voice for the default language that needs no network, then the highest quality.
    // Best-effort — never throws.
    private fun pickBestVoice(engine: TextToSpeech) {
        try {
            val lang = Locale.getDefault()
            // Sorting descending on the boolean puts offline voices (true) ahead of network ones.
            val best = engine.voices
                ?.filter { it.locale.language == lang.language }
                ?.sortedWith(compareByDescending<Voice> { !it.isNetworkConnectionRequired }  // offline first
                    .thenByDescending { it.quality })
                ?.firstOrNull()
            if (best != null) {
                engine.voice = best
                voiceName = best.name
            }
        } catch (_: Exception) { /* keep engine default */ }
    }

    private fun applyStyle() {
        try {
            tts?.setPitch(style.pitch)
            tts?.setSpeechRate(style.rate)
        } catch (_: Exception) { /* engine gone */ }
    }

    fun speak(text: String) {
        if (!speakAloud) return
        val engine = tts ?: return
        // Cap length so a runaway answer doesn't drone forever.
        val clipped = text.take(600)
        // QUEUE_ADD plays after anything already queued instead of cutting it off, and each call
        // gets a fresh utterance id.
        engine.speak(clipped, TextToSpeech.QUEUE_ADD, null, UUID.randomUUID().toString())
    }

    fun stop() {
        try { tts?.stop() } catch (_: Exception) {}
    }

    fun shutdown() {
        try { tts?.shutdown() } catch (_: Exception) {}
        // Cleared so later speak and stop calls return without touching the engine.
        tts = null
    }
}
