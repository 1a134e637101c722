package com.garlerex.glasses.data

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.garlerex.glasses.ui.PhoneCaptureBridge
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Frame source backed by the phone's camera: takes a still photo through
 * [PhoneCaptureBridge] and decodes it.
 */
object PhoneFrameSource : FrameSource {
    override val name = "Phone camera"

    override suspend fun captureFrame(caller: Activity): Bitmap? {
        val path = try {
            // PhoneCaptureBridge.launch runs on the main thread; the result is awaited in the
            // caller's context.
            val deferred = withContext(Dispatchers.Main) { PhoneCaptureBridge.launch(caller) }
            deferred.await()
        } catch (e: Exception) {
            return null // Launch or capture failed.
        }
        if (path == null) return null
        // Decode errors yield null rather than propagating.
        return try {
            val decoded = BitmapFactory.decodeFile(path)
            // The photo file is only needed for decoding.
            try { File(path).delete() } catch (_: Exception) {}
            // Downscale to at most 1280 px wide.
            decoded?.let { scaleDown(it, maxW = 1280) }
        } catch (e: Exception) {
            null
        }
    }

    private fun scaleDown(bmp: Bitmap, maxW: Int): Bitmap {
        if (bmp.width <= maxW) return bmp
        // Keeps the aspect ratio, e.g. 4000x3000 becomes 1280x960; at least 1 px so a very wide
        // image never gets zero height.
        val h = (maxW.toFloat() * bmp.height / bmp.width).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(bmp, maxW, h, true)
    }
}
