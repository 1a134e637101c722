// Stand-in for ML Kit face detection (ML Kit can't be had here): a face is a skin-tone region
// (com.google.standin.PixelScan) about as wide as tall (width/height 0.7..1.4), filling at least
// half its box and at least 5 % of the picture's width; its box is the region's pixel box.
package com.google.mlkit.vision.face

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.standin.PixelScan

class Face internal constructor(val boundingBox: Rect)

class FaceDetectorOptions private constructor() {
    class Builder {
        @Suppress("UNUSED_PARAMETER")
        fun setPerformanceMode(mode: Int) = this
        fun build() = FaceDetectorOptions()
    }

    companion object {
        const val PERFORMANCE_MODE_FAST = 1
    }
}

class FaceDetector internal constructor() {
    fun process(image: InputImage): Task<List<Face>> = Task.run {
        val g = PixelScan.grid(image.bitmap)
        PixelScan.skin(g)
            .filter { it.faceShaped && it.cw * 20 >= g.w }
            .map { Face(it.rect) }
    }

    fun close() {}
}

object FaceDetection {
    @JvmStatic
    fun getClient(options: FaceDetectorOptions): FaceDetector = FaceDetector()
}
