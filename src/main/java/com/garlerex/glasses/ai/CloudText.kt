package com.garlerex.glasses.ai

import android.util.Base64
import com.garlerex.glasses.endpoint
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Text and audio requests to the Gemini API, with the same endpoint and errors as [GeminiVisionAi]. */
object CloudText {
    suspend fun geminiText(apiKey: String, model: String, prompt: String): String =
        generate(apiKey, model, JSONObject().put("contents", JSONArray().put(JSONObject()
            .put("parts", JSONArray().put(JSONObject().put("text", prompt))))))

    /** The audio goes inline as base64 next to the prompt. */
    suspend fun geminiAudio(apiKey: String, model: String, audio: ByteArray, mimeType: String, prompt: String): String =
        generate(apiKey, model, JSONObject().put("contents", JSONArray().put(JSONObject()
            .put("parts", JSONArray()
                .put(JSONObject().put("text", prompt))
                .put(JSONObject().put("inline_data", JSONObject()
                    .put("mime_type", mimeType).put("data", Base64.encodeToString(audio, Base64.NO_WRAP))))))))

    /**
     * Posts [body] to generateContent and returns the first part of the first candidate, trimmed.
     * A non-2xx reply throws "Gemini HTTP <code>: <at most 200 characters of the body>".
     */
    internal suspend fun generate(apiKey: String, model: String, body: JSONObject): String =
        withContext(Dispatchers.IO) {
            val url = endpoint("https://generativelanguage.googleapis.com/v1beta/models/$model:generateContent?key=$apiKey")
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                setRequestProperty("Content-Type", "application/json")
                connectTimeout = 25_000; readTimeout = 45_000; doOutput = true
            }
            conn.outputStream.use { it.write(body.toString().toByteArray()) }
            val code = conn.responseCode
            val resp = (if (code in 200..299) conn.inputStream else conn.errorStream).bufferedReader().use { it.readText() }
            check(code in 200..299) { "Gemini HTTP $code: ${resp.take(200)}" }
            // A missing field throws JSONException.
            JSONObject(resp).getJSONArray("candidates")
                .getJSONObject(0).getJSONObject("content")
                .getJSONArray("parts").getJSONObject(0).getString("text").trim()
        }
}
