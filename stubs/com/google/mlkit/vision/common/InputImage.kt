// Stand-in for ML Kit's InputImage (ML Kit can't be had here): holds the bitmap, turned upright
// by the given rotation (0, 90, 180 or 270 degrees) as ML Kit does before analysis.
package com.google.mlkit.vision.common

import android.graphics.Bitmap
import android.graphics.Matrix

class InputImage private constructor(internal val bitmap: Bitmap) {
    companion object {
        @JvmStatic
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int): InputImage {
            require(rotationDegrees % 90 == 0) { "Invalid rotation: $rotationDegrees" }
            if (rotationDegrees % 360 == 0) return InputImage(bitmap)
            val m = Matrix().apply { postRotate(rotationDegrees.toFloat()) }
            return InputImage(Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, m, false))
        }
    }
}
