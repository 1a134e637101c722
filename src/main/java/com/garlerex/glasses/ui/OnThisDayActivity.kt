/*
 * Shows memories captured on today's month and day in earlier years. onCreate builds the page with
 * a placeholder status line. A coroutine then loads the memory index off the main thread, filters
 * and groups the entries by year, and replaces the placeholder with an empty state or per-year
 * sections of rows from memoryRow. onDestroy cancels that coroutine's scope.
 */
package com.garlerex.glasses.ui

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup
import com.garlerex.glasses.VistaApp
import com.garlerex.glasses.ai.semantic.MemoryIndex
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * "On this day" — resurfaces memories captured on this calendar date in past
 * years.
 */
class OnThisDayActivity : Activity() {

    private lateinit var app: VistaApp
    /**
     * SupervisorJob keeps one failing child from cancelling the whole scope; the loading work
     * below switches itself to IO.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val yearFmt = SimpleDateFormat("yyyy", Locale.US)
    private val dateFmt = SimpleDateFormat("MMM d, yyyy", Locale.US)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = application as VistaApp
        UiKit.applyVistaTheme(this, app.settings)
        val body = UiKit.page(this, "On this day") { finish() }
        body.addView(UiKit.label(this,
            "Moments from this date in years past — your own time machine.",
            UiKit.muted, false, 14f))
        body.addView(UiKit.space(this, 8))

        val host = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
        }
        body.addView(host, UiKit.matchWidth(this))
        host.addView(UiKit.statusLine(this, "Looking back…"))

        scope.launch(Dispatchers.IO) {
            // A failure to load the index counts as no memories, so the page shows the empty state
            // instead of crashing.
            val all = try { MemoryIndex.load(app).values.toList() } catch (e: Exception) { emptyList() }
            val now = Calendar.getInstance()
            val month = now.get(Calendar.MONTH)
            val day = now.get(Calendar.DAY_OF_MONTH)
            val currentYear = now.get(Calendar.YEAR)

            // Month and day must equal today's and the year must be strictly earlier, so today's
            // own captures are left out; on March 5, 2025 an entry from March 5, 2023 matches, but
            // ones from March 5, 2025 or March 6, 2023 do not.
            val matches = all.filter {
                val c = Calendar.getInstance().apply { timeInMillis = it.takenAt }
                c.get(Calendar.MONTH) == month && c.get(Calendar.DAY_OF_MONTH) == day
                        && c.get(Calendar.YEAR) < currentYear
            }.sortedByDescending { it.takenAt }

            // Keys are four-digit year strings, so descending string order is descending year
            // order and the newest year comes first; each group keeps the newest-first order from
            // the sort above.
            val grouped = matches.groupBy { yearFmt.format(Date(it.takenAt)) }
                .toSortedMap(compareByDescending { it })

            withContext(Dispatchers.Main) {
                // Clearing host removes the "Looking back…" line before results go in.
                host.removeAllViews()
                if (grouped.isEmpty()) {
                    host.addView(UiKit.emptyState(this@OnThisDayActivity, "🕰",
                        "No memories on this date yet",
                        "As you capture moments and photos, they'll resurface here on their anniversaries."))
                } else {
                    for ((year, items) in grouped) {
                        // The header shows the year and its count, such as "2023 · 3".
                        host.addView(UiKit.sectionTitle(this@OnThisDayActivity,
                            "$year · ${items.size}"))
                        for (e in items) host.addView(memoryRow(e))
                        host.addView(UiKit.space(this@OnThisDayActivity, 6))
                    }
                }
            }
        }
    }

    /**
     * Builds one card: kind glyph on the left, the title and at most 120 characters of text in the
     * middle, the capture date on the right, and an optional thumbnail below.
     */
    fun memoryRow(e: MemoryIndex.Entry): android.widget.LinearLayout {
        val row = UiKit.card(this)
        val top = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
        }
        top.addView(UiKit.label(this, kindGlyph(e.kind), UiKit.ink, false, 22f).apply {
            setPadding(0, 0, UiKit.dp(this@OnThisDayActivity, 10), 0)
        })
        val mid = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            // Zero width with weight 1 gives the middle column whatever space the glyph and date
            // leave.
            layoutParams = android.widget.LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        }
        mid.addView(UiKit.label(this, e.title, UiKit.navy, true, 15f))
        mid.addView(UiKit.label(this, e.text.take(120), UiKit.muted, false, 13f))
        top.addView(mid)
        top.addView(UiKit.label(this, dateFmt.format(Date(e.takenAt)), UiKit.muted, false, 11f))
        row.addView(top)

        // Attached image thumbnail, if the memory has one on disk.
        val img = e.imagePath?.let { java.io.File(it) }?.takeIf { it.isFile }
        if (img != null) {
            row.addView(UiKit.space(this, 6))
            try {
                // inSampleSize 4 decodes a quarter of each dimension, a sixteenth of the pixels,
                // which suits a 150dp-high thumbnail; a null bitmap or an exception leaves the
                // card without an image.
                val bmp = android.graphics.BitmapFactory.decodeFile(
                    img.absolutePath, android.graphics.BitmapFactory.Options().apply { inSampleSize = 4 })
                if (bmp != null) {
                    val iv = android.widget.ImageView(this).apply {
                        setImageBitmap(bmp); adjustViewBounds = true
                        scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
                        layoutParams = android.widget.LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, UiKit.dp(this@OnThisDayActivity, 150))
                    }
                    row.addView(iv)
                }
            } catch (_: Exception) {}
        }

        val lp = UiKit.matchWidth(this)
        lp.setMargins(0, UiKit.dp(this, 4), 0, UiKit.dp(this, 4))
        row.layoutParams = lp
        UiKit.animateIn(this, row)
        return row
    }

    /**
     * Any unrecognised kind gets the note-pad glyph.
     */
    private fun kindGlyph(kind: String) = when (kind) {
        "moment" -> "🎬"; "note" -> "🎙"; "photo" -> "📷"; else -> "📝"
    }

    /**
     * Cancelling stops an unfinished load from adding views after the activity is gone.
     */
    override fun onDestroy() {
        scope.cancel(); super.onDestroy()
    }
}
