package com.garlerex.glasses.ai

import android.graphics.Bitmap
import android.os.SystemClock
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.label.ImageLabel
import com.google.mlkit.vision.label.ImageLabeling
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions
import java.util.concurrent.TimeUnit

/**
 * Scene/object tags from ML Kit [ImageLabeling].
 *
 * ML Kit image labeling returns whole-image labels without bounding boxes, so every label is emitted as a
 * Detection with no box. Runs are throttled to at most one per [minIntervalMs].
 */
class MlKitLabels(
    /** Drop labels below this confidence (default 0.5). */
    private val confidenceThreshold: Float = 0.5f,
    /** Timeout for one labeling run. */
    private val perCallTimeoutMs: Long = 900L,
    /** Throttle: at most one run per this many milliseconds. */
    private val minIntervalMs: Long = 2000L,
) : FrameDetector {

    override val name = "ML Kit on-device vision (image labeling / scene tags)"

    // Built on first use.
    private val labeler by lazy {
        ImageLabeling.getClient(
            ImageLabelerOptions.Builder().setConfidenceThreshold(confidenceThreshold).build(),
        )
    }

    private var lastRunMs: Long = 0L

    override fun reset() {
        // Clearing the stamp lets the next frame run without waiting out the interval.
        lastRunMs = 0L
    }

    /**
     * Pixel entry point. Rebuilds an ARGB_8888 bitmap (ML Kit's InputImage wants a Bitmap/MediaImage),
     * runs labeling, then maps each surviving label to a Detection without a box.
     */
    override fun detectPixels(pixels: IntArray, width: Int, height: Int, timestampMs: Long): List<Detection> {
        // Throttle gate based on uptime deltas.
        val now = SystemClock.uptimeMillis()
        // Skipped frames return an empty list, not the previous labels. With lastRunMs at 0, the
        // first call runs once uptime reaches minIntervalMs.
        if (now - lastRunMs < minIntervalMs) return emptyList()
        // Stamped before the bitmap is built, so a frame that fails later still uses up its slot.
        lastRunMs = now

        val bitmap = try {
            // Throws when width or height is not positive or pixels holds fewer than width *
            // height values; that frame yields no detections.
            Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
        } catch (_: Exception) {
            return emptyList()
        }
        return try {
            labelBitmap(bitmap)
        } finally {
            // [labelBitmap] waits for the ML Kit task synchronously, so the bitmap is no longer read here.
            bitmap.recycle()
        }
    }

    /**
     * Runs labeling on [frame]. `Tasks.await` blocks the caller up to [perCallTimeoutMs]. A missed deadline
     * or an ML Kit failure yields no detections.
     */
    fun labelBitmap(frame: Bitmap): List<Detection> {
        val image = InputImage.fromBitmap(frame, 0)
        return try {
            // Tasks.await throws on timeout, on task failure and when called on the main thread;
            // each ends in the empty list below.
            val labels: List<ImageLabel> =
                Tasks.await(labeler.process(image), perCallTimeoutMs, TimeUnit.MILLISECONDS)
            // Post-filter at the configured threshold (ML Kit already applies it), order best-first,
            // keep at most 5.
            labels
                .filter { it.confidence >= confidenceThreshold }
                .sortedByDescending { it.confidence }
                .take(5)
                .map { label ->
                    Detection(
                        label = label.text,
                        confidence = label.confidence,
                        box = null, // whole-image label, no object box
                        source = "mlkit-label",
                    )
                }
        } catch (_: Exception) {
            emptyList() // any failure -> no labels
        }
    }

    /** Release the ML Kit labeler resources. */
    fun close() {
        try {
            // Closing before any run first builds the client through lazy, then closes it.
            labeler.close()
        } catch (_: Exception) {
            // best-effort release
        }
    }
}
