// Stand-in for MediaPipe's MPImage and BitmapImageBuilder (MediaPipe can't be had here): an image
// that holds its bitmap until closed.
package com.google.mediapipe.framework.image

import android.graphics.Bitmap

class MPImage internal constructor(bitmap: Bitmap) : AutoCloseable {
    private var held: Bitmap? = bitmap
    internal val bitmap: Bitmap get() = checkNotNull(held) { "MPImage is closed" }
    override fun close() { held = null }
}

class BitmapImageBuilder(private val bitmap: Bitmap) {
    fun build(): MPImage = MPImage(bitmap)
}
