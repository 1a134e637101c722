/*
 * Shows a search screen over an on-device semantic memory index, with tools for near-duplicate
 * photos, topic collections and "more like this" recall. A model card at the top is rebuilt from
 * scratch by refreshModelCard: it shows either the download flow or the ready state. Download and
 * indexing swap that card for progress views and call refreshModelCard again when they finish. All
 * background work (download, indexing, search, duplicate scan, clustering, similarity ranking) is
 * launched on Dispatchers.IO from one main-thread scope into the single job slot. Each starter
 * cancels the previous job, and results switch back to Main to render into resultHost, which every
 * renderer clears first.
 */
package com.garlerex.glasses.ui

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.garlerex.glasses.VistaApp
import com.garlerex.glasses.ai.semantic.EmbeddingModelManager
import com.garlerex.glasses.ai.semantic.MemoryIndex
import com.garlerex.glasses.ai.semantic.SemanticText
import com.garlerex.glasses.ai.smart.QueryExpander
import com.garlerex.glasses.ai.smart.SmartMemory
import com.garlerex.glasses.data.FrameIndex
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Smart Find + Memory Recall.
 *
 * A search bar targets the indexed memories (moments, photos, notes, logs):
 * the on-device semantic index ranks everything by meaning, photo hits show
 * as thumbnails, and each result opens the Journal.
 *
 * The embedding model is downloaded once and then runs fully offline.
 */
class SearchMemoriesActivity : Activity() {

    /**
     * Set in onCreate from the Application; supplies settings and is the context passed to the
     * model, index and memory helpers.
     */
    internal lateinit var app: VistaApp
    /**
     * Main.immediate lets UI work launched from the main thread run without a re-dispatch;
     * SupervisorJob keeps one failed child from cancelling the scope, so later launches still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Single slot for the current background task; every starter cancels what is here before
     * storing its own job, so only the latest result renders into the shared card and result
     * views.
     */
    private var job: Job? = null
    /**
     * Set once per Activity instance, the first time refreshModelCard sees an empty index, so the
     * automatic backfill is not repeated on later rebuilds.
     */
    private var autoBackfilled = false

    private lateinit var modelCard: LinearLayout
    private lateinit var queryInput: EditText
    private lateinit var resultHost: LinearLayout

    /**
     * Gives an abbreviated month, the day and 12-hour time with AM/PM; it is used only from
     * renderers that run on the main thread.
     */
    private val dateFmt = SimpleDateFormat("MMM d, h:mm a", Locale.US)

    /**
     * Builds the page top to bottom; modelCard, queryInput and resultHost must all be assigned
     * before refreshModelCard and the intent-driven doSearch run, because both touch them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = application as VistaApp
        UiKit.applyVistaTheme(this, app.settings)

        // The page's back action just finishes this Activity.
        val body = UiKit.page(this, "Search memories") { finish() }

        body.addView(engineChip())
        body.addView(UiKit.space(this, 8))
        body.addView(UiKit.label(this,
            "Describe any memory — VISTA finds it with on-device AI. Try \"sunset photos\", \"my keys on the table\", or \"funny moment\".",
            UiKit.muted, false, 14f))
        body.addView(UiKit.space(this, 8))

        modelCard = UiKit.card(this)
        body.addView(modelCard, UiKit.matchWidth(this))
        body.addView(UiKit.space(this, 8))

        queryInput = UiKit.input(this, "Search your memories…")
        // The keyboard's search key and the Search button both go through doSearch.
        queryInput.imeOptions = EditorInfo.IME_ACTION_SEARCH
        queryInput.isSingleLine = true
        // Returns true only for the search action, which consumes it; other editor actions fall
        // through to default handling.
        queryInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) { doSearch(); true } else false
        }
        body.addView(queryInput, UiKit.matchWidth(this))
        body.addView(UiKit.space(this, 6))
        body.addView(UiKit.button(this, "Search", primary = true) { doSearch() }, UiKit.matchWidth(this))
        body.addView(UiKit.space(this, 8))

        body.addView(UiKit.sectionTitle(this, "Results"))
        resultHost = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        body.addView(resultHost, UiKit.matchWidth(this))

        // Draws the card for the current model state; with a downloaded model and an empty index
        // this also starts the first automatic backfill.
        refreshModelCard()

        // A missing or blank extra is ignored; otherwise the text is pre-filled and searched at
        // once, and if the model is absent doSearch only shows a toast.
        intent.getStringExtra(EXTRA_QUERY)?.takeIf { it.isNotBlank() }?.let {
            queryInput.setText(it)
            doSearch()
        }
    }

    /**
     * Cancels the job, then the whole scope, which also stops the progress-update coroutines
     * launched directly on the scope.
     */
    override fun onDestroy() { job?.cancel(); scope.cancel(); super.onDestroy() }

    /**
     * Static pill-shaped label naming the on-device engine; it has 10 dp horizontal and 8 dp
     * vertical padding.
     */
    private fun engineChip(): TextView =
        UiKit.label(this,
            "On-device · EmbeddingGemma 2", UiKit.cyanDark, true, 12f).apply {
            val p = UiKit.dp(this@SearchMemoriesActivity, 8)
            setPadding(UiKit.dp(this@SearchMemoriesActivity, 10), p, UiKit.dp(this@SearchMemoriesActivity, 10), p)
            background = rounded(UiKit.paleCyan, 10, stroke = UiKit.cyanDark)
        }

    /**
     * r is in dp and converted to pixels; a stroke, when given, is drawn 1 dp wide in that colour.
     */
    private fun rounded(color: Int, r: Int, stroke: Int? = null) = GradientDrawable().apply {
        setColor(color); cornerRadius = UiKit.dp(this@SearchMemoriesActivity, r).toFloat()
        if (stroke != null) setStroke(UiKit.dp(this@SearchMemoriesActivity, 1), stroke)
    }

    // ── Model card: download flow / ready state ─────────────────────────────

    internal fun refreshModelCard() {
        // Cleared first because this runs many times: on create, on the cellular toggle, after
        // cancel, and after download or backfill.
        modelCard.removeAllViews()
        if (!EmbeddingModelManager.isDownloaded(app)) {
            // Bytes become whole MB by integer division, e.g. 52,428,800 bytes shows as 50 MB; a
            // partial file under 1 MB still shows, as "0 MB".
            val partial = EmbeddingModelManager.downloadedBytes(app)
            modelCard.addView(UiKit.label(this, "On-device AI model", UiKit.navy, true, 15f))
            modelCard.addView(UiKit.space(this, 4))
            modelCard.addView(UiKit.statusLine(this,
                "Semantic search needs the EmbeddingGemma 2 model (157 MB, one-time download). After that, search works fully offline."))
            if (partial > 0) {
                modelCard.addView(UiKit.space(this, 4))
                modelCard.addView(UiKit.statusLine(this,
                    "Partial download found: ${partial / 1024 / 1024} MB — resumes where it left off."))
            }
            // Connectivity preflight: warn before the download starts when not
            // on Wi-Fi and cellular downloads are not allowed.
            val wifi = EmbeddingModelManager.isWifi(app)
            // The warning appears only when both checks fail; the setting read here is read again
            // when the download starts.
            val cellOk = app.settings.semanticAllowCellular()
            if (!wifi && !cellOk) {
                modelCard.addView(UiKit.space(this, 4))
                modelCard.addView(UiKit.statusLine(this,
                    "You're not on Wi-Fi. Downloads prefer Wi-Fi to protect your data plan."))
            }
            modelCard.addView(UiKit.space(this, 6))
            // Acts as a checkbox: a tap flips the stored setting and rebuilds the card, so the
            // glyph and the Wi-Fi warning update together.
            modelCard.addView(UiKit.label(this,
                if (cellOk) "☑ Allow download on cellular" else "☐ Allow download on cellular",
                UiKit.cyanDark, true, 13f).apply {
                isClickable = true; isFocusable = true
                setPadding(UiKit.dp(this@SearchMemoriesActivity, 4), UiKit.dp(this@SearchMemoriesActivity, 8),
                    UiKit.dp(this@SearchMemoriesActivity, 4), UiKit.dp(this@SearchMemoriesActivity, 8))
                setOnClickListener {
                    app.settings.setSemanticAllowCellular(!app.settings.semanticAllowCellular())
                    refreshModelCard()
                }
            })
            modelCard.addView(UiKit.space(this, 4))
            modelCard.addView(UiKit.button(this, "Download model (157 MB)", primary = true) { startDownload() },
                UiKit.matchWidth(this))
        } else {
            // A failed load counts as 0 entries, which also makes the automatic backfill below
            // fire.
            val indexed = try { MemoryIndex.load(app).size } catch (_: Throwable) { 0 }
            modelCard.addView(UiKit.label(this, "Model ready · $indexed memories indexed", UiKit.navy, true, 15f))
            modelCard.addView(UiKit.space(this, 4))
            modelCard.addView(UiKit.statusLine(this, "On-device · works offline · EmbeddingGemma 2 (270M, int4)"))
            modelCard.addView(UiKit.space(this, 6))
            modelCard.addView(UiKit.button(this, "Index new captures", primary = false) { startBackfill() },
                UiKit.matchWidth(this))
            modelCard.addView(UiKit.space(this, 6))
            // Smart Memory tools (all run on the on-device AI).
            val tools = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            // Width 0 with weight 1 gives each button half the row; the inner 4 dp margins leave
            // an 8 dp gap between them.
            tools.addView(UiKit.button(this, "🔍 Duplicates", primary = false) { findDuplicates() }
                .apply {
                    layoutParams = LinearLayout.LayoutParams(0, UiKit.dp(this@SearchMemoriesActivity, 46), 1f)
                        .apply { setMargins(0, 0, UiKit.dp(this@SearchMemoriesActivity, 4), 0) }
                })
            tools.addView(UiKit.button(this, "🗂 Collections", primary = false) { browseCollections() }
                .apply {
                    layoutParams = LinearLayout.LayoutParams(0, UiKit.dp(this@SearchMemoriesActivity, 46), 1f)
                        .apply { setMargins(UiKit.dp(this@SearchMemoriesActivity, 4), 0, 0, 0) }
                })
            modelCard.addView(tools, UiKit.matchWidth(this))
            // An empty index starts one automatic backfill per screen; the rebuild that
            // startBackfill performs when it finishes does not start another.
            if (indexed == 0 && !autoBackfilled) { autoBackfilled = true; startBackfill() }
        }
    }

    /**
     * Replaces the card with a progress bar, a status line and a Cancel button, after cancelling
     * any running job.
     */
    private fun startDownload() {
        job?.cancel()
        modelCard.removeAllViews()
        modelCard.addView(UiKit.label(this, "Downloading model…", UiKit.navy, true, 15f))
        modelCard.addView(UiKit.space(this, 4))
        val pb = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            layoutParams = UiKit.matchWidth(this@SearchMemoriesActivity)
        }
        modelCard.addView(pb)
        modelCard.addView(UiKit.space(this, 4))
        val pct = UiKit.statusLine(this, "Starting…")
        modelCard.addView(pct)
        modelCard.addView(UiKit.space(this, 6))
        modelCard.addView(UiKit.button(this, "Cancel", primary = false) {
            // Cancelling rebuilds the normal card, where a partial file then shows as resumable.
            job?.cancel(); refreshModelCard()
        }, UiKit.matchWidth(this))

        // Captured on the main thread at tap time, so the IO block uses the setting as it was when
        // the download began.
        val allowCellular = app.settings.semanticAllowCellular()
        job = scope.launch(Dispatchers.IO) {
            // The progress callback posts each update to Main as its own coroutine on the scope.
            val result = EmbeddingModelManager.download(app, allowCellular) { done, total ->
                scope.launch(Dispatchers.Main) {
                    // With a known size, percent is done*100/total in integer math, e.g. 30 MB of
                    // 120 MB gives 25; an unknown size (total 0 or less) switches to an
                    // indeterminate bar with only the MB count.
                    if (total > 0) {
                        pb.isIndeterminate = false
                        pb.progress = ((done * 100) / total).toInt()
                        pct.text = "${done / 1024 / 1024} MB / ${total / 1024 / 1024} MB"
                    } else {
                        pb.isIndeterminate = true
                        pct.text = "${done / 1024 / 1024} MB downloaded"
                    }
                }
            }
            // Each outcome rebuilds the card first. Ready then toasts and starts indexing.
            // WifiRequired leaves the card back in the download state, so the user can tick the
            // cellular option.
            withContext(Dispatchers.Main) {
                when (result) {
                    is EmbeddingModelManager.DownloadResult.Ready -> {
                        statusToast("Model ready — indexing your captures…")
                        refreshModelCard()
                        startBackfill()
                    }
                    EmbeddingModelManager.DownloadResult.WifiRequired -> {
                        refreshModelCard()
                        statusToast("Not on Wi-Fi — tick \"Allow download on cellular\" to download anyway.")
                    }
                    is EmbeddingModelManager.DownloadResult.Failed -> {
                        refreshModelCard()
                        // The failure message is cut to 80 characters to keep the toast short.
                        statusToast("Download failed: ${result.message.take(80)}")
                    }
                }
            }
        }
    }

    /**
     * Without an embedder this only toasts and returns, leaving the current job and card
     * untouched.
     */
    private fun startBackfill() {
        val embedder = EmbeddingModelManager.embedder(app) ?: run {
            statusToast("Model not ready yet."); return
        }
        job?.cancel()
        modelCard.removeAllViews()
        modelCard.addView(UiKit.label(this, "Indexing captures…", UiKit.navy, true, 15f))
        modelCard.addView(UiKit.space(this, 4))
        val st = UiKit.statusLine(this, "Embedding your moments, photos and notes on-device…")
        modelCard.addView(st)

        job = scope.launch(Dispatchers.IO) {
            // Runs in order: prune, photo labeling, then embedding. Failures in the first two
            // steps are swallowed, so embedding still runs.
            try { MemoryIndex.prune(app) } catch (_: Throwable) {}
            // Labels the new photos first, so their descriptions name what they show.
            try { FrameIndex.ensureIndexed(app) } catch (_: Throwable) {}
            // n is the count the index reports for this pass; any failure maps to -1, and progress
            // text is posted to Main as "i / total".
            val n = try {
                MemoryIndex.ensureIndexed(app, embedder) { i, total ->
                    scope.launch(Dispatchers.Main) {
                        st.text = "Indexed $i / $total captures…"
                    }
                }
            } catch (_: Throwable) { -1 }
            withContext(Dispatchers.Main) {
                refreshModelCard()
                // -1 means a failure, 0 means nothing new, and anything else is the count just
                // embedded.
                when {
                    n < 0 -> statusToast("Indexing paused — will resume automatically.")
                    n == 0 -> statusToast("All captures already indexed.")
                    else -> statusToast("Indexed $n captures.")
                }
                // If the user typed a query while indexing, run it now.
                if (queryInput.text.isNotBlank()) doSearch()
            }
        }
    }

    /**
     * Long-duration toast; every caller in this screen invokes it on the main thread.
     */
    internal fun statusToast(msg: String) =
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()

    // ── Search ───────────────────────────────────────────────────────────────

    private fun doSearch() {
        // The query is trimmed, so a blank query returns silently without touching results.
        val q = queryInput.text.toString().trim()
        if (q.isEmpty()) return
        // Without an embedder the previous results stay and only a toast is shown.
        val embedder = EmbeddingModelManager.embedder(app) ?: run {
            statusToast("Download the on-device model first."); return
        }
        // The placeholder is shown before launching, so it stays until the search either renders
        // or fails.
        resultHost.removeAllViews()
        resultHost.addView(UiKit.statusLine(this, "Searching…"))

        // Rapid repeated searches cancel each other, so only the last query renders.
        job?.cancel()
        job = scope.launch(Dispatchers.IO) {
            // A failure in expansion or search is shown as such, not as "No matches".
            val hits = try {
                // Expand the query before embedding.
                val expanded = QueryExpander.expand(q)
                // At most 20 hits come back, embedded from the expanded query, not the raw text.
                MemoryIndex.search(app, embedder, expanded, topK = 20)
            } catch (e: Throwable) {
                // The failure text replaces the placeholder, and return@launch skips renderHits so
                // no "No matches" line appears.
                withContext(Dispatchers.Main) { resultHost.removeAllViews(); resultHost.addView(UiKit.statusLine(this@SearchMemoriesActivity, "Search failed: ${e.message}")) }
                return@launch
            }
            // The raw query q is passed, not the expanded one, so the no-match message echoes what
            // the user typed.
            withContext(Dispatchers.Main) { renderHits(q, hits) }
        }
    }

    // ── Smart Memory: duplicates & collections ──────────────────────────────

    internal fun findDuplicates() {
        // Considers only photo entries that carry a vector; the other kinds never reach the
        // duplicate finder.
        resultHost.removeAllViews()
        resultHost.addView(UiKit.statusLine(this, "Scanning for near-duplicates…"))
        job?.cancel()
        job = scope.launch(Dispatchers.IO) {
            // A load failure becomes an empty list, which ends in the "No duplicates found" state.
            val entries = try { MemoryIndex.load(app).values.toList() } catch (_: Exception) { emptyList() }
            val items = entries.filter { it.kind == "photo" && it.vector.isNotEmpty() }
                .map { SmartMemory.Item(it.id, it.kind, it.title, it.vector, it.takenAt) }
            val groups = SmartMemory.findDuplicates(items)
            // The id map is built from all loaded entries, so the renderer can look up titles for
            // any grouped id.
            withContext(Dispatchers.Main) { renderDuplicates(groups, entries.associateBy { it.id }) }
        }
    }

    /**
     * Shows one card per group. The similarity is printed with %.0f, so a score of 0.934 shows as
     * "93% alike".
     */
    internal fun renderDuplicates(groups: List<SmartMemory.DuplicateGroup>, byId: Map<String, MemoryIndex.Entry>) {
        resultHost.removeAllViews()
        if (groups.isEmpty()) {
            resultHost.addView(UiKit.emptyState(this, "🖼", "No duplicates found",
                "Your photo library looks tidy — no near-duplicate shots detected."))
            return
        }
        resultHost.addView(UiKit.label(this, "${groups.size} duplicate group(s):", UiKit.navy, true, 13f))
        resultHost.addView(UiKit.space(this, 6))
        for (g in groups) {
            val card = UiKit.card(this)
            card.addView(UiKit.label(this,
                "${g.items.size} similar shots · ${"%.0f".format(g.score * 100)}% alike",
                UiKit.navy, true, 14f))
            card.addView(UiKit.space(this, 4))
            for (it in g.items) {
                val e = byId[it.id]
                // A formatting failure leaves the date blank instead of dropping the line.
                val when_ = try { dateFmt.format(Date(it.takenAt)) } catch (_: Throwable) { "" }
                // Uses the indexed title when the id is found, else the raw id, cut to 40
                // characters.
                card.addView(UiKit.label(this, "• ${(e?.title ?: it.id).take(40)} — $when_",
                    UiKit.muted, false, 12f))
            }
            card.addView(UiKit.space(this, 6))
            // Hands this group and the id map to deleteDuplicates.
            card.addView(UiKit.button(this, "Delete duplicates (keep newest)", primary = false) {
                deleteDuplicates(g, byId)
            }, UiKit.matchWidth(this))
            card.layoutParams = UiKit.matchWidth(this).apply { bottomMargin = UiKit.dp(this@SearchMemoriesActivity, 8) }
            resultHost.addView(card)
        }
    }

    /**
     * Cancels the current job and runs deleteDuplicatesGroup off the main thread with the chosen
     * group.
     */
    private fun deleteDuplicates(g: SmartMemory.DuplicateGroup, byId: Map<String, MemoryIndex.Entry>) {
        job?.cancel()
        job = scope.launch(Dispatchers.IO) { deleteDuplicatesGroup(g, byId) }
    }

    /**
     * Unlike the duplicate scan, every kind with a vector goes into clustering.
     */
    private fun browseCollections() {
        resultHost.removeAllViews()
        resultHost.addView(UiKit.statusLine(this, "Grouping your memories…"))
        job?.cancel()
        job = scope.launch(Dispatchers.IO) {
            val entries = try { MemoryIndex.load(app).values.toList() } catch (_: Exception) { emptyList() }
            val items = entries.filter { it.vector.isNotEmpty() }
                .map { SmartMemory.Item(it.id, it.kind, it.title, it.vector, it.takenAt) }
            val cols = SmartMemory.cluster(items)
            withContext(Dispatchers.Main) { renderCollections(cols) }
        }
    }

    /**
     * Lists at most five titles per collection, each cut to 44 characters, then a remainder line;
     * e.g. 8 items gives 5 lines plus "…and 3 more". Each card is animated in as it is added.
     */
    internal fun renderCollections(cols: List<SmartMemory.Collection>) {
        resultHost.removeAllViews()
        if (cols.isEmpty()) {
            resultHost.addView(UiKit.emptyState(this, "🗂", "No collections yet",
                "Index more captures and VISTA will group them — beach days, food, trails…"))
            return
        }
        resultHost.addView(UiKit.label(this, "${cols.size} collection(s):", UiKit.navy, true, 13f))
        resultHost.addView(UiKit.space(this, 6))
        for (c in cols) {
            val card = UiKit.card(this)
            card.addView(UiKit.label(this, "🗂 ${c.name} · ${c.items.size}", UiKit.navy, true, 15f))
            card.addView(UiKit.space(this, 4))
            c.items.take(5).forEach {
                card.addView(UiKit.label(this, "• ${it.title.take(44)}", UiKit.muted, false, 12f))
            }
            if (c.items.size > 5) {
                card.addView(UiKit.label(this, "…and ${c.items.size - 5} more", UiKit.muted, false, 12f))
            }
            card.layoutParams = UiKit.matchWidth(this).apply { bottomMargin = UiKit.dp(this@SearchMemoriesActivity, 8) }
            UiKit.animateIn(this, card)
            resultHost.addView(card)
        }
    }

    /** Cosine-rank all indexed memories against a picked result (visual Memory Recall). */
    private fun moreLikeThis(entry: MemoryIndex.Entry) {
        // Entries without a vector can't be compared, so the call does nothing; the button is only
        // added for entries that have one.
        if (entry.vector.isEmpty()) return
        resultHost.removeAllViews()
        resultHost.addView(UiKit.statusLine(this, "Finding memories like \"${entry.title.take(30)}\"…"))
        job?.cancel()
        // Needs no embedder: it ranks stored vectors directly, so it can run without the model.
        job = scope.launch(Dispatchers.IO) {
            val entries = try { MemoryIndex.load(app).values.toList() } catch (_: Exception) { emptyList() }
            // Excludes the picked entry itself, scores the rest by cosine, and keeps the 10 best,
            // highest first.
            val hits = entries.filter { it.id != entry.id && it.vector.isNotEmpty() }
                .map { MemoryIndex.Hit(it, SemanticText.cosine(entry.vector, it.vector)) }
                .sortedByDescending { it.score }
                .take(10)
            // The picked entry's title stands in as the query label in the result header.
            withContext(Dispatchers.Main) { renderHits(entry.title, hits) }
        }
    }

    /**
     * The header is singular for exactly one hit, e.g. "1 match", and plural otherwise, e.g. "3
     * matches"; rows keep the given order.
     */
    internal fun renderHits(query: String, hits: List<MemoryIndex.Hit>) {
        resultHost.removeAllViews()
        if (hits.isEmpty()) {
            resultHost.addView(UiKit.statusLine(this,
                "No matches for \"$query\" — try simpler words, or index new captures above."))
            return
        }
        resultHost.addView(UiKit.label(this,
            "${hits.size} match${if (hits.size == 1) "" else "es"} — best first:",
            UiKit.navy, true, 13f))
        resultHost.addView(UiKit.space(this, 6))
        for (h in hits) resultHost.addView(resultRow(h))
    }

    /**
     * Builds one tappable card; a tap opens the Journal screen with no extras.
     */
    private fun resultRow(h: MemoryIndex.Hit): LinearLayout =
        UiKit.card(this).apply {
            isClickable = true; isFocusable = true
            setOnClickListener { startActivity(Intent(this@SearchMemoriesActivity, JournalActivity::class.java)) }

            val top = LinearLayout(this@SearchMemoriesActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.CENTER_VERTICAL
            }
            top.addView(UiKit.label(this@SearchMemoriesActivity, kindName(h.entry.kind),
                UiKit.cyanDark, true, 11f).apply {
                val p = UiKit.dp(this@SearchMemoriesActivity, 4)
                setPadding(UiKit.dp(this@SearchMemoriesActivity, 8), p, UiKit.dp(this@SearchMemoriesActivity, 8), p)
                background = rounded(UiKit.paleCyan, 8)
            })
            top.addView(UiKit.label(this@SearchMemoriesActivity, "  ", UiKit.muted, false, 11f))
            // The score is scaled to percent, truncated by toInt and clamped, so 0.876 shows as 87
            // and a negative cosine shows as 0.
            val pct = (h.score * 100f).toInt().coerceIn(0, 100)
            top.addView(UiKit.label(this@SearchMemoriesActivity, "$pct% match",
                UiKit.muted, true, 12f).apply {
                // Weight 1 makes this label take the free space, pushing the date to the right
                // edge.
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            })
            // A date that fails to format is shown as blank.
            val date = try { dateFmt.format(Date(h.entry.takenAt)) } catch (_: Throwable) { "" }
            top.addView(UiKit.label(this@SearchMemoriesActivity, date, UiKit.muted, false, 11f))
            addView(top)

            addView(UiKit.space(this@SearchMemoriesActivity, 4))
            addView(UiKit.label(this@SearchMemoriesActivity, h.entry.title, UiKit.navy, true, 15f))
            addView(UiKit.label(this@SearchMemoriesActivity, h.entry.text, UiKit.ink, false, 13f))

            // A thumbnail is added only when the path exists as a regular file. Decoding uses
            // inSampleSize 4, a quarter of each dimension, and a null bitmap or any decode error
            // just skips the image.
            h.entry.imagePath?.let { path ->
                File(path).takeIf { it.isFile }?.let { file ->
                    addView(UiKit.space(this@SearchMemoriesActivity, 6))
                    try {
                        val bmp = BitmapFactory.decodeFile(file.absolutePath,
                            BitmapFactory.Options().apply { inSampleSize = 4 })
                        if (bmp != null) {
                            addView(ImageView(this@SearchMemoriesActivity).apply {
                                setImageBitmap(bmp)
                                adjustViewBounds = true
                                // Full width at a fixed 140 dp height, center-cropped.
                                layoutParams = LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(this@SearchMemoriesActivity, 140)).apply {
                                    gravity = android.view.Gravity.CENTER
                                }
                                scaleType = ImageView.ScaleType.CENTER_CROP
                            })
                        }
                    } catch (_: Throwable) {}
                }
            }
            // The bottom margin spaces stacked result cards 8 dp apart.
            layoutParams = UiKit.matchWidth(this@SearchMemoriesActivity).apply {
                bottomMargin = UiKit.dp(this@SearchMemoriesActivity, 8)
            }

            // Memory Recall: find memories similar to this one.
            if (h.entry.vector.isNotEmpty()) {
                addView(UiKit.space(this@SearchMemoriesActivity, 4))
                addView(UiKit.ghostButton(this@SearchMemoriesActivity, "More like this") {
                    moreLikeThis(h.entry)
                }.apply {
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                })
            }
        }

    /**
     * Kinds outside the four known ones are shown as their raw string.
     */
    private fun kindName(kind: String): String = when (kind) {
        "moment" -> "🎬 Moment"
        "photo" -> "📷 Photo"
        "note" -> "🎙 Note"
        "log" -> "📝 Log"
        else -> kind
    }

    /**
     * Holds the intent extra key that callers use to open this screen with a query already run.
     */
    companion object {
        /** Intent extra: an initial query to run when the screen opens. */
        const val EXTRA_QUERY = "query"
    }
}
