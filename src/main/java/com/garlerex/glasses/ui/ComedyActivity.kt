/*
 * Runs the Funny Caption screen: each button tap grabs one frame on the IO dispatcher, scales it
 * down and asks NanoCaption for a riff in the voice style chosen in settings. It shows the
 * commentary, plus any dialogue tagged [FICTIONAL], and reads only the commentary aloud. All work
 * runs in one activity-owned coroutine scope, which onDestroy cancels. The button stays disabled
 * while a request is in flight. Activity results are passed on to PhoneCaptureBridge.
 */
package com.garlerex.glasses.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import com.garlerex.glasses.VistaApp
import com.garlerex.glasses.ai.NanoCaption
import com.garlerex.glasses.ai.VoiceStyle
import com.garlerex.glasses.ui.UiKit.button
import com.garlerex.glasses.ui.UiKit.card
import com.garlerex.glasses.ui.UiKit.ink
import com.garlerex.glasses.ui.UiKit.label
import com.garlerex.glasses.ui.UiKit.matchWidth
import com.garlerex.glasses.ui.UiKit.muted
import com.garlerex.glasses.ui.UiKit.page
import com.garlerex.glasses.ui.UiKit.sectionTitle
import com.garlerex.glasses.ui.UiKit.space
import com.garlerex.glasses.ui.UiKit.statusLine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Funny Caption mode: roasts a captured frame, plus clearly-labeled
 * FICTIONAL dialogue, and reads the roast aloud.
 */
class ComedyActivity : Activity() {
    private lateinit var app: VistaApp
    private lateinit var body: LinearLayout
    /**
     * Main.immediate lets code after each withContext update views directly on the main thread.
     * SupervisorJob keeps one failed launch from cancelling the scope for later taps.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = application as VistaApp
        body = page("Funny Caption") { finish() }

        body.addView(label("AI roasts your view — scene roasts plus clearly-labeled FICTIONAL imagined dialogue, read aloud.",
            muted, false, 14f))
        body.addView(space(8))

        val c = card()
        val roast = label("", ink, false, 15f)
        val via = statusLine("")
        val btn = button("Roast this view", true)
        btn.setOnClickListener {
            // Disabling the button blocks overlapping roasts. Both the early return and the normal
            // end turn it back on.
            btn.isEnabled = false
            roast.text = "Reading the room…"
            via.text = ""
            scope.launch {
                // Grab a frame off the main thread.
                val bmp = withContext(Dispatchers.IO) { AiHelper.grabFrame(app, this@ComedyActivity) }
                // When no frame is captured, the screen shows AiHelper's message and stops before
                // any model call.
                if (bmp == null) {
                    roast.text = AiHelper.noFrameMessage(app)
                    btn.isEnabled = true
                    return@launch
                }
                val captioner = NanoCaption(app)
                // The style id is read again on every tap, so a change made in Settings applies to
                // the next roast.
                val style = VoiceStyle.fromId(app.settings.comedyVoiceStyle())
                val result = withContext(Dispatchers.IO) {
                    // Any Exception from scaling or from riff becomes null, which sends the flow
                    // to the "Nano unavailable" branch.
                    try {
                        val small = AiHelper.scaleDown(bmp)
                        captioner.riff(small, style.blurb)
                    } catch (e: Exception) { null }
                }
                if (result != null) {
                    // For commentary "A" and dialogue "B", the text becomes "A\n\n[FICTIONAL] B".
                    // With null dialogue it is just "A".
                    roast.text = result.commentary + (result.dialogue?.let { "\n\n[FICTIONAL] $it" } ?: "")
                    via.text = "via ${result.model}"
                    // The style is set on tts before speak, so this reading uses it.
                    app.tts.style = style
                    AiHelper.speak(app, result.commentary)
                } else {
                    roast.text = "The room is too boring to roast — or Nano isn't awake. Try again."
                    via.text = "Nano unavailable"
                }
                btn.isEnabled = true
            }
        }
        c.addView(btn, matchWidth())
        c.addView(space(8)); c.addView(roast); c.addView(space(4)); c.addView(via)
        body.addView(c, matchWidth())

        body.addView(space(8))
        val styleCard = card()
        styleCard.addView(sectionTitle("Voice style"))
        // The style text is captured once when the screen is built and is not refreshed while the
        // activity lives.
        styleCard.addView(statusLine("Current: ${app.settings.comedyVoiceStyle()} — change it in Settings."))
        body.addView(styleCard, matchWidth())
    }

    override fun onDestroy() {
        // Cancelling stops a roast still in progress, so no views are updated after the activity
        // is destroyed.
        scope.cancel()
        super.onDestroy()
    }

    // Forwards activity results to the phone capture bridge.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is forwarded, whatever its request code.
        PhoneCaptureBridge.onActivityResult(requestCode, resultCode, data)
    }
}
