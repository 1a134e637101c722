package com.garlerex.glasses.data

import android.app.Activity
import android.graphics.Bitmap
import com.garlerex.glasses.VistaApp
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first

/** Latest-frame source backed by the glasses streaming session. */
object GlassesFrameSource : FrameSource {
    override val name = "Glasses"

    override suspend fun captureFrame(caller: Activity): Bitmap? {
        val app = caller.application as VistaApp
        // A cached frame is returned even if the connection has since dropped; the connection
        // check below only runs when nothing is cached.
        app.latestFrame?.let { return it.bitmap }

        // No frame currently cached: if connected, wait briefly for one.
        return try {
            val state = app.provider.connectionState().first()
            if (state !is ConnectionState.Connected) return null
            // Waits at most 8 seconds for the first frame; a timeout or any exception yields null.
            withTimeoutOrNull(8000) {
                app.provider.videoFrames().first().bitmap
            }
        } catch (e: Exception) {
            null
        }
    }
}
