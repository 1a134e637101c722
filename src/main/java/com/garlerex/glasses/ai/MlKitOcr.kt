package com.garlerex.glasses.ai

import android.graphics.Bitmap
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.TextRecognizer
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * On-device text reading with ML Kit Text Recognition.
 *
 * [readText] is a one-shot read of a single still frame. ML Kit returns its result asynchronously (a Task);
 * [readText] awaits it with a timeout inside `withContext(Dispatchers.IO)`, so the work runs off the main
 * thread. When no text is found, or on any failure or timeout, it returns null.
 *
 * A plain class (not an object) so it can hold and close its TextRecognizer.
 */
class MlKitOcr(
    /** Bound on the wait for ML Kit's on-device result. */
    private val perCallTimeoutMs: Long = 1_500L,
) {

    /** Built on first use and memoised, so [close] reaches the same client. */
    private val recognizer: TextRecognizer by lazy { TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS) }

    /**
     * Runs on-device text recognition over [frame] off the main thread and returns the recognized text, or
     * null when nothing usable was found (no text / too little text to be meaningful / failure).
     */
    suspend fun readText(frame: Bitmap): String? = withContext(Dispatchers.IO) {
        // Tasks.await throws on the main thread, so the blocking wait runs on the IO dispatcher.
        // InputImage creation is also inside the try.
        try {
            // Rotation 0: the frame is read as already upright.
            val image = InputImage.fromBitmap(frame, 0)
            // Bounded wait for the on-device result.
            val text = Tasks.await(recognizer.process(image), perCallTimeoutMs, TimeUnit.MILLISECONDS).text
            // Trimmed text shorter than 2 characters is treated as no text.
            text.trim().takeIf { it.length >= 2 }
        } catch (_: Exception) {
            // Callers cannot tell a failure or timeout from a frame without text; both give null.
            null // OCR failed or timed out
        }
    }

    /** Releases the ML Kit text-recognizer resources. */
    fun close() {
        try {
            // Closing before any read first builds the recognizer through lazy, then closes it.
            recognizer.close()
        } catch (_: Exception) {
            // best-effort release
        }
    }
}
