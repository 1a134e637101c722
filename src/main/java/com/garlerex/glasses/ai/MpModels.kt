/*
 * Records where the on-device MediaPipe model files come from and where they live: download
 * locations for the hand landmarker and the detector, the detector's asset path, and the hand
 * model's path in app storage.
 */
package com.garlerex.glasses.ai

import android.content.Context

import java.io.File

/**
 * Where the two heavier MediaPipe Tasks models are housed. The hand model is kept in app storage
 * (see [handsFile]); the object detector ships as an asset.
 */
object MpModels {
    const val HANDS_URL =
        "https://storage.googleapis.com/mediapipe-models/hand_landmarker/hand_landmarker/float16/1/hand_landmarker.task"
    const val OD_ASSET_PATH = "mp_models/efficientdet_lite0.tflite"

    /** Direct download URL for the EfficientDet-Lite0 detector. */
    const val OD_URL =
        "https://storage.googleapis.com/mediapipe-models/object_detector/efficientdet_lite0/float32/1/efficientdet_lite0.tflite"

    /**
     * Resolves to filesDir/mp_models/hand_landmarker.task; it only builds the path and creates no
     * directory.
     */
    fun handsFile(context: Context): File = File(File(context.filesDir, "mp_models"), "hand_landmarker.task")
    const val HANDS_FILE_NAME = "hand_landmarker.task"
}
