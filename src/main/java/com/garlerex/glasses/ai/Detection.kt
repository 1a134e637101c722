package com.garlerex.glasses.ai

import android.graphics.RectF

/**
 * One thing a detector found in a frame. [box] is in 0..1 frame coordinates, or null for a
 * whole-image label; [source] names the detector path (e.g. "mlkit", "motion").
 */
data class Detection(val label: String, val confidence: Float, val box: RectF?, val source: String)
