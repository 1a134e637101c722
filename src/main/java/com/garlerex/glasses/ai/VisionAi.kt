package com.garlerex.glasses.ai

import android.graphics.Bitmap

/**
 * A "see a frame + answer a question" backend.
 */
interface VisionAi {
    /** Human-readable provider name, shown in the UI. */
    val displayName: String

    /** True if this backend needs the user's own key pasted in. */
    val needsApiKey: Boolean get() = false

    /** Ask a question about [image] under [systemPrompt], returning the model's answer. Throws on failure. */
    suspend fun ask(image: Bitmap, systemPrompt: String, question: String): AiAnswer
}
