/*
 * Downloads a hand-landmark model file once and runs it on single frames to turn detected hands
 * into named gestures. downloadModel writes to a .tmp file and renames it to MpModels.handsFile
 * only when at least 1,000,000 bytes arrived. The volatile downloading flag lets modelStatus
 * report an in-flight download from other threads. analyze memory-maps that same file, builds a
 * fresh HandLandmarker in still-image mode for each call, hands each detected hand's points to
 * classify, and closes the image and landmarker afterwards. Failures return an empty list or false
 * instead of throwing.
 */
package com.garlerex.glasses.ai

import android.content.Context
import android.graphics.Bitmap
import android.graphics.RectF
import com.garlerex.glasses.endpoint
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.handlandmarker.HandLandmarker
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.nio.channels.FileChannel
import kotlin.math.hypot

object MpHands {
    private const val MODEL_URL =
        "https://storage.googleapis.com/mediapipe-models/hand_landmarker/hand_landmarker/float16/1/hand_landmarker.task"

    /**
     * Volatile so that modelStatus on another thread sees the flag as soon as a download starts or
     * ends.
     */
    @Volatile private var downloading = false

    fun modelStatus(context: Context): HandModelStatus = when {
        downloading -> HandModelStatus.DOWNLOADING
        // A file of 1,000,000 bytes or less is reported as missing rather than ready.
        MpModels.handsFile(context).let { it.exists() && it.length() > 1_000_000 } -> HandModelStatus.READY
        else -> HandModelStatus.MISSING
    }

    /**
     * Returns true if the model is already present. Returns false if another download is running,
     * the server answers outside 2xx, the body is too short, the rename fails or anything throws.
     */
    fun downloadModel(context: Context, onProgress: (Long, Long) -> Unit = { _, _ -> }): Boolean {
        val dest = MpModels.handsFile(context)
        if (dest.exists() && dest.length() > 1_000_000) return true
        // Checked and set under one lock, so a second caller can't start the same download.
        synchronized(this) { if (downloading) return false; downloading = true }
        // The early returns inside this try still pass through finally, so downloading is cleared
        // on every path.
        return try {
            dest.parentFile?.mkdirs()
            // Writing to a sibling temp file keeps a partial download away from the path that
            // modelStatus and analyze check.
            val tmp = File(dest.parentFile, dest.name + ".tmp")
            val conn = (URL(endpoint(MODEL_URL)).openConnection() as HttpURLConnection).apply {
                // Allows 20 s to connect and 120 s between reads, and follows redirects.
                connectTimeout = 20_000; readTimeout = 120_000; instanceFollowRedirects = true
            }
            conn.connect()
            if (conn.responseCode !in 200..299) { conn.disconnect(); return false }
            // An unknown length (-1) becomes 1, so done can exceed total in onProgress callbacks.
            val total = conn.contentLengthLong.coerceAtLeast(1)
            var done = 0L
            conn.inputStream.use { input ->
                FileOutputStream(tmp).use { out ->
                    val buf = ByteArray(256 * 1024)
                    while (true) {
                        val n = input.read(buf); if (n <= 0) break
                        out.write(buf, 0, n); done += n; onProgress(done, total)
                    }
                }
            }
            // A truncated download is discarded rather than installed
            if (tmp.length() < 1_000_000) { tmp.delete(); return false }
            // If renameTo reports failure, the temp file is removed and false is returned.
            tmp.renameTo(dest) || run { tmp.delete(); false }
        } catch (_: Exception) { false } finally { downloading = false }
    }

    fun analyze(context: Context, frame: Bitmap): List<HandGesture> {
        val file = MpModels.handsFile(context)
        // Without a large-enough model file, detection is skipped rather than attempted.
        if (!file.exists() || file.length() < 1_000_000) return emptyList()
        val buffer = try {
            // The read-only mapping stays usable after use closes the file and its channel.
            RandomAccessFile(file, "r").use { raf -> raf.channel.map(FileChannel.MapMode.READ_ONLY, 0, file.length()) }
        } catch (_: Exception) { return emptyList() }

        val landmarker = try {
            val base = BaseOptions.builder().setModelAssetBuffer(buffer).build()
            val opts = HandLandmarker.HandLandmarkerOptions.builder()
                .setBaseOptions(base).setRunningMode(RunningMode.IMAGE).setNumHands(2)
                .setMinHandDetectionConfidence(0.5f).setMinHandPresenceConfidence(0.5f)
                .setMinTrackingConfidence(0.5f).build()
            // Each call creates its own landmarker for still images, with up to two hands and all
            // confidence thresholds at 0.5.
            HandLandmarker.createFromOptions(context.applicationContext, opts)
        } catch (_: Exception) { return emptyList() }

        // If the bitmap cannot be wrapped, the already-built landmarker is closed before
        // returning.
        val mpImage: MPImage = try { BitmapImageBuilder(frame).build() } catch (_: Exception) {
            try { landmarker.close() } catch (_: Exception) {}
            return emptyList()
        }

        return try {
            val result = landmarker.detect(mpImage)
            val hands = result.landmarks()
            val handed = result.handedness()
            hands.mapIndexed { i, lm ->
                val label = handed.getOrNull(i)?.firstOrNull()?.categoryName()?.takeIf { it.isNotBlank() } ?: "Unknown"
                val conf = handed.getOrNull(i)?.firstOrNull()?.score() ?: 0.5f
                // Only x and y are kept, so the gesture rules work in the image plane.
                val pts = lm.map { floatArrayOf(it.x(), it.y()) }
                classify(pts, label, conf)
            }
        } catch (_: Exception) { emptyList() } finally {
            // Both native-backed objects are closed whether detection succeeded or threw.
            try { mpImage.close() } catch (_: Exception) {}
            try { landmarker.close() } catch (_: Exception) {}
        }
    }

    fun classify(pts: List<FloatArray>, handedness: String, confidence: Float): HandGesture {
        // Fewer than 21 points cannot be indexed safely, so the result is "Unclear" with zero
        // fingers and a whole-frame box.
        if (pts.size < 21) return HandGesture(handedness, "Unclear", 0, RectF(0f, 0f, 1f, 1f), confidence)
        val wrist = 0
        // fingersUp holds positions in these arrays, so 0 means tip 8 and 1 means tip 12.
        val tips = intArrayOf(8, 12, 16, 20)
        val pips = intArrayOf(6, 10, 14, 18)
        // A finger counts as extended when its tip is farther from the wrist than its middle joint
        val fingersUp = (0..3).filter { dist(pts, tips[it], wrist) > dist(pts, pips[it], wrist) }
        // The thumb counts as up only with a 15% margin: with point 3 at 0.20 from point 17, point
        // 4 must be more than 0.23 away.
        val thumbUp = dist(pts, 4, 17) > dist(pts, 3, 17) * 1.15f
        val extended = fingersUp.size + (if (thumbUp) 1 else 0)
        // The order matters. A raised thumb with tip 8 also up gives extended 2 and fingersUp [0],
        // which matches no named case because thumbUp is true, so it becomes "2 fingers".
        val gesture = when {
            extended >= 5 -> "Open palm"
            extended == 0 -> "Fist"
            thumbUp && fingersUp.isEmpty() -> "Thumbs up"
            !thumbUp && fingersUp == listOf(0) -> "Pointing"
            !thumbUp && fingersUp == listOf(0, 1) -> "Victory"
            else -> "$extended fingers"
        }
        // Starting the minimums at 1 and the maximums at 0 lets the first points set the box; the
        // edges are then clamped into 0..1.
        var minX = 1f; var minY = 1f; var maxX = 0f; var maxY = 0f
        for (p in pts) { if (p[0] < minX) minX = p[0]; if (p[1] < minY) minY = p[1]; if (p[0] > maxX) maxX = p[0]; if (p[1] > maxY) maxY = p[1] }
        return HandGesture(handedness, gesture, extended, RectF(minX.coerceIn(0f, 1f), minY.coerceIn(0f, 1f), maxX.coerceIn(0f, 1f), maxY.coerceIn(0f, 1f)), confidence)
    }

    private fun dist(pts: List<FloatArray>, a: Int, b: Int): Float {
        // Straight-line distance between two landmarks in the coordinates supplied by the caller.
        val dx = pts[a][0] - pts[b][0]; val dy = pts[a][1] - pts[b][1]
        return hypot(dx.toDouble(), dy.toDouble()).toFloat()
    }
}
