/*
 * Builds a screen that checks for and downloads an on-device hand model, captures a camera frame,
 * runs hand detection on it and shows one result card per hand found. Camera, model, storage and
 * network work runs on the IO dispatcher inside the activity's coroutine scope, then switches to
 * Main to change views. The scope is cancelled in onDestroy. Gesture-to-action shortcuts live in
 * settings as one JSON object string: shortcutMap reads it, cycleShortcut writes the next action
 * back, and renderShortcuts redraws the rows. A detected gesture with a mapped action gets a
 * button that calls runShortcut, and each card can ask an AI service to explain the gesture using
 * a fresh frame.
 */
package com.garlerex.glasses.ui

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.garlerex.glasses.VistaApp
import com.garlerex.glasses.ai.HandGesture
import com.garlerex.glasses.ai.HandModelStatus
import com.garlerex.glasses.ai.MpHands
import com.garlerex.glasses.data.FeatureLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Hand Gesture Reader — offline MediaPipe hand model surfaced as its own screen
 * with a live result card and configurable gesture shortcuts.
 */
class GestureActivity : Activity() {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others. Main.immediate
     * runs UI work without a re-dispatch when the caller is already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private lateinit var app: VistaApp
    private lateinit var body: LinearLayout
    private lateinit var status: TextView
    private lateinit var resultHost: LinearLayout
    private lateinit var shortcutHost: LinearLayout
    /**
     * Guards readHand against overlapping captures. It is set before the IO launch and cleared on
     * Main on both the no-frame path and the result path.
     */
    private var busy = false
    private val errRed = Color.rgb(176, 42, 42)

    /**
     * Fixes the order of the shortcut rows. A shortcut only matches in renderResult when
     * HandGesture.gesture equals one of these strings exactly, because these are the keys
     * cycleShortcut stores.
     */
    private val shortcutGestures = listOf("Thumbs up", "Open palm", "Victory", "Pointing", "Fist")
    /**
     * Each pair is a stored id and a button label. The list order is the cycle order used by
     * cycleShortcut, with "none" first so cycling wraps back to no action.
     */
    private val shortcutActions = listOf(
        "none" to "No action",
        "capture" to "📷 Capture photo",
        "voicememo" to "🎙 Open voice memo",
        "bookmark" to "🔖 Save bookmark"
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = application as VistaApp
        UiKit.applyVistaTheme(this, app.settings)
        // The trailing lambda finishes the activity whenever UiKit.page invokes it.
        body = UiKit.page(this, "Hand Gesture Reader") { finish() }

        body.addView(UiKit.label(this,
            "Show your hand to the glasses (or phone camera). VISTA finds your hand on-device and names the gesture — no key, no cloud.",
            UiKit.muted, bold = false, size = 14f))
        body.addView(UiKit.space(this, 8))

        // --- on-device model (one-time download) -----------
        val modelCard = UiKit.card(this)
        modelCard.addView(UiKit.sectionTitle(this, "Hand model"))
        status = UiKit.statusLine(this, "Checking…")
        modelCard.addView(status)
        modelCard.addView(UiKit.space(this, 6))
        // The button is passed into refreshModelStatus and startDownload so they can enable,
        // disable and relabel it.
        val dlBtn = UiKit.button(this, "Download hand model (~35 MB, once)", primary = false)
        dlBtn.setOnClickListener { startDownload(dlBtn) }
        modelCard.addView(dlBtn, UiKit.matchWidth(this))
        body.addView(modelCard, UiKit.matchWidth(this))

        body.addView(UiKit.space(this, 10))
        body.addView(UiKit.button(this, "Read my hand", primary = true) { readHand() }, UiKit.matchWidth(this))

        body.addView(UiKit.space(this, 10))
        // readHand and renderResult clear this container. runShortcut and explainGesture only
        // append to it, so their messages stack under the current result.
        resultHost = LinearLayout(this); resultHost.orientation = LinearLayout.VERTICAL
        body.addView(resultHost, UiKit.matchWidth(this))

        // --- gesture shortcuts -----------
        body.addView(UiKit.space(this, 6))
        val sc = UiKit.card(this)
        sc.addView(UiKit.sectionTitle(this, "Gesture shortcuts"))
        sc.addView(UiKit.statusLine(this,
            "Show the mapped gesture after reading your hand and VISTA runs the action."))
        sc.addView(UiKit.space(this, 4))
        shortcutHost = LinearLayout(this); shortcutHost.orientation = LinearLayout.VERTICAL
        sc.addView(shortcutHost)
        body.addView(sc, UiKit.matchWidth(this))

        // Both calls must come after the views above are assigned: renderShortcuts fills
        // shortcutHost and refreshModelStatus writes to status.
        renderShortcuts()
        refreshModelStatus(dlBtn)
    }

    /** Gesture name -> action id, as stored in settings JSON. */
    private fun shortcutMap(): MutableMap<String, String> {
        val out = HashMap<String, String>()
        // If the stored string is empty or not valid JSON, the map stays empty and every gesture
        // reads as "none".
        try {
            val o = JSONObject(app.settings.gestureShortcuts())
            for (k in o.keys()) out[k] = o.optString(k, "none")
        } catch (e: Exception) {}
        return out
    }

    private fun renderShortcuts() {
        shortcutHost.removeAllViews()
        val map = shortcutMap()
        for (g in shortcutGestures) {
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(0, UiKit.dp(this@GestureActivity, 6), 0, UiKit.dp(this@GestureActivity, 6))
            }
            row.addView(UiKit.label(this, g, UiKit.ink, bold = true, size = 14f).apply {
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            })
            // An unknown stored id still gets the primary style, because only the literal "none"
            // counts as unset, but its label falls back to "No action".
            val cur = map[g] ?: "none"
            val curName = shortcutActions.firstOrNull { it.first == cur }?.second ?: "No action"
            val btn = UiKit.button(this, curName, primary = cur != "none") { cycleShortcut(g) }
            btn.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, UiKit.dp(this, 44))
            row.addView(btn)
            shortcutHost.addView(row)
        }
        shortcutHost.addView(UiKit.space(this, 2))
        shortcutHost.addView(UiKit.statusLine(this,
            "Tap an action to cycle: none → capture → voice memo → bookmark."))
    }

    private fun cycleShortcut(gesture: String) {
        val map = shortcutMap()
        val ids = shortcutActions.map { it.first }
        // Steps to the next id and wraps around. For example, "capture" is at index 1, so
        // (1+1)%4=2 gives "voicememo". "bookmark" is at index 3, so (3+1)%4=0 gives "none". An
        // unknown id gives indexOf -1, so the result is index 0, "none".
        val next = ids[(ids.indexOf(map[gesture] ?: "none") + 1) % ids.size]
        map[gesture] = next
        // The whole map is written back, including any keys outside shortcutGestures. A failed
        // write is ignored, and the re-render reads settings again, so the rows show what was
        // actually stored.
        try {
            val o = JSONObject()
            for ((k, v) in map) o.put(k, v)
            app.settings.setGestureShortcuts(o.toString())
        } catch (e: Exception) {}
        renderShortcuts()
    }

    private fun runShortcut(gesture: String) {
        // Settings are read again at tap time, so the action that runs is the one mapped now, not
        // when the card was drawn.
        when (shortcutMap()[gesture] ?: "none") {
            "voicememo" -> startActivity(Intent(this, VoiceMemoActivity::class.java))
            "capture" -> scope.launch(Dispatchers.IO) {
                // The frame is grabbed on IO. The photo is saved on Main inside saveShortcutPhoto,
                // which uses contentResolver and views.
                val bmp = AiHelper.grabFrame(app, this@GestureActivity)
                withContext(Dispatchers.Main) {
                    if (bmp != null) saveShortcutPhoto(bmp)
                    else resultHost.addView(UiKit.statusLine(this@GestureActivity, "Shortcut: no frame captured."))
                }
            }
            "bookmark" -> scope.launch(Dispatchers.IO) {
                // The try expression turns the insert outcome into a Boolean, so the Main block
                // can report the result without handling exceptions.
                val saved = try {
                    // The gesture name goes into the bookmark title. A failed insert says so.
                    app.store.insertLog(FeatureLog(0L, "bookmarks", "Gesture bookmark ($gesture)",
                        "Saved hands-free via gesture shortcut.", System.currentTimeMillis()))
                    true
                } catch (e: Exception) { false }
                withContext(Dispatchers.Main) {
                    // return@withContext skips both the success line and the spoken confirmation.
                    if (!saved) { resultHost.addView(UiKit.statusLine(this@GestureActivity, "Couldn't save the bookmark.")); return@withContext }
                    resultHost.addView(UiKit.statusLine(this@GestureActivity, "🔖 Bookmark saved."))
                    AiHelper.speak(app, "Bookmark saved.")
                }
            }
            else -> {}
        }
    }

    private fun saveShortcutPhoto(bmp: Bitmap) {
        try {
            // The millisecond timestamp keeps file names distinct between captures.
            val name = "vista_gesture_${System.currentTimeMillis()}.jpg"
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/VISTA")
            }
            // written is null when the insert or openOutputStream returns null. Otherwise it is
            // the Boolean result of compress at JPEG quality 88.
            val written = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)?.let {
                contentResolver.openOutputStream(it)?.use { out ->
                    bmp.compress(Bitmap.CompressFormat.JPEG, 88, out)
                }
            }
            // No entry, no stream or a failed compress writes no picture, so no success is told.
            if (written != true) { resultHost.addView(UiKit.statusLine(this, "Couldn't save photo.")); return }
            resultHost.addView(UiKit.statusLine(this, "📷 Photo saved to Pictures/VISTA."))
            AiHelper.speak(app, "Photo captured.")
        } catch (e: Exception) {
            resultHost.addView(UiKit.statusLine(this, "Couldn't save photo: ${e.message}"))
        }
    }

    /**
     * The scope is cancelled before super, so pending IO work does not resume onto the views of a
     * destroyed activity.
     */
    override fun onDestroy() { scope.cancel(); super.onDestroy() }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every activity result is passed to PhoneCaptureBridge after the platform handler runs.
        PhoneCaptureBridge.onActivityResult(requestCode, resultCode, data)
    }

    private fun refreshModelStatus(dlBtn: TextView) {
        // The when covers each of the three statuses. Only READY relabels the button, and only
        // MISSING enables it.
        when (MpHands.modelStatus(this)) {
            HandModelStatus.READY -> {
                status.text = "✓ Hand model ready — fully on-device."
                status.setTextColor(UiKit.green); dlBtn.isEnabled = false
                dlBtn.text = "Model downloaded"
            }
            HandModelStatus.DOWNLOADING -> {
                status.text = "Downloading hand model…"
                status.setTextColor(UiKit.muted); dlBtn.isEnabled = false
            }
            HandModelStatus.MISSING -> {
                status.text = "Hand model not downloaded yet — tap below on Wi-Fi."
                status.setTextColor(UiKit.muted); dlBtn.isEnabled = true
            }
        }
    }

    /**
     * The button is disabled up front so a second tap cannot start a parallel download. It is
     * re-enabled only on failure.
     */
    private fun startDownload(dlBtn: TextView) {
        dlBtn.isEnabled = false; status.setTextColor(UiKit.muted)
        scope.launch(Dispatchers.IO) {
            // Progress math: done=17,500,000 and total=35,000,000 give 50%. A total of zero or
            // less is coerced to 1 to avoid division by zero. Each callback launches its own Main
            // update.
            val ok = MpHands.downloadModel(this@GestureActivity) { done, total ->
                val pct = ((done * 100L) / total.coerceAtLeast(1L)).toInt()
                scope.launch(Dispatchers.Main) { status.text = "Downloading hand model… $pct%" }
            }
            withContext(Dispatchers.Main) {
                // On success the status is read again from MpHands rather than assumed, which also
                // relabels and disables the button.
                if (ok) refreshModelStatus(dlBtn)
                else { status.text = "Download failed — check connection and retry."
                    status.setTextColor(errRed); dlBtn.isEnabled = true; dlBtn.text = "Retry download" }
            }
        }
    }

    private fun readHand() {
        if (busy) return
        // The model check runs before busy is set, so a refusal never leaves the screen locked.
        if (MpHands.modelStatus(this) != HandModelStatus.READY) {
            status.text = "Download the hand model first (above)."
            status.setTextColor(errRed); return
        }
        busy = true; resultHost.removeAllViews()
        resultHost.addView(UiKit.statusLine(this, "Capturing frame…"))
        scope.launch(Dispatchers.IO) {
            val bmp = AiHelper.grabFrame(app, this@GestureActivity)
            if (bmp == null) {
                withContext(Dispatchers.Main) {
                    resultHost.removeAllViews()
                    resultHost.addView(UiKit.statusLine(this@GestureActivity, AiHelper.noFrameMessage(app)))
                    busy = false
                }
                return@launch
            }
            // An analysis error becomes an empty list, which renders the "No hand found" card. The
            // finally block recycles the bitmap in every case, so bmp must not be used after this
            // point.
            val hands = try { MpHands.analyze(this@GestureActivity, bmp) }
            catch (e: Exception) { emptyList<HandGesture>() }
            finally { try { bmp.recycle() } catch (e: Exception) {} }
            // busy is cleared only after rendering, so a new read cannot clear views mid-render.
            withContext(Dispatchers.Main) { renderResult(hands); busy = false }
        }
    }

    private fun renderResult(hands: List<HandGesture>) {
        resultHost.removeAllViews()
        if (hands.isEmpty()) {
            val c = UiKit.card(this)
            c.addView(UiKit.label(this, "No hand found", UiKit.navy, bold = true, size = 15f))
            c.addView(UiKit.space(this, 4))
            c.addView(UiKit.statusLine(this, "Hold your open hand steady in view, well lit, and try again."))
            resultHost.addView(c)
            return
        }
        // Each detected hand gets its own card, in the order MpHands returned them.
        hands.forEach { h ->
            val c = UiKit.card(this)
            c.addView(UiKit.label(this, "${h.gesture}  ·  ${h.handedness} hand", UiKit.navy,
                bold = true, size = 17f))
            c.addView(UiKit.space(this, 4))
            c.addView(UiKit.statusLine(this,
                "Fingers up: ${h.fingersUp} · confidence ${(h.confidence * 100).toInt()}% · on-device MediaPipe Tasks"))
            c.addView(UiKit.space(this, 6))
            val action = shortcutMap()[h.gesture] ?: "none"
            if (action != "none") {
                // If the stored id has no label, the raw id is shown on the button.
                val actionName = shortcutActions.firstOrNull { it.first == action }?.second ?: action
                c.addView(UiKit.button(this, "▶ Run shortcut: $actionName", primary = true) { runShortcut(h.gesture) },
                    UiKit.matchWidth(this))
                c.addView(UiKit.space(this, 6))
            }
            c.addView(UiKit.button(this, "What does this mean?", primary = false) { explainGesture(h) },
                UiKit.matchWidth(this))
            resultHost.addView(c)
            resultHost.addView(UiKit.space(this, 8))
        }
        // All hands are spoken in one utterance, for example "Left hand: Fist. Right hand:
        // Victory".
        AiHelper.speak(app, hands.joinToString(". ") { "${it.handedness} hand: ${it.gesture}" })
    }

    /**
     * A new frame is grabbed, because the analyzed bitmap was already recycled in readHand.
     */
    private fun explainGesture(h: HandGesture) {
        resultHost.addView(UiKit.statusLine(this, "Asking AI…"))
        scope.launch(Dispatchers.IO) {
            val bmp = AiHelper.grabFrame(app, this@GestureActivity)
            // Both branches yield a pair of reply text and model label. "error" is the label for
            // the no-frame case.
            val (text, model) = if (bmp == null) {
                "No frame captured — connect your glasses first." to "error"
            } else {
                try {
                    AiHelper.askLens(app, bmp, "gesture",
                        "The on-device hand tracker sees: ${h.handedness} hand, ${h.gesture}.")
                } finally {
                    try { bmp.recycle() } catch (e: Exception) {}
                }
            }
            withContext(Dispatchers.Main) {
                val c = UiKit.card(this@GestureActivity)
                c.addView(UiKit.label(this@GestureActivity, "AI take ($model)", UiKit.navy, bold = true, size = 14f))
                c.addView(UiKit.space(this@GestureActivity, 4))
                c.addView(UiKit.statusLine(this@GestureActivity, text))
                // Each explanation card is appended, so repeated taps stack cards below the
                // results.
                resultHost.addView(c); AiHelper.speak(app, text)
            }
        }
    }
}
