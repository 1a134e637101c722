package com.garlerex.glasses.ai

import android.graphics.Bitmap
import android.graphics.Rect
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import java.util.concurrent.TimeUnit

/**
 * Fast on-device face counting/boxing via the ML Kit Face Detection SDK. This
 * is a presence signal, not identity. Counting is failure-safe: any exception
 * becomes 0 faces; faceBoxes throws; close() is guarded.
 */
class MlKitFaces(private val perCallTimeoutMs: Long = 900) {

    /**
     * Created on first use. close() also reads it, so closing an unused instance builds a client
     * only to close it.
     */
    private val detector: FaceDetector by lazy {
        FaceDetection.getClient(
            FaceDetectorOptions.Builder()
                .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
                .build(),
        )
    }

    /** Number of faces found in the frame. */
    fun countFaces(frame: Bitmap): Int {
        return try {
            val image = InputImage.fromBitmap(frame, 0)
            // A timeout, an error or a main-thread call all report 0, the same value as a frame
            // with no faces.
            Tasks.await(detector.process(image), perCallTimeoutMs, TimeUnit.MILLISECONDS).size
        } catch (_: Exception) {
            0
        }
    }

    /**
     * Pixel bounding boxes of every face found. A failed detection throws rather than reading as
     * no faces, so a caller that must hide faces never takes a failure for a clear frame.
     */
    fun faceBoxes(frame: Bitmap): List<Rect> {
        val image = InputImage.fromBitmap(frame, 0)
        // This runs a full detection pass of its own. Calling countFaces and faceBoxes on the
        // same frame costs two passes.
        return Tasks.await(detector.process(image), perCallTimeoutMs, TimeUnit.MILLISECONDS)
            .mapNotNull {
                try {
                    it.boundingBox
                } catch (_: Exception) {
                    null
                }
            }
    }

    fun close() {
        try {
            detector.close()
        } catch (_: Exception) {
        }
    }
}
