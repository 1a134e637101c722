/*
 * An activity that builds its screen in code from two cards. The command bar sends typed text
 * through IntentParser and, by action, runs a macro, opens another screen, stores a note or saves
 * a captured frame to MediaStore. The question card grabs a frame and adds a ContextLens snapshot
 * in front of the question. It passes both to AiHelper.askLens, then shows and speaks the answer.
 * Frame grabs, note inserts and photo saves run on Dispatchers.IO inside the activity's own scope,
 * and views are updated back on the main thread. onDestroy cancels that scope, and activity
 * results are passed on to PhoneCaptureBridge.
 */
package com.garlerex.glasses.ui

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.widget.LinearLayout
import android.widget.TextView
import com.garlerex.glasses.VistaApp
import com.garlerex.glasses.ai.smart.ContextLens
import com.garlerex.glasses.ai.smart.IntentParser
import com.garlerex.glasses.ai.smart.VoiceMacros
import com.garlerex.glasses.data.Note
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * AIEyes — multimodal scene understanding. Grab a frame from the glasses (or the
 * phone camera) and ask any question about it; answered by the vision lens.
 */
class AiEyesActivity : Activity() {

    private lateinit var app: VistaApp
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope or its siblings.
     * Main.immediate lets a launch from a click handler start at once on the main thread, without
     * being posted again.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast needs the manifest's application class to be VistaApp, or it throws
        // ClassCastException here.
        app = application as VistaApp
        UiKit.applyVistaTheme(this, app.settings)
        val root = UiKit.page(this, "AI Eyes") { finish() }

        root.addView(UiKit.label(this, "Ask about whatever your glasses see — answered and spoken aloud.", UiKit.muted, false, 14f))
        root.addView(UiKit.space(this, 8))

        // ---- Command bar: voice macros + smart-object intents ----
        val bar = UiKit.card(this)
        bar.addView(UiKit.label(this, "⚡ Command bar", UiKit.navy, true, 14f))
        bar.addView(UiKit.space(this, 4))
        val cmd = UiKit.input(this, "Try: \"remind me in 20 min\" · \"take a photo\" · \"search sunset photos\"")
        bar.addView(cmd, UiKit.matchWidth(this))
        bar.addView(UiKit.space(this, 6))
        val cmdStatus = UiKit.statusLine(this, "")
        // The lambda reads the input's text only at click time, so it sees what the user typed
        // last.
        bar.addView(UiKit.button(this, "Run command", false) { runCommand(cmd.text.toString(), cmdStatus, root) }, UiKit.matchWidth(this))
        bar.addView(UiKit.space(this, 4))
        bar.addView(cmdStatus)
        root.addView(bar, UiKit.matchWidth(this))

        root.addView(UiKit.space(this, 8))

        val card = UiKit.card(this)
        val questionInput = UiKit.input(this, "What do you want to know? (e.g. what am I looking at?)")
        card.addView(questionInput, UiKit.matchWidth(this))
        card.addView(UiKit.space(this, 8))

        val answer = UiKit.label(this, "", UiKit.ink, false, 15f)
        val via = UiKit.statusLine(this, "")

        val btn = UiKit.button(this, "Describe my view", true)
        btn.setOnClickListener {
            // Empty or whitespace-only input falls back to the default prompt, so askLens never
            // gets a bare context prefix.
            val q = questionInput.text.toString().ifBlank { "Describe what you see in detail." }
            // The button is disabled so no second request can start while one is pending. It is
            // enabled again both on the no-frame exit and after the answer.
            btn.isEnabled = false; answer.text = "Looking…"; via.text = ""
            scope.launch {
                // Only the frame grab moves to the IO dispatcher. The coroutine then resumes on
                // Main for the view updates below.
                val bmp = withContext(Dispatchers.IO) { AiHelper.grabFrame(app, this@AiEyesActivity) }
                if (bmp == null) { answer.text = AiHelper.noFrameMessage(app); btn.isEnabled = true; return@launch }
                // Context-aware: prepend the ambient ContextLens snapshot in the response language.
                val ctx = ContextLens.now(homeLatLng = app.settings.homeLatLng())
                // No separator is added here, so ctxQ is the prefix text followed directly by q.
                val ctxQ = ContextLens.prefix(ctx, app.settings.responseLanguage()) + q
                // The result pairs the answer text with a provider name, which the next line shows
                // as "via <provider>".
                val (text, provider) = AiHelper.askLens(app, bmp, "general", ctxQ)
                answer.text = text; via.text = "via $provider"
                AiHelper.speak(app, text)
                btn.isEnabled = true
            }
        }
        card.addView(btn, UiKit.matchWidth(this))
        card.addView(UiKit.space(this, 8)); card.addView(answer); card.addView(UiKit.space(this, 4)); card.addView(via)
        root.addView(card, UiKit.matchWidth(this))

        root.addView(UiKit.space(this, 8))
        root.addView(UiKit.statusLine(this, "Tip: save a Muse or Gemini key in Settings for rich descriptions. Without one, on-device ML Kit names what it sees."))
    }

    /* --------------- command bar: macros + intent router --------------- */

    private fun runCommand(raw: String, status: TextView, root: LinearLayout) {
        val intent = IntentParser.parse(raw)
        // This description is shown first and is replaced by the outcome of the matching branch.
        status.text = IntentParser.describe(intent)
        // Unmatched actions fall to the else branch. For remind or timer, a blank arg becomes
        // "Timer", and minutes of 0 or -5 are raised to 1 before RemindersActivity opens.
        when (intent.action) {
            "macro" -> {
                // A null result means the parsed name has no stored routine, and the else branch
                // reports it.
                val m = VoiceMacros.get(intent.arg)
                if (m != null) {
                    status.text = VoiceMacros.describe(m)
                    AiHelper.speak(app, "Running ${m.title}. " + VoiceMacros.describe(m))
                    // Best-effort native dispatch for routines that have a screen.
                    when (intent.arg) {
                        "morning" -> startActivity(Intent(this, MorningBriefActivity::class.java))
                        "bedtime" -> startActivity(Intent(this, StarPartyActivity::class.java))
                        "campcheck" -> startActivity(Intent(this, FeatureActivity::class.java).putExtra("feature_id", "campsweep"))
                    }
                } else status.text = "Unknown routine."
            }
            "remind", "timer" -> startActivity(
                Intent(this, RemindersActivity::class.java)
                    .putExtra("prefill_text", intent.arg.ifBlank { "Timer" })
                    .putExtra("prefill_mins", intent.minutes.coerceAtLeast(1)))
            "note" -> scope.launch(Dispatchers.IO) {
                // The confirmation runs only for a stored note; a failed insert says so.
                val saved = try { app.store.insertNote(Note(text = intent.arg, createdAt = System.currentTimeMillis())); true } catch (_: Exception) { false }
                // Views must be touched on the main thread, so the result hops back from IO.
                withContext(Dispatchers.Main) {
                    if (saved) { status.text = "📝 Note saved."; UiKit.snack(this@AiEyesActivity, root, "Note saved.") }
                    else status.text = "Couldn't save the note."
                }
            }
            "capture" -> scope.launch(Dispatchers.IO) {
                val bmp = AiHelper.grabFrame(app, this@AiEyesActivity)
                withContext(Dispatchers.Main) {
                    // The checks run in order: no frame first, then a failed write, and only then
                    // the success message and speech.
                    if (bmp == null) status.text = AiHelper.noFrameMessage(app)
                    else if (!saveCommandPhoto(bmp)) status.text = "Couldn't save the photo."
                    else { status.text = "📷 Photo captured — saved to Pictures/VISTA."; AiHelper.speak(app, "Photo captured.") }
                }
            }
            "search" -> startActivity(Intent(this, SearchMemoriesActivity::class.java).putExtra("query", intent.arg))
            else -> { status.text = "That's a question for the AI — ask it below. 👇" }
        }
    }

    /** True only when the picture was written into its new MediaStore entry. */
    private fun saveCommandPhoto(bmp: Bitmap): Boolean {
        return try {
            // The millisecond timestamp keeps file names distinct between captures.
            val fn = "vista_cmd_${System.currentTimeMillis()}.jpg"
            val cv = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, fn)
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/VISTA")
            }
            // A null Uri from insert means no entry was created, so the method reports false.
            val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv) ?: return false
            // If openOutputStream returns null, the expression is null, and null == true gives
            // false. Otherwise the result is compress's own success flag, and use closes the
            // stream.
            contentResolver.openOutputStream(uri)?.use { bmp.compress(Bitmap.CompressFormat.JPEG, 88, it) } == true
        } catch (_: Exception) { false }
    }

    /**
     * Cancelling first stops pending coroutines from writing to views of a destroyed activity.
     */
    override fun onDestroy() { scope.cancel(); super.onDestroy() }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is forwarded, so PhoneCaptureBridge can pick out its own request code.
        PhoneCaptureBridge.onActivityResult(requestCode, resultCode, data)
    }
}
