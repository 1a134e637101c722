/*
 * Builds a spoken description of a scene from several captured views. Each capture grabs one frame
 * and reads a scaled-down copy with ML Kit object detection, image labeling and OCR on the IO
 * dispatcher. It keeps the result as a SweepView plus a full-size copy of the frame, then shows a
 * card for it. Narration turns the stored views into a transcript and falls back through three
 * engines until one yields text, then speaks and displays it. One busy flag, set on the main
 * thread and cleared in each coroutine's finally block, keeps captures, narration and Start over
 * from overlapping.
 */
package com.garlerex.glasses.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import com.garlerex.glasses.VistaApp
import com.garlerex.glasses.ai.Lenses
import com.garlerex.glasses.ai.MlKitDetector
import com.garlerex.glasses.ai.MlKitLabels
import com.garlerex.glasses.ai.MlKitOcr
import com.garlerex.glasses.ai.NanoText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Panoramic vision describer.
 *
 *   1. You capture several views as you scan left→right; each view runs ML Kit
 *      object detection + image labeling + OCR on-device.
 *   2. The sweep is narrated with Gemini Nano when available, else by the vision
 *      AI router on the middle frame, else by a template built from the labels,
 *      and spoken aloud.
 */
class PanoramaActivity : Activity() {

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the scope for later taps; the scope
     * is cancelled in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private lateinit var app: VistaApp
    private lateinit var body: LinearLayout
    private lateinit var viewHost: LinearLayout
    private lateinit var narrCard: LinearLayout
    private lateinit var status: TextView

    /**
     * labels come from image labeling, objects from object detection with duplicates removed, and
     * text is the OCR result or null.
     */
    private data class SweepView(
        val index: Int,
        val labels: List<String>,
        val objects: List<String>,
        val text: String?,
    )

    private val views = mutableListOf<SweepView>()
    private var busy = false
    /**
     * Full-size immutable frame copies in capture order, appended from the IO thread; they are
     * recycled in onDestroy and clear().
     */
    private val frameBitmaps = mutableListOf<Bitmap>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = application as VistaApp
        body = UiKit.page(this, "Panorama describer") { finish() }

        body.addView(
            UiKit.label(
                this,
                "Sweep your gaze across the scene. VISTA captures each view, reads it with on-device vision, then narrates the whole panorama aloud.",
                UiKit.muted, false, 14f,
            ),
        )
        body.addView(UiKit.space(this, 8))

        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // Width 0 with weight 1 makes the two buttons share the row equally; their 4 dp inner
        // margins leave an 8 dp gap.
        row.addView(
            UiKit.button(this, "Capture view", true) { captureView() },
            LinearLayout.LayoutParams(0, UiKit.dp(this, 46), 1f).apply {
                setMargins(0, 0, UiKit.dp(this@PanoramaActivity, 4), 0)
            },
        )
        row.addView(
            UiKit.ghostButton(this, "Start over") { clear() },
            LinearLayout.LayoutParams(0, UiKit.dp(this, 46), 1f).apply {
                setMargins(UiKit.dp(this@PanoramaActivity, 4), 0, 0, 0)
            },
        )
        body.addView(row, UiKit.matchWidth(this))

        body.addView(UiKit.space(this, 8))
        viewHost = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        body.addView(viewHost, UiKit.matchWidth(this))

        body.addView(UiKit.space(this, 8))
        body.addView(UiKit.button(this, "Narrate the sweep", true) { narrate() }, UiKit.matchWidth(this))

        body.addView(UiKit.space(this, 8))
        narrCard = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        body.addView(narrCard, UiKit.matchWidth(this))

        status = UiKit.statusLine(this, "Turn slowly and capture 3–5 views, left to right.")
        body.addView(status)
    }

    override fun onDestroy() {
        // Each recycle is wrapped on its own, so one failure neither skips the remaining bitmaps
        // nor stops onDestroy.
        frameBitmaps.forEach { runCatching { it.recycle() } }
        scope.cancel(); super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results are passed on to PhoneCaptureBridge unfiltered, whatever the request code.
        PhoneCaptureBridge.onActivityResult(requestCode, resultCode, data)
    }

    // ------------------------------------------------------------ capture

    private fun captureView() {
        // Captures stop at 8 views; a ninth tap, or a tap while work runs, is silently ignored.
        if (busy || views.size >= 8) return
        // Set on the main thread before launching, so a second tap arriving immediately already
        // sees it.
        busy = true
        status.text = "Reading view…"
        scope.launch(Dispatchers.IO) {
            try {
                val bmp = AiHelper.grabFrame(app, this@PanoramaActivity)
                if (bmp == null) {
                    withContext(Dispatchers.Main) { status.text = AiHelper.noFrameMessage(app) }
                    // Returning from launch still runs the finally block, which clears busy.
                    return@launch
                }
                // scaleDown may hand back the same bitmap, which is why the recycle below compares
                // identity before freeing small.
                val small = AiHelper.scaleDown(bmp)
                val detector = MlKitDetector()
                val labeler = MlKitLabels()
                val ocr = MlKitOcr()
                val objs = detector.detectBitmap(small)
                labeler.reset()
                val labels = labeler.labelBitmap(small)
                val text = ocr.readText(small)
                // Each close is guarded separately so a failing close does not skip the others.
                runCatching { detector.close() }
                runCatching { labeler.close() }
                runCatching { ocr.close() }
                if (small !== bmp) runCatching { small.recycle() }

                // Numbering starts at 1: with two views stored this view gets index 3. views only
                // grows on the main thread later, and busy blocks another capture in between.
                val idx = views.size + 1
                val v = SweepView(
                    index = idx,
                    labels = labels.map { it.label },
                    objects = objs.map { it.label }.distinct(),
                    text = text,
                )
                // The stored copy is immutable; a bitmap with no config is copied as ARGB_8888.
                frameBitmaps.add(bmp.copy(bmp.config ?: Bitmap.Config.ARGB_8888, false))

                withContext(Dispatchers.Main) {
                    views.add(v)
                    viewHost.addView(viewCard(v))
                    // Any earlier narration is cleared because it no longer covers every captured
                    // view.
                    narrCard.removeAllViews()
                    status.text = "View ${v.index} captured — keep turning, then narrate."
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { status.text = "Capture failed: ${e.message}" }
            } finally { busy = false }
        }
    }

    private fun viewCard(v: SweepView): LinearLayout {
        val card = UiKit.card(this)
        card.addView(UiKit.label(this, "View ${v.index}", UiKit.navy, true, 14f))
        // Objects come before labels and duplicates are case-sensitive: objects [cup] and labels
        // [Cup, Table] give "cup, Cup, Table", at most 6 entries.
        val subj = (v.objects + v.labels).distinct().take(6).joinToString(", ")
            .ifBlank { "no clear subjects" }
        // OCR text is appended in quotes only when reading returned non-null.
        val rd = v.text?.let { " • reads: \"$it\"" } ?: ""
        card.addView(UiKit.label(this, "$subj$rd", UiKit.muted, false, 13f))
        card.layoutParams = UiKit.matchWidth(this).apply { setMargins(0, UiKit.dp(this@PanoramaActivity, 4), 0, UiKit.dp(this@PanoramaActivity, 4)) }
        return card
    }

    // ------------------------------------------------------------ narrate

    private fun narrate() {
        // Nothing happens with no views or while a capture or narration runs.
        if (views.isEmpty() || busy) return
        busy = true
        status.text = "Narrating…"
        // The transcript and template read this copy rather than the live list.
        val snapshot = views.toList()
        scope.launch(Dispatchers.IO) {
            try {
                // Build a precise transcript of what each view actually contains.
                val transcript = buildString {
                    snapshot.forEach { v ->
                        append("View ${v.index}: scene=${v.labels.take(4).joinToString(", ")}; ")
                        append("subjects=${v.objects.take(4).joinToString(", ")};")
                        v.text?.let { append(" text reads: \"$it\"") }
                        append('\n')
                    }
                }
                var narration: String? = null
                var model = ""
                val nano = NanoText(app)
                // Nano is tried only when available; a null result leaves narration null so the
                // next engine runs.
                if (nano.isAvailable()) {
                    val prompt = "You are a calm nature-documentary narrator. These are ML Kit vision labels from ${snapshot.size} views swept left to right. " +
                        "Narrate the full panorama in 3-4 vivid sentences, as one continuous scene. Do not invent things not in the labels.\n$transcript"
                    narration = nano.generate(prompt)
                    if (narration != null) model = "Gemini Nano (on-device)"
                }
                if (narration == null) {
                    // Next try the vision AI on the middle frame of the sweep.
                    val mid = frameBitmaps.getOrNull(frameBitmaps.size / 2)
                    if (mid != null) {
                        try {
                            // Any exception from the vision AI is swallowed; a null r.text also
                            // lets the template run.
                            val r = app.visionAi.ask(mid, Lenses.prompt(Lenses.PANORAMA), "Narrate this panoramic sweep in 3-4 sentences: $transcript")
                            narration = r.text
                            model = r.model
                        } catch (e: Exception) {
                            // Falls through to the label template below.
                        }
                    }
                }
                if (narration == null) {
                    // Grounded fallback: template from real per-view labels.
                    val sb = StringBuilder()
                    snapshot.forEach { v ->
                        val top = (v.objects + v.labels).distinct().take(3)
                        sb.append("view ${v.index} shows ")
                            .append(top.ifEmpty { listOf("open scenery") }.joinToString(", "))
                            .append("; ")
                    }
                    // For two views this yields "Looking around: view 1 shows cup, table; view 2
                    // shows open scenery." trim drops the trailing space, then removeSuffix drops
                    // the last semicolon.
                    narration = "Looking around: " + sb.toString().trim().removeSuffix(";") + "."
                    model = "On-device labels (Nano/cloud unavailable)"
                }
                // The template branch always assigns narration, so it is non-null here.
                val finalText = narration!!
                val finalEngine = model

                // Speech is started from the IO coroutine before the card is shown.
                AiHelper.speak(app, finalText)

                withContext(Dispatchers.Main) {
                    narrCard.removeAllViews()
                    narrCard.addView(
                        UiKit.card(this@PanoramaActivity).apply {
                            addView(UiKit.sectionTitle(this@PanoramaActivity, "The sweep"))
                            addView(UiKit.label(this@PanoramaActivity, finalText, UiKit.ink, false, 15f))
                            addView(UiKit.space(this@PanoramaActivity, 4))
                            addView(UiKit.statusLine(this@PanoramaActivity, "via $finalEngine • spoken aloud"))
                        },
                        UiKit.matchWidth(this@PanoramaActivity),
                    )
                    status.text = "Narrated via $finalEngine."
                }
            } catch (e: Exception) {
                // Any failure, including in speech or building the card, ends here; busy is still
                // cleared.
                withContext(Dispatchers.Main) { status.text = "Narration failed: ${e.message}" }
            } finally { busy = false }
        }
    }

    private fun clear() {
        // Like a capture or a narration, Start over waits while one of them runs.
        if (busy) return
        // Bitmaps are recycled before the list is emptied, so no recycled frame stays reachable
        // for the next narration.
        views.clear(); frameBitmaps.forEach { runCatching { it.recycle() } }; frameBitmaps.clear()
        viewHost.removeAllViews(); narrCard.removeAllViews()
        // Restores the same status text set in onCreate.
        status.text = "Turn slowly and capture 3–5 views, left to right."
    }
}
