// Stand-in for MediaPipe's object detector (MediaPipe and its EfficientDet model can't be had
// here; the model path is required but not read): the same pixel analysis as the ML Kit object
// stand-in (com.google.standin.PixelScan): regions that differ from the border colour, largest
// first, each with one category, its colour and a shape word ("red ball"), score = the region's
// share in that colour; below the score threshold left out, at most maxResults.
package com.google.mediapipe.tasks.vision.objectdetector

import android.content.Context
import android.graphics.RectF
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.Category
import com.google.mediapipe.tasks.components.containers.Detection
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.standin.PixelScan

class ObjectDetectorResult internal constructor(private val list: List<Detection>) {
    fun detections(): List<Detection> = list
}

class ObjectDetector private constructor(private val options: ObjectDetectorOptions) : AutoCloseable {
    class ObjectDetectorOptions private constructor(
        @Suppress("UNUSED_PARAMETER") baseOptions: BaseOptions, val maxResults: Int, val scoreThreshold: Float,
    ) {
        class Builder internal constructor() {
            private var base: BaseOptions? = null
            private var max = -1
            private var threshold = 0f
            fun setBaseOptions(base: BaseOptions) = apply { this.base = base }
            @Suppress("UNUSED_PARAMETER")
            fun setRunningMode(mode: RunningMode) = this
            fun setMaxResults(max: Int) = apply { this.max = max }
            fun setScoreThreshold(threshold: Float) = apply { this.threshold = threshold }
            fun build() = ObjectDetectorOptions(checkNotNull(base) { "BaseOptions are required" }, max, threshold)
        }

        companion object {
            @JvmStatic fun builder() = Builder()
        }
    }

    private var closed = false

    fun detect(image: MPImage): ObjectDetectorResult {
        check(!closed) { "ObjectDetector is closed" }
        val found = PixelScan.objects(PixelScan.grid(image.bitmap)).mapNotNull { rg ->
            val score = rg.colour.second
            if (score < options.scoreThreshold) return@mapNotNull null
            Detection(listOf(Category(score, PixelScan.objectWord(rg))), RectF(rg.rect))
        }
        return ObjectDetectorResult(if (options.maxResults > 0) found.take(options.maxResults) else found)
    }

    override fun close() { closed = true }

    companion object {
        @JvmStatic
        fun createFromOptions(context: Context, options: ObjectDetectorOptions): ObjectDetector = ObjectDetector(options)
    }
}
