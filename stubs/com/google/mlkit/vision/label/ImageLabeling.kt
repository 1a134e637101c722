// Stand-in for ML Kit image labeling (ML Kit can't be had here): the labels are the picture's
// colour names (com.google.standin.PixelScan), confidence = the share of the picture in that
// colour, largest first, those under the options' confidence threshold left out.
package com.google.mlkit.vision.label

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.label.defaults.ImageLabelerOptions
import com.google.standin.PixelScan

class ImageLabel(val text: String, val confidence: Float)

class ImageLabeler internal constructor(private val options: ImageLabelerOptions) {
    fun process(image: InputImage): Task<List<ImageLabel>> = Task.run {
        PixelScan.colourShares(PixelScan.grid(image.bitmap)).mapNotNull { (name, share) ->
            if (share >= options.confidenceThreshold) ImageLabel(name, share) else null
        }
    }

    fun close() {}
}

object ImageLabeling {
    @JvmStatic
    fun getClient(options: ImageLabelerOptions): ImageLabeler = ImageLabeler(options)
}
