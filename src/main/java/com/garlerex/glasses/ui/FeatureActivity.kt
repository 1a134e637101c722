/*
 * Shows one catalog feature, chosen by an id from the launching intent, as a header followed by
 * one card per interactive block. Lens cards grab a frame off the main thread, add context and a
 * length hint drawn from stored thumbs votes, ask the AI, then show the answer with feedback
 * buttons or an error card with retry. Logbook cards insert and reload entries through app.store
 * on the IO dispatcher and redraw on the main thread. All background work runs in one scope that
 * onDestroy cancels, and onActivityResult hands results to PhoneCaptureBridge.
 */
package com.garlerex.glasses.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import com.garlerex.glasses.VistaApp
import com.garlerex.glasses.ai.smart.CloudGuard
import com.garlerex.glasses.ai.smart.ContextLens
import com.garlerex.glasses.ai.smart.FeedbackStore
import com.garlerex.glasses.ai.smart.FollowUps
import com.garlerex.glasses.ai.smart.VerbosityTuner
import com.garlerex.glasses.data.FeatureLog
import com.garlerex.glasses.features.Block
import com.garlerex.glasses.features.FeatureCatalog
import com.garlerex.glasses.features.VistaFeature
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Generic screen for one catalog feature. Renders the feature's blocks and
 * wires the lens flow: grab a frame -> ask the AI -> spoken answer plus
 * on-screen text.
 */
class FeatureActivity : Activity() {

    companion object {
        /**
         * Callers must put the feature id under this key; a missing or unknown id makes onCreate
         * finish at once.
         */
        const val EXTRA_FEATURE_ID = "feature_id"
    }

    private lateinit var app: VistaApp
    /**
     * Assigned in onCreate only after the id resolves; render and every handler read feature and
     * body, so they must not run before that point.
     */
    private lateinit var feature: VistaFeature
    private lateinit var body: LinearLayout
    /**
     * SupervisorJob keeps one failed child from cancelling the others, and Main.immediate lets
     * launches from the main thread start without an extra dispatch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * SimpleDateFormat is not thread-safe; it is only used inside refresh's main-thread block.
     */
    private val fmt = SimpleDateFormat("MMM d, h:mm a", Locale.US)

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = application as VistaApp
        UiKit.applyVistaTheme(this, app.settings)
        // A missing extra becomes "", so byId always receives a non-null id and the unknown case
        // is handled on the next line.
        val f = FeatureCatalog.byId(intent.getStringExtra(EXTRA_FEATURE_ID) ?: "")
        // Returns before body is set and before render, so no block is built for a bad id.
        if (f == null) { finish(); return }
        feature = f
        body = UiKit.page(this, feature.title) { finish() }
        render()
    }

    /**
     * The scope is cancelled before super so pending frame grabs, AI calls and log queries stop
     * instead of touching a destroyed activity's views.
     */
    override fun onDestroy() { scope.cancel(); super.onDestroy() }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result goes to the bridge; requestCode is not filtered here.
        PhoneCaptureBridge.onActivityResult(requestCode, resultCode, data)
    }

    private fun render() {
        body.addView(UiKit.label(this, "${feature.glyph} ${feature.tagline}", UiKit.muted, false, 14f))
        body.addView(UiKit.space(this, 4))
        val engine = UiKit.label(this, feature.engine, UiKit.cyanDark, true, 12f).apply {
            setPadding(UiKit.dp(this@FeatureActivity, 10), UiKit.dp(this@FeatureActivity, 4),
                UiKit.dp(this@FeatureActivity, 10), UiKit.dp(this@FeatureActivity, 4))
            background = UiKit.rounded(this@FeatureActivity, UiKit.paleCyan, 8)
        }
        body.addView(LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; addView(engine) })
        body.addView(UiKit.space(this, 6))
        body.addView(UiKit.label(this, feature.description, UiKit.ink, false, 14f))
        body.addView(UiKit.space(this, 10))

        // Blocks are laid out in list order, each followed by an 8-unit spacer.
        for (block in feature.interactive) {
            when (block) {
                is Block.Hero -> addHero(block)
                is Block.Lens -> addLens(block)
                is Block.Notes -> addNotes(block)
                is Block.Logbook -> addLogbook(block)
            }
            body.addView(UiKit.space(this, 8))
        }
    }

    // --- Hero and lens blocks -----------------------------------------------

    private fun addHero(b: Block.Hero) {
        val card = UiKit.card(this)
        card.addView(UiKit.label(this, b.text, UiKit.ink, false, 14f))
        card.addView(UiKit.space(this, 8))
        val statusText = UiKit.statusLine(this, "Ready.")
        // This button only updates the status line and speaks its own label; nothing else runs.
        val go = UiKit.button(this, b.actionLabel, primary = true) {
            // For actionLabel "Start Scan" the status reads "Done — start scan.".
            statusText.text = "Done — ${b.actionLabel.lowercase(Locale.ROOT)}."
            AiHelper.speak(app, b.actionLabel)
        }
        card.addView(go, UiKit.matchWidth(this))
        card.addView(UiKit.space(this, 6))
        card.addView(statusText)
        body.addView(card, UiKit.matchWidth(this))
    }

    private fun addLens(b: Block.Lens) {
        val card = UiKit.card(this)
        card.addView(UiKit.sectionTitle(this, "Ask about your view"))
        val input = UiKit.input(this, b.hint)
        card.addView(input, UiKit.matchWidth(this))
        card.addView(UiKit.space(this, 8))

        val answerHost = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        card.addView(answerHost)

        // askBtn is created later, at the button assignment below; ask reads it, and ask is only
        // reached from click handlers attached after that assignment.
        lateinit var askBtn: TextView
        // A local function so the error card's retry can call it again with the same question.
        fun ask(question: String) {
            // Disabling the button keeps a second ask from starting while one is running; every
            // exit path below enables it again.
            askBtn.isEnabled = false
            answerHost.removeAllViews()
            answerHost.addView(UiKit.skeleton(this)); answerHost.addView(UiKit.space(this, 4))
            answerHost.addView(UiKit.skeleton(this, 70))
            scope.launch {
                // Only the frame grab moves to IO; the rest of the coroutine resumes on the main
                // dispatcher.
                val frame = withContext(Dispatchers.IO) { AiHelper.grabFrame(app, this@FeatureActivity) }
                // With no frame, the AI is never called; the error card retries the whole ask.
                if (frame == null) {
                    answerHost.removeAllViews()
                    answerHost.addView(UiKit.errorCard(this@FeatureActivity, AiHelper.noFrameMessage(app)) {
                        ask(question)
                    })
                    askBtn.isEnabled = true
                    return@launch
                }
                // Adapt verbosity to this user's 👍/👎 for this lens and
                // prefix the current context to the question.
                val feedback = FeedbackStore(app.filesDir)
                // counts is null when this lens has no stored votes, and is passed on as null.
                val counts = feedback.load()[b.lensId]
                // movingFast is always false on this screen.
                val sentences = VerbosityTuner.targetSentences(counts, movingFast = false)
                val ctx = ContextLens.now(homeLatLng = app.settings.homeLatLng())
                // The final prompt is the context prefix, then the user's question, then the
                // sentence-count suffix, in that order.
                val contextualQuestion =
                    ContextLens.prefix(ctx, app.settings.responseLanguage()) +
                        question + VerbosityTuner.promptSuffix(sentences)
                // via is both shown to the user ("via …") and checked against "error" to mark a
                // failed call.
                val (text, via) = AiHelper.askLens(app, frame, b.lensId, contextualQuestion)
                // Remember the last good answer so a failure can still be useful.
                if (via != "error" && text.isNotBlank()) CloudGuard.remember(b.lensId, text)
                withContext(Dispatchers.Main) {
                    answerHost.removeAllViews()
                    // Same test as the remember call above, so only answers that were cached are
                    // treated as successes.
                    if (via != "error" && text.isNotBlank()) {
                        answerHost.addView(UiKit.label(this@FeatureActivity, text, UiKit.ink, false, 14f))
                        answerHost.addView(UiKit.space(this@FeatureActivity, 4))
                        answerHost.addView(UiKit.statusLine(this@FeatureActivity, "via $via"))
                        // 👍/👎 feedback -> on-device personalisation.
                        answerHost.addView(UiKit.space(this@FeatureActivity, 6))
                        val row = LinearLayout(this@FeatureActivity).apply {
                            orientation = LinearLayout.HORIZONTAL
                        }
                        // Each tap records another vote for this lens, which feeds targetSentences
                        // on the next ask.
                        val up = UiKit.button(this@FeatureActivity, "\uD83D\uDC4D Helpful", primary = false) {
                            feedback.record(b.lensId, up = true)
                            UiKit.snack(this@FeatureActivity, body, "Got it — I'll answer more like this.")
                        }.apply { layoutParams = LinearLayout.LayoutParams(0, UiKit.dp(this@FeatureActivity, 44), 1f).apply { setMargins(0, 0, UiKit.dp(this@FeatureActivity, 4), 0) } }
                        val down = UiKit.button(this@FeatureActivity, "\uD83D\uDC4E Not really", primary = false) {
                            feedback.record(b.lensId, up = false)
                            UiKit.snack(this@FeatureActivity, body, "Noted — I'll keep it shorter next time.")
                        }.apply { layoutParams = LinearLayout.LayoutParams(0, UiKit.dp(this@FeatureActivity, 44), 1f).apply { setMargins(UiKit.dp(this@FeatureActivity, 4), 0, 0, 0) } }
                        row.addView(up); row.addView(down)
                        answerHost.addView(row, UiKit.matchWidth(this@FeatureActivity))
                    } else {
                        // For a blank error text with a cached "Two exits ahead.", the card reads
                        // "The AI didn't answer." followed by a blank line and "Last good answer:
                        // Two exits ahead.".
                        val cached = CloudGuard.recall(b.lensId)
                        val msg = CloudGuard.redact(text.ifBlank { "The AI didn't answer." }) +
                            if (cached != null) "\n\nLast good answer: $cached" else ""
                        answerHost.addView(UiKit.errorCard(this@FeatureActivity, msg) { ask(question) })
                    }
                    // Runs in both branches, so failures are spoken as well as shown.
                    AiHelper.speak(app, text)
                    askBtn.isEnabled = true
                }
            }
        }

        // The click listener is attached further down, after the follow-up chips that call
        // performClick on this button.
        askBtn = UiKit.button(this, "Look & answer", primary = true)
        // Contextual follow-ups: tailored chips for this lens; tap to ask.
        val (followStrip, followInner) = UiKit.chipStripBox(this)
        card.addView(UiKit.space(this, 4))
        card.addView(followStrip, UiKit.matchWidth(this))
        fun renderFollowUps() {
            followInner.removeAllViews()
            // A chip fills the input and clicks the button, so it takes the same path as a typed
            // question.
            for (fu in FollowUps.forLens(b.lensId)) {
                UiKit.addChipTo(this, followInner, fu) {
                    input.setText(fu); askBtn.performClick()
                }
            }
        }
        // Follow-ups are rendered once, when the card is built.
        renderFollowUps()
        askBtn.setOnClickListener {
            // A blank input falls back to the block's hint as the question.
            val q = input.text.toString().ifBlank { b.hint }
            ask(q)
        }
        card.addView(askBtn, UiKit.matchWidth(this))
        card.addView(UiKit.space(this, 8))
        body.addView(card, UiKit.matchWidth(this))
    }

    private fun addNotes(b: Block.Notes) {
        val card = UiKit.card(this)
        card.addView(UiKit.label(this, b.text, UiKit.muted, false, 13f))
        body.addView(card, UiKit.matchWidth(this))
    }

    // --- User-editable logbook ----------------------------------------------

    private fun addLogbook(b: Block.Logbook) {
        val card = UiKit.card(this)
        card.addView(UiKit.sectionTitle(this, b.title))
        val listHost = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        card.addView(listHost)
        // Starts the first load as soon as the list host exists.
        refresh(listHost)

        val entry = UiKit.input(this, "New entry…")
        card.addView(UiKit.space(this, 6))
        card.addView(entry, UiKit.matchWidth(this))
        card.addView(UiKit.space(this, 6))
        card.addView(UiKit.button(this, "Log it", primary = false) {
            val t = entry.text.toString()
            // Blank entries are ignored silently.
            if (t.isBlank()) return@button
            scope.launch(Dispatchers.IO) {
                val saved = try {
                    // detail is always empty here, so refresh skips the detail line for entries
                    // logged on this screen.
                    app.store.insertLog(FeatureLog(
                        featureId = feature.id, title = t, detail = "",
                        createdAt = System.currentTimeMillis()))
                    true
                } catch (e: Exception) {
                    false
                }
                // Reloading after the insert makes the new entry appear in the list. A failed
                // insert keeps the typed entry in the field and says so.
                withContext(Dispatchers.Main) {
                    if (saved) entry.setText("") else UiKit.snack(this@FeatureActivity, card, "Couldn't save the entry.")
                    // The list is reloaded after a failed insert as well as after a successful
                    // one.
                    refresh(listHost)
                }
            }
        }, UiKit.matchWidth(this))

        body.addView(card, UiKit.matchWidth(this))
    }

    /**
     * A failing query is shown as the empty state, the same as having no entries.
     */
    private fun refresh(listHost: LinearLayout) {
        listHost.removeAllViews()
        listHost.addView(UiKit.skeleton(this))
        listHost.addView(UiKit.space(this, 4))
        listHost.addView(UiKit.skeleton(this, 60))
        scope.launch(Dispatchers.IO) {
            val logs = try {
                app.store.logsForFeature(feature.id)
            } catch (e: Exception) {
                emptyList()
            }
            withContext(Dispatchers.Main) {
                listHost.removeAllViews()
                if (logs.isEmpty()) {
                    listHost.addView(UiKit.emptyState(this@FeatureActivity,
                        "📝", "Nothing logged yet",
                        "Your entries for ${feature.title} will appear here."))
                } else logs.take(20).forEach { l ->
                    listHost.addView(UiKit.label(this@FeatureActivity, "• ${l.title}", UiKit.ink, true, 13f))
                    if (l.detail.isNotBlank())
                        listHost.addView(UiKit.label(this@FeatureActivity, "  ${l.detail}", UiKit.muted, false, 12f))
                    // createdAt is epoch milliseconds, which format accepts as a Number, giving
                    // for example "Mar 5, 3:07 PM".
                    listHost.addView(UiKit.statusLine(this@FeatureActivity, "  ${fmt.format(l.createdAt)}"))
                    listHost.addView(UiKit.space(this@FeatureActivity, 4))
                }
            }
        }
    }
}
