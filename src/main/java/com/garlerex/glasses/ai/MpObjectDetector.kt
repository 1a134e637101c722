/*
 * Wraps a MediaPipe object detector that turns raw ARGB frames or bitmaps into labeled detections
 * with boxes scaled to 0..1. detectPixels throttles calls by uptime, wraps the pixels in a
 * temporary bitmap and passes it to detectBitmap, which runs the lazily built detector. Any
 * failure yields an empty list instead of an exception.
 */
package com.garlerex.glasses.ai

import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import android.os.SystemClock

import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.objectdetector.ObjectDetector

/**
 * MediaPipe Tasks **ObjectDetector** (EfficientDet-Lite0), on-device. Runs at most once per
 * [minIntervalMs]; bounding boxes are mapped back to the 0..1 frame.
 */
class MpObjectDetector(
    appContext: Context,
    private val assetPath: String = MpModels.OD_ASSET_PATH,
    private val minIntervalMs: Long = 1500L,
    private val scoreThreshold: Float = 0.35f,
) : FrameDetector {
    override val name = "MediaPipe Tasks efficientdet-lite0 (on-device)"
    private val context: Context = appContext.applicationContext
    /**
     * Built on first access; if the asset is missing or creation throws, it stays null and every
     * detection returns empty.
     */
    private val detector: ObjectDetector? by lazy {
        try {
            val base = BaseOptions.builder().setModelAssetPath(assetPath).build()
            val opts = ObjectDetector.ObjectDetectorOptions.builder()
                .setBaseOptions(base)
                .setRunningMode(RunningMode.IMAGE)
                .setMaxResults(5)      // top small handful per frame
                .setScoreThreshold(scoreThreshold)
                .build()
            ObjectDetector.createFromOptions(context, opts)
        } catch (_: Exception) { null }
    }
    val available: Boolean get() = detector != null

    /**
     * Uptime of the last accepted frame; reset sets it to zero so the next frame gets through.
     */
    private var lastRunMs = 0L

    override fun reset() { lastRunMs = 0L }

    override fun detectPixels(pixels: IntArray, width: Int, height: Int, timestampMs: Long): List<Detection> {
        val now = SystemClock.uptimeMillis()
        // With the 1500 ms default, a run at 10000 ms blocks frames until 11500; the stamp is set
        // before detecting, so a failed run still uses up the slot.
        if (now - lastRunMs < minIntervalMs) return emptyList()
        lastRunMs = now

        val frame = try {
            // pixels must hold width*height colors; a mismatch or a zero size throws here and
            // gives an empty list.
            Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
        } catch (_: Exception) { return emptyList() }
        return try { detectBitmap(frame) } finally { frame.recycle() }
    }

    fun detectBitmap(frame: Bitmap): List<Detection> {
        val det = detector ?: return emptyList()
        // Floored at 1 so the box scaling never divides by zero.
        val w = frame.width.toFloat().coerceAtLeast(1f)
        val h = frame.height.toFloat().coerceAtLeast(1f)

        val mpImage: MPImage = try { BitmapImageBuilder(frame).build() } catch (_: Exception) { return emptyList() }
        return try {
            det.detect(mpImage).detections().mapNotNull { d ->
                val top = d.categories().maxByOrNull { it.score() } ?: return@mapNotNull null
                if (top.score() < scoreThreshold) return@mapNotNull null
                val box = d.boundingBox()  // PIXEL (L,T,R,B)
                Detection(
                    label = top.categoryName(),
                    confidence = top.score(),
                    box = RectF(box.left / w, box.top / h, box.right / w, box.bottom / h),
                    source = "mediapipe",
                )
            }
        } catch (_: Exception) { emptyList() }
        finally { try { mpImage.close() } catch (_: Exception) {} }
    }

    fun close() { try { detector?.close() } catch (_: Exception) { } }
}
