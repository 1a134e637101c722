package com.garlerex.glasses.ai

import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.RectF
import android.os.SystemClock
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.objects.DetectedObject
import com.google.mlkit.vision.objects.ObjectDetection
import com.google.mlkit.vision.objects.ObjectDetector
import com.google.mlkit.vision.objects.defaults.ObjectDetectorOptions
import java.util.concurrent.TimeUnit

/**
 * Google ML Kit on-device object detection + classification. Produces
 * normalized boxes and labels for each detected object.
 *
 * Rate-limited by [minIntervalMs], and every failure is swallowed — a detector
 * must never take down the pipeline.
 */
class MlKitDetector(
    /** Minimum classification confidence to accept a label (0..1). */
    private val confidenceThreshold: Float = 0.5f,
    private val perCallTimeoutMs: Long = 900,
    private val minIntervalMs: Long = 1200,
) : FrameDetector {

    override val name = "ML Kit on-device vision (object detection + classification)"

    private var lastRunMs = 0L

    override fun reset() { lastRunMs = 0L }

    /**
     * Wraps the raw ARGB pixels in a temporary bitmap and runs detection on it.
     * Rate-limited and failure-safe: an unusable pixel buffer becomes an empty
     * list, never a raise.
     */
    override fun detectPixels(
        pixels: IntArray,
        width: Int,
        height: Int,
        timestampMs: Long,
    ): List<Detection> {
        val now = SystemClock.uptimeMillis()
        // Frames arriving within minIntervalMs of the last accepted run get an empty list,
        // indistinguishable from "nothing found". With the default 1200 ms, a frame 1000 ms after
        // the last run is skipped. lastRunMs is set before bitmap creation, so a frame that fails
        // still uses up the interval.
        if (now - lastRunMs < minIntervalMs) return emptyList()
        lastRunMs = now
        val bmp = try {
            // createBitmap throws when width or height is not positive or pixels is shorter than
            // width*height. Such input ends here as an empty list.
            Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
        } catch (e: Exception) {
            return emptyList()
        }
        // Recycling in finally frees the native pixel memory even if detectBitmap throws.
        return try { detectBitmap(bmp) } finally { bmp.recycle() }
    }

    private val objectDetector: ObjectDetector by lazy {
        ObjectDetection.getClient(
            ObjectDetectorOptions.Builder()
                // Frames come one by one (still images, or stream frames 1.2 s apart), so each
                // result waits for its labels instead of returning a box still being classified.
                .setDetectorMode(ObjectDetectorOptions.SINGLE_IMAGE_MODE)
                .enableClassification()
                .enableMultipleObjects()
                .build(),
        )
    }

    fun detectBitmap(frame: Bitmap): List<Detection> {
        val image = InputImage.fromBitmap(frame, 0)
        val out = ArrayList<Detection>()
        try {
            // Blocks the calling thread for up to perCallTimeoutMs. A timeout, or a call from the
            // main thread (which Tasks.await rejects), lands in the catch below and yields an
            // empty list.
            val objects = Tasks.await(objectDetector.process(image), perCallTimeoutMs, TimeUnit.MILLISECONDS)
            for (o: DetectedObject in objects) {
                // Guards the division against a zero-sized frame.
                val w = frame.width.toFloat().coerceAtLeast(1f)
                val h = frame.height.toFloat().coerceAtLeast(1f)
                val bb: Rect? = o.boundingBox
                // Pixel box scaled to 0..1 of the frame. On 640x480, left 320 and top 120 become
                // 0.5 and 0.25. A null bounding box stays null.
                val box = bb?.let { RectF(it.left / w, it.top / h, it.right / w, it.bottom / h) }
                // Only the highest-confidence label is kept. Lower labels are dropped even when
                // they also pass the threshold.
                val top = o.labels.maxByOrNull { it.confidence }
                if (top != null && top.confidence >= confidenceThreshold) {
                    out.add(Detection(top.text, top.confidence, box, "mlkit"))
                } else {
                    // No confident label, but the box is still a useful proposal.
                    out.add(Detection("subject", 0.6f, box, "mlkit"))
                }
            }
        } catch (_: Exception) {
        }
        // An exception partway through the loop returns the detections collected up to that point.
        return out
    }

    fun close() {
        try { objectDetector.close() } catch (_: Exception) {}
    }
}
