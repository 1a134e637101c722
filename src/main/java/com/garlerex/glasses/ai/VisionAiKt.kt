/*
 * Tests a cloud vision key by sending a one-pixel white image to Gemini, or to Muse for any other
 * provider id, timing the call and turning any thrown error into a short message. The failure text
 * has the key masked and is mapped to auth, network, HTTP or raw-message wording.
 */
@file:JvmName("VisionAiKt")

package com.garlerex.glasses.ai

import android.graphics.Bitmap
import android.os.SystemClock
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/** Probe a cloud provider ("gemini" or otherwise Muse) with [apiKey] using a 1x1 image. */
suspend fun testCloudKey(providerId: String, apiKey: String, geminiModel: String): KeyTestResult {
    // A blank or whitespace-only key returns here with zero time and no request.
    val key = apiKey.trim()
    if (key.isEmpty()) return KeyTestResult(false, 0, "Paste a key first.")

    val probe = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        .apply { setPixel(0, 0, android.graphics.Color.WHITE) }
    val start = SystemClock.elapsedRealtime()
    return try {
        if (providerId == "gemini") {
            GeminiVisionAi(key, geminiModel).ask(probe, "Key test", "Reply with exactly: OK")
        } else {
            MuseVisionAi(key).ask(probe, "Key test", "Reply with exactly: OK")
        }
        val ms = SystemClock.elapsedRealtime() - start
        KeyTestResult(true, ms, "Key works")
    } catch (e: Exception) {
        val ms = SystemClock.elapsedRealtime() - start
        KeyTestResult(false, ms, classifyKeyFailure(e, key))
    } finally {
        // The probe is recycled whether the call succeeds or throws.
        probe.recycle()
    }
}

private fun classifyKeyFailure(e: Exception, apiKey: String): String {
    val raw = e.message ?: e.toString()
    // Every copy of the key becomes "[key]" before the text can reach the UI.
    val msg = if (apiKey.isNotBlank()) raw.replace(apiKey, "[key]") else raw
    val httpCode = Regex("""HTTP\s+(\d{3})""").find(msg)?.groupValues?.get(1)?.toIntOrNull()
    val isNetwork =
        e is UnknownHostException || e is SocketTimeoutException || e is ConnectException ||
            msg.contains("Unable to resolve host", ignoreCase = true)

    // Auth codes win over network checks; "HTTP 503" gives "Server error 503".
    return when {
        httpCode == 401 || httpCode == 403 -> "Invalid API key (rejected by server)"
        isNetwork -> "Network unreachable — check connection"
        httpCode != null -> "Server error $httpCode"
        else -> msg.trim().take(120).ifBlank { "Key test failed" }
    }
}

/** The bitmap's ARGB pixels, row by row, with its width and height. */
fun Bitmap.pixelsOf(): Triple<IntArray, Int, Int> {
    // Stride equals width, so a 100x50 bitmap fills 5000 ints with no gaps.
    val px = IntArray(width * height)
    getPixels(px, 0, width, 0, 0, width, height)
    return Triple(px, width, height)
}
