/*
 * Sends one image and a question to a remote chat-completions endpoint and returns the reply text.
 * ask encodes the bitmap as a base64 JPEG data URI, builds a JSON body with a system message and a
 * mixed text-and-image user message, posts it with a bearer key, and reads back the first choice.
 */
package com.garlerex.glasses.ai

import android.graphics.Bitmap
import android.util.Base64
import com.garlerex.glasses.endpoint

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Muse Spark 1.3 vision client, OpenAI-style chat completions:
 *   POST https://api.meta.ai/v1/chat/completions
 *   Auth: `Authorization: Bearer <key>`
 *   Body: { model: "muse-spark-1.3", messages: [...], max_completion_tokens }
 */
class MuseVisionAi(
    private val apiKey: String,
) : VisionAi {
    override val displayName: String = "Muse Spark 1.3 (Meta cloud)"
    override val needsApiKey: Boolean = true

    /**
     * Runs blocking network I/O on Dispatchers.IO; on HTTP errors or a reply missing
     * choices[0].message.content it throws instead of returning an empty answer.
     */
    override suspend fun ask(image: Bitmap, systemPrompt: String, question: String): AiAnswer = withContext(Dispatchers.IO) {
        val jpeg = ByteArrayOutputStream().use { baos ->
            // Downscale to 768 px wide, JPEG quality 80.
            val target = 768
            // Width is always forced to 768 and the aspect ratio is kept, so smaller images are
            // upscaled and 1920x1080 becomes 768x432.
            val scaled = Bitmap.createScaledBitmap(image, target, (image.height * target.toFloat() / image.width).toInt().coerceAtLeast(1), true)
            scaled.compress(Bitmap.CompressFormat.JPEG, 80, baos)
            // createScaledBitmap can hand back the input when no scaling is needed, so only a new
            // copy is recycled.
            if (scaled !== image) scaled.recycle()
            baos.toByteArray()
        }
        // NO_WRAP keeps the base64 on one line, so the data URI has no line breaks.
        val dataUri = "data:image/jpeg;base64," + Base64.encodeToString(jpeg, Base64.NO_WRAP)

        val body = JSONObject()
            .put("model", "muse-spark-1.3")
            .put("messages", JSONArray()
                .put(JSONObject().put("role", "system").put("content", systemPrompt))
                .put(JSONObject().put("role", "user").put("content", JSONArray()
                    .put(JSONObject().put("type", "text").put("text", question.ifBlank { "Describe what you see." }))
                    .put(JSONObject().put("type", "image_url").put("image_url", JSONObject().put("url", dataUri)))
                ))
            )
            .put("max_completion_tokens", 512)
            .toString()

        val url = URL(endpoint("https://api.meta.ai/v1/chat/completions"))
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Authorization", "Bearer $apiKey")
            connectTimeout = 25_000
            readTimeout = 60_000
            doOutput = true
        }
        conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        val responseCode = conn.responseCode
        // Non-2xx replies are read from errorStream so their body can go into the error message,
        // cut to 200 characters.
        val stream = if (responseCode in 200..299) conn.inputStream else conn.errorStream
        val respText = stream.bufferedReader().use { it.readText() }
        if (responseCode !in 200..299) error("Muse HTTP $responseCode: ${respText.take(200)}")

        val json = JSONObject(respText)
        val text = json.getJSONArray("choices")
            .getJSONObject(0)
            .getJSONObject("message")
            .getString("content")
            .trim()
        AiAnswer(text, model = "muse-spark-1.3")
    }
}
