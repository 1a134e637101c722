// Stand-in for ML Kit's ObjectDetectorOptions (ML Kit can't be had here): records the mode and the
// two switches that the stand-in detector reads (see ObjectDetection.kt).
package com.google.mlkit.vision.objects.defaults

class ObjectDetectorOptions private constructor(val mode: Int, internal val classify: Boolean, internal val multiple: Boolean) {
    class Builder {
        private var mode = SINGLE_IMAGE_MODE
        private var classify = false
        private var multiple = false
        fun setDetectorMode(mode: Int) = apply { this.mode = mode }
        fun enableClassification() = apply { classify = true }
        fun enableMultipleObjects() = apply { multiple = true }
        fun build() = ObjectDetectorOptions(mode, classify, multiple)
    }

    companion object {
        const val STREAM_MODE = 1
        const val SINGLE_IMAGE_MODE = 2
    }
}
