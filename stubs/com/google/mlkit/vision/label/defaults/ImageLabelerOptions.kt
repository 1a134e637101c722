// Stand-in for ML Kit's ImageLabelerOptions (ML Kit can't be had here): the confidence threshold
// (ML Kit's default 0.5) that the stand-in labeler applies.
package com.google.mlkit.vision.label.defaults

class ImageLabelerOptions private constructor(val confidenceThreshold: Float) {
    class Builder {
        private var threshold = 0.5f
        fun setConfidenceThreshold(threshold: Float) = apply { this.threshold = threshold }
        fun build() = ImageLabelerOptions(threshold)
    }
}
