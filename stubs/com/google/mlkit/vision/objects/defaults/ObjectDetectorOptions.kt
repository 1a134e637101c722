// Stand-in for ML Kit's ObjectDetectorOptions (ML Kit can't be had here): records the two switches
// that the stand-in detector reads (see ObjectDetection.kt); it scans each image alike, whatever
// the detector mode.
package com.google.mlkit.vision.objects.defaults

class ObjectDetectorOptions private constructor(internal val classify: Boolean, internal val multiple: Boolean) {
    class Builder {
        private var classify = false
        private var multiple = false
        @Suppress("UNUSED_PARAMETER")
        fun setDetectorMode(mode: Int) = this
        fun enableClassification() = apply { classify = true }
        fun enableMultipleObjects() = apply { multiple = true }
        fun build() = ObjectDetectorOptions(classify, multiple)
    }

    companion object {
        const val SINGLE_IMAGE_MODE = 2
    }
}
