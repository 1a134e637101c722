package com.garlerex.glasses.ai

import android.content.Context
import android.graphics.Bitmap
import com.garlerex.glasses.data.SettingsStore

/**
 * The "Auto" provider.
 *
 * It quietly picks the best brain available:
 *  1. **Muse** if its key is saved (cloud brain),
 *  2. otherwise **Gemini** if its key is saved (cloud brain),
 *  3. otherwise **ML Kit on-device**, which needs no key,
 *  4. and if that gives nothing, the on-device demo answer.
 *
 * An explicit Muse/Gemini choice in the settings limits the cloud attempts to that one.
 */
class VisionAiRouter(
    private val settings: SettingsStore,
    private val appContext: Context? = null,
) : VisionAi {

    override val displayName: String =
        "Auto (Muse or Gemini cloud if a key is saved, else on-device ML Kit)"

    override suspend fun ask(
        image: Bitmap,
        systemPrompt: String,
        question: String,
    ): AiAnswer {
        // Any stored value other than "muse" or "gemini" is treated as Auto.
        val routes = when (settings.visionProvider()) {
            // An explicit choice: try that one only.
            "muse" -> listOf("muse" to settings.museApiKey())
            "gemini" -> listOf("gemini" to settings.geminiApiKey())
            // Auto: prefer Muse, then Gemini. Keys are read on every call.
            else -> listOf("muse" to settings.museApiKey(), "gemini" to settings.geminiApiKey())
        }

        var lastError: Exception? = null
        for ((name, key) in routes) {
            // A missing or blank key skips that route without recording an error, so with no keys
            // saved the answer carries no cloud-failure note.
            if (key.isNullOrBlank()) continue
            try {
                return when (name) {
                    "muse" -> MuseVisionAi(key).ask(image, systemPrompt, question)
                    else -> GeminiVisionAi(key, settings.geminiModel()).ask(image, systemPrompt, question)
                }
            } catch (e: Exception) {
                // Only the last failure is kept: if Muse throws and Gemini then succeeds, Gemini's
                // answer returns with no note; if both throw, only Gemini's message is shown.
                lastError = e
            }
        }

        // No cloud brain answered — use on-device ML Kit. If even that fails or gives
        // nothing, fall through to the demo answer.
        try {
            val local = MlKitVisionAi(appContext).ask(image, systemPrompt, question)
            // A blank on-device result counts as no answer and falls through to the demo reply.
            if (local.text.isNotBlank()) {
                val note = lastError?.let { "\n\n(Cloud model unreachable: ${it.message}.)" } ?: ""
                return local.copy(text = local.text + note)
            }
        } catch (_: Exception) {
            // Fine — fall back to the on-device demo answer below.
        }

        // Last resort so something is always shown.
        val note = lastError?.let { "\n\n(Cloud model unreachable: ${it.message}. Answered on-device.)" } ?: ""
        return MockVisionAi().ask(image, systemPrompt, question).let {
            AiAnswer("${it.text}$note", "on-device demo${if (lastError != null) " (cloud failed)" else ""}")
        }
    }
}
