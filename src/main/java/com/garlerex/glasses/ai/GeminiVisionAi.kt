package com.garlerex.glasses.ai

import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Vision Q&A backed by the Gemini API. Sends the frame as base64 JPEG inline
 * data along with the given system prompt.
 */
class GeminiVisionAi(
    private val apiKey: String,
    private val model: String = "gemini-3.1-flash-lite",
) : VisionAi {
    override val displayName = "Gemini (cloud)"
    override val needsApiKey = true

    override suspend fun ask(image: Bitmap, systemPrompt: String, question: String): AiAnswer =
        withContext(Dispatchers.IO) {
            // Height keeps the aspect ratio and is at least 1 px: a 1920x1080 frame becomes
            // 768x432.
            val jpeg = ByteArrayOutputStream().use { bos ->
                // Downscale to 768 px wide to keep the payload small.
                val scaled = Bitmap.createScaledBitmap(
                    image, 768, (image.height * 768f / image.width).toInt().coerceAtLeast(1), true,
                )
                scaled.compress(Bitmap.CompressFormat.JPEG, 80, bos)
                // createScaledBitmap may return the input itself when the size already matches;
                // recycling only a distinct copy leaves the caller's bitmap usable.
                if (scaled !== image) scaled.recycle()
                bos.toByteArray()
            }
            val b64 = Base64.encodeToString(jpeg, Base64.NO_WRAP)

            // A blank question is sent as a default request to describe the image.
            val body = JSONObject()
                .put("system_instruction", JSONObject().put("parts", JSONArray().put(
                    JSONObject().put("text", systemPrompt))))
                .put("contents", JSONArray().put(JSONObject()
                    .put("parts", JSONArray()
                        .put(JSONObject().put("text", question.ifBlank { "Describe what you see." }))
                        .put(JSONObject().put("inline_data", JSONObject()
                            .put("mime_type", "image/jpeg").put("data", b64))))))
                .put("generationConfig", JSONObject().put("maxOutputTokens", 512))

            // Only the first part of the first candidate is used (see CloudText.generate).
            AiAnswer(CloudText.generate(apiKey, model, body), model)
        }
}
