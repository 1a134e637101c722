/*
 * Keeps fixed display strings, as compile-time constants in one object, naming the on-device
 * engine, cloud option or hardware behind a catalog entry.
 */
package com.garlerex.glasses.features

/** Engine/backend labels for catalog entries. */
object CatalogEngine {
    const val MLKIT = "On-device · ML Kit"
    const val HYBRID = "On-device ML Kit · Cloud optional"
    const val RIFE = "On-device · RIFE (ONNX)"
    const val SEMANTIC = "On-device · EmbeddingGemma 2"
    const val NANO = "On-device · Gemini Nano"
    const val MOTION = "On-device · ML Kit + motion"
    const val FACES = "On-device · ML Kit faces"
    /**
     * The only label here without the "On-device" prefix.
     */
    const val DEVICE = "Phone hardware"
    const val MEDIAPIPE = "On-device · MediaPipe Tasks"
}
