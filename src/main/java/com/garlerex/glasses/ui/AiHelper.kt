package com.garlerex.glasses.ui

import android.app.Activity
import android.graphics.Bitmap
import com.garlerex.glasses.VistaApp
import com.garlerex.glasses.ai.Lenses
import com.garlerex.glasses.data.GlassesFrameSource
import com.garlerex.glasses.data.PhoneFrameSource
import com.garlerex.glasses.data.SettingsStore

/**
 * What the AI screens share: grabbing a frame from the chosen camera, asking a lens about it,
 * and speaking the answer.
 */
object AiHelper {
    /**
     * One frame from the camera source picked in the settings (glasses or phone), or null when
     * there is none. Returns a copy, so the caller may recycle it without touching the glasses'
     * cached latest frame.
     */
    suspend fun grabFrame(app: VistaApp, activity: Activity): Bitmap? {
        val source = if (app.settings.cameraSource() == SettingsStore.SOURCE_PHONE) PhoneFrameSource else GlassesFrameSource
        val frame: Bitmap = source.captureFrame(activity) ?: return null
        return frame.copy(Bitmap.Config.ARGB_8888, false)
    }

    /** What to do when [grabFrame] gave nothing, for the camera source in use. */
    fun noFrameMessage(app: VistaApp): String =
        if (app.settings.cameraSource() == SettingsStore.SOURCE_PHONE)
            "No photo from the phone camera — take a picture when the camera opens, or pick the glasses as camera source in Settings."
        else
            "No frame from the glasses — connect them on the home screen, or pick the phone camera as camera source in Settings."

    fun speak(app: VistaApp, text: String) = app.tts.speak(text)

    /** [bmp] at most 1024 px wide, aspect kept; returned as is when already that small. */
    fun scaleDown(bmp: Bitmap): Bitmap {
        val maxW = 1024
        if (bmp.width <= maxW) return bmp
        val h = (maxW.toFloat() * bmp.height / bmp.width).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(bmp, maxW, h, true)
    }

    /**
     * Asks the vision router about [frame] with the prompt of lens [lensId]. Returns (answer,
     * model), or (error message, "error") when the ask fails.
     */
    suspend fun askLens(app: VistaApp, frame: Bitmap, lensId: String, question: String): Pair<String, String> =
        try {
            val (text, model) = app.visionAi.ask(frame, Lenses.prompt(lensId), question)
            text to model
        } catch (e: Exception) {
            (e.message ?: "The AI couldn't answer.") to "error"
        }
}
