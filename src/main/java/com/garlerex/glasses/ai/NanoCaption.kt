package com.garlerex.glasses.ai

import android.content.Context
import android.graphics.Bitmap
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * "Funny Caption" powered by on-device Gemini Nano.
 *
 * Gemini Nano is text-in/text-out, so a photo can't be sent to it directly.
 * Instead on-device ML Kit detectors perceive the frame: object detection,
 * image labeling for the scene, face counting and OCR for any text in frame.
 * That factual visual summary is handed to Nano, which writes the roast +
 * imagined dialogue. It only ever sees text the detectors produced.
 */
class NanoCaption(private val context: Context) {

    private val nano by lazy { NanoText(context) }

    /**
     * A null dialogue means no exchange applies to the scene.
     */
    data class Riff(
        val commentary: String,
        val dialogue: String?,
        val model: String = "on-device Gemini Nano",
    )

    /** Readiness probe: whether Nano is available. */
    suspend fun isReady(): Boolean = nano.isAvailable()

    /**
     * Perceive the frame with on-device detectors, then have Nano write the
     * caption + imagined dialogue. Returns null if nothing was perceived,
     * Nano is unavailable or generation fails.
     */
    suspend fun riff(frame: Bitmap, voiceHint: String = ""): Riff? = withContext(Dispatchers.IO) {
        try {
            val visionContext = buildVisionContext(frame) ?: return@withContext null
            if (!nano.isAvailable()) return@withContext null
            val prompt = buildPrompt(visionContext, voiceHint)
            val text = nano.generate(prompt) ?: return@withContext null
            parse(text)?.takeIf { it.commentary.isNotBlank() }
        } catch (e: Exception) {
            null
        }
    }

    /** Perceive-only helper: returns the on-device vision summary, or null. */
    suspend fun describeContext(frame: Bitmap): String? = withContext(Dispatchers.IO) {
        try {
            buildVisionContext(frame)
        } catch (e: Exception) {
            null
        }
    }

    /** Raw on-device perception → a grounded summary string (ground truth for Nano). */
    private suspend fun buildVisionContext(frame: Bitmap): String? {
        val detect = MlKitDetector()
        val labeler = MlKitLabels()
        val faces = MlKitFaces()
        val ocr = MlKitOcr()
        return try {
            // Each detector falls back to an empty result on its own, so one failing detector
            // doesn't discard what the others found.
            val detections = try { detect.detectBitmap(frame) } catch (e: Exception) { emptyList() }
            val labels = try { labeler.labelBitmap(frame) } catch (e: Exception) { emptyList() }
            val faceCount = try { faces.countFaces(frame) } catch (e: Exception) { 0 }
            val text = try { ocr.readText(frame) } catch (e: Exception) { null }

            // Null only when all four detectors found nothing. The time line alone never counts as
            // a perception.
            if (detections.isEmpty() && labels.isEmpty() && faceCount == 0 && text.isNullOrBlank()) {
                null
            } else {
                // Locale.US keeps the time in a form like "3:07 PM" whatever the device locale is.
                val time = SimpleDateFormat("h:mm a", Locale.US).format(Date())
                buildString {
                    if (detections.isNotEmpty()) {
                        append("Objects: ")
                        // At most five entries. A confidence of 0.876 becomes "87%" because toInt
                        // truncates.
                        append(detections.take(5).joinToString { "${it.label} (${(it.confidence * 100).toInt()}%)" })
                        append(". ")
                    }
                    if (labels.isNotEmpty()) {
                        append("Scene: ")
                        append(labels.take(5).joinToString { "${it.label} (${(it.confidence * 100).toInt()}%)" })
                        append(". ")
                    }
                    if (faceCount > 0) append("People visible: $faceCount. ")
                    // OCR text is cut to 120 characters so a page of text can't dominate the
                    // prompt.
                    if (!text.isNullOrBlank()) append("Text in view: \"${text.take(120)}\". ")
                    append("Time: $time.")
                }.trim()
            }
        } finally {
            // Each close has its own try, so one failing close doesn't skip the rest.
            try { detect.close() } catch (e: Exception) {}
            try { labeler.close() } catch (e: Exception) {}
            try { faces.close() } catch (e: Exception) {}
            try { ocr.close() } catch (e: Exception) {}
        }
    }

    private fun buildPrompt(visionContext: String, voiceHint: String): String {
        // A blank hint falls back to the default tone.
        val voice = voiceHint.ifBlank { "deadpan but warm" }
        return """
            You are the comedy writer for "Funny Caption", a feature on AI glasses.
            You cannot see any image. All you know about the scene is this on-device
            vision summary — treat it as ground truth, never invent other objects:

            $visionContext

            Write ALL of the following, keeping each tight:
            1. COMMENTARY: one punchy roast of the scene, $voice, max 25 words.
               Joke ONLY about what the summary lists. If the summary is thin,
               joke about that instead of inventing details.
            2. DIALOGUE: one short imagined exchange (2-4 lines, "Name: line" format)
               for the people or animals in the summary — OR the single word none
               if no people or animals are listed.

            Rules: playful, never mean-spirited; never claim anyone really said
            anything; no politics, no insults about appearance. Format exactly as:

            COMMENTARY: <your line>
            DIALOGUE: <exchange or none>
        """.trimIndent()
    }

    private fun parse(raw: String): Riff? {
        // Tolerant parse of the two labeled sections.
        // The label match is case-sensitive. Output without an exact "DIALOGUE:" is taken as
        // commentary only.
        if (!raw.contains("DIALOGUE:")) {
            // Model ignored the format — treat whole thing as commentary.
            val clean = raw.trim().removePrefix("COMMENTARY:").trim()
            return if (clean.isNotEmpty()) Riff(commentary = clean, dialogue = null) else null
        }
        val commentary = raw.substringBefore("DIALOGUE:").trim().removePrefix("COMMENTARY:").trim().trimStart(':').trim()
        // Everything after the first "DIALOGUE:" counts as dialogue, including any later lines.
        val dialogueRaw = raw.substringAfter("DIALOGUE:").trim()
        val dialogue = when {
            // Any dialogue that starts with "none" in any case, such as "None." or "none needed",
            // means no dialogue.
            dialogueRaw.equals("none", true) || dialogueRaw.startsWith("none", true) -> null
            else -> dialogueRaw
        }
        if (commentary.isBlank()) return null
        return Riff(commentary = commentary, dialogue = dialogue)
    }
}
