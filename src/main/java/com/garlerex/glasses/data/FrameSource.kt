/*
 * Abstracts where a single bitmap frame is captured from.
 */
package com.garlerex.glasses.data

import android.app.Activity
import android.graphics.Bitmap

interface FrameSource {
    val name: String
    suspend fun captureFrame(caller: Activity): Bitmap?
}
