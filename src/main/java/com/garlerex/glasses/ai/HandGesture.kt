package com.garlerex.glasses.ai

import android.graphics.RectF

/** A detected hand gesture. `fingersUp` counts raised fingers. */
data class HandGesture(
    val handedness: String,
    val gesture: String,
    val fingersUp: Int,
    val box: RectF,
    val confidence: Float,
)
