/*
 * Answers a vision question on the device by running object detection, face counting and OCR on
 * the Bitmap on the IO dispatcher, then building an AiAnswer from the results. When all three find
 * nothing, the answer text is empty. Every lens except "comedy" gets a plain report of the
 * findings. The comedy lens tries a NanoCaption riff when a Context was supplied, and otherwise
 * falls back to canned jokes keyed on detection labels.
 */
package com.garlerex.glasses.ai

import android.content.Context
import android.graphics.Bitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MlKitVisionAi(private val appContext: Context? = null) : VisionAi {
    override val displayName = "On-device ML Kit (Pixel TPU)"
    override suspend fun ask(image: Bitmap, systemPrompt: String, question: String): AiAnswer =
        withContext(Dispatchers.IO) {
            // Each client is closed once it has answered, so no call leaves one behind.
            val detections = MlKitDetector().let { d -> try { d.detectBitmap(image) } finally { d.close() } }
            // Face and OCR failures become 0 and null, so the answer can still use the other
            // results.
            val faceCount = MlKitFaces().let { f -> try { f.countFaces(image) } catch (e: Exception) { 0 } finally { f.close() } }
            val text = MlKitOcr().let { o -> try { o.readText(image) } catch (e: Exception) { null } finally { o.close() } }
            // The empty-answer return happens before any lens handling, so comedy mode also
            // returns empty text for a blank scene.
            if (detections.isEmpty() && faceCount == 0 && text.isNullOrBlank())
                return@withContext AiAnswer("", "on-device ML Kit")

            val lensId = Lenses.idOf(systemPrompt)
            if (lensId != "comedy") {
                val lensName = Lenses.nameOf(systemPrompt)
                val q = question.ifBlank { "What am I looking at?" }
                val richer = buildString {
                    append("[$lensName — on-device ML Kit] ")
                    append("Your question: \"$q\". ")
                    if (detections.isNotEmpty()) {
                        append("I detect: ")
                        // Only the first five detections are listed, and confidence is truncated
                        // to a whole percent, so 0.873 becomes 87%.
                        append(detections.take(5).joinToString("; ") { d ->
                            "${d.label} (${(d.confidence * 100).toInt()}%)"
                        })
                        append(". ")
                    }
                    if (faceCount > 0) append("Faces in view: $faceCount. ")
                    if (!text.isNullOrBlank()) append("Text I can read: \"$text\". ")
                    append("On-device vision reports labels and detections — ")
                    append("for rich descriptions, save a Muse or Gemini API key in Settings.")
                }
                return@withContext AiAnswer(richer, "on-device ML Kit")
            }

            // Comedy lens: try the on-device caption model first, fall back to canned jokes.
            val nanoResult = try {
                // Without appContext the riff is skipped, and any exception also falls through to
                // the canned jokes.
                if (appContext != null) NanoCaption(appContext).riff(image) else null
            } catch (e: Exception) {
                null
            }

            if (nanoResult != null) {
                val captionLine = "COMMENTARY: ${nanoResult.commentary}"
                // A null dialogue becomes "DIALOGUE: none", so the answer always has both lines.
                val dialogueLine = nanoResult.dialogue?.let { "DIALOGUE: $it" } ?: "DIALOGUE: none"
                AiAnswer("$captionLine\n$dialogueLine", nanoResult.model)
            } else {
                AiAnswer(mockComedyFor(detections), "on-device ML Kit")
            }
        }

    /**
     * Checks run in order and the first match wins: labels "Person" and "Dog" give the dog line.
     * Matching looks for substrings of lowercased labels, so "Hot dog" also counts as dog.
     */
    private fun mockComedyFor(detections: List<Detection>): String {
        val tags = detections.map { it.label.lowercase() }
        val caption = when {
            tags.any { "dog" in it } -> "The dog has entered the chat. Everyone act casual."
            tags.any { "cat" in it } -> "A cat. It has already judged you and moved on."
            tags.any { "bird" in it } -> "Bird spotted. It's probably judging your hiking pace."
            tags.any { "car" in it || "vehicle" in it } -> "Ah, the majestic parking lot in its natural habitat."
            tags.any { "person" in it } -> "Humans detected. Try to look like you know where you're going."
            tags.any { "food" in it } -> "Food detected. The most important discovery of this expedition."
            detections.isNotEmpty() -> "Behold: ${detections.first().label}. Nature's way of saying hello."
            else -> "A perfectly mysterious scene. The camera loves a little intrigue."
        }
        // Only dog and cat scenes get scripted dialogue. The output keeps the same two-line
        // COMMENTARY/DIALOGUE shape as the NanoCaption path.
        val dialogue = when {
            tags.any { "dog" in it } -> "DIALOGUE: Dog: \"Oh great, the human's filming again. Everyone act natural.\"\nSquirrel: \"Too late, I'm already in my documentary era.\""
            tags.any { "cat" in it } -> "DIALOGUE: Cat: \"I was napping. This better be important.\"\nHuman: \"Smile!\"\nCat: \"I don't do requests.\""
            else -> "DIALOGUE: none"
        }
        return "COMMENTARY: $caption\n$dialogue"
    }
}
