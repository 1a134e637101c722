// Stand-in for ML Kit object detection (ML Kit can't be had here): the objects are the regions
// whose colour differs from the picture's border colour (com.google.standin.PixelScan), largest
// first, at most 5 with enableMultipleObjects (else 1). Each gets its pixel box and, with
// enableClassification, one label: its colour and a shape word ("red ball", "blue box", "green bar",
// "yellow shape"; skin regions "face"/"hand"), confidence = share of the region in that colour.
package com.google.mlkit.vision.objects

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.objects.defaults.ObjectDetectorOptions
import com.google.standin.PixelScan

class DetectedObject(val boundingBox: Rect, val labels: List<Label>) {
    class Label(val text: String, val confidence: Float)
}

class ObjectDetector internal constructor(private val options: ObjectDetectorOptions) {
    fun process(image: InputImage): Task<List<DetectedObject>> = Task.run {
        PixelScan.objects(PixelScan.grid(image.bitmap))
            .take(if (options.multiple) 5 else 1)
            .map { rg ->
                val labels = if (options.classify) listOf(DetectedObject.Label(PixelScan.objectWord(rg), rg.colour.second)) else emptyList()
                DetectedObject(rg.rect, labels)
            }
    }

    fun close() {}
}

object ObjectDetection {
    @JvmStatic
    fun getClient(options: ObjectDetectorOptions): ObjectDetector = ObjectDetector(options)
}
