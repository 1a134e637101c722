/*
 * Shows a two-tab journal screen: saved moments with an HTML trip-story export, and a note editor
 * above the saved notes. onCreate builds the page, the tab buttons and an empty host layout, and
 * render then clears the host and fills it for the current tab. Both tabs read the store on the IO
 * dispatcher and switch to the main thread to add views. The export reads the trip with the latest
 * start, its track, moments, photos and notes, writes an HTML page to Downloads through MediaStore
 * and offers a share chooser. Every coroutine runs in one scope that onDestroy cancels.
 */
package com.garlerex.glasses.ui

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.widget.LinearLayout
import com.garlerex.glasses.VistaApp
import com.garlerex.glasses.ai.smart.SmartMemory
import com.garlerex.glasses.data.FeatureLog
import com.garlerex.glasses.data.TrackPoint
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Journal: saved moments (with a shareable HTML trip story) and free-text notes. */
class JournalActivity : Activity() {
    companion object {
        /**
         * Intent extra with the starting tab index; without it the screen opens on moments, and
         * any value other than 0 shows notes, since render only tests for 0.
         */
        const val EXTRA_TAB = "tab"
    }

    /**
     * SupervisorJob keeps one failed load from cancelling the other coroutines in the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private lateinit var app: VistaApp
    private lateinit var body: LinearLayout
    private lateinit var host: LinearLayout
    private var tab = 0   // 0 = moments, 1 = notes
    /**
     * Gives text such as "Mar 5, 2:07 PM"; it is used on the main thread when rows are built.
     */
    private val fmt = SimpleDateFormat("MMM d, h:mm a", Locale.US)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = application as VistaApp
        UiKit.applyVistaTheme(this, app.settings)
        tab = intent.getIntExtra(EXTRA_TAB, 0)
        body = UiKit.page(this, "Journal") { finish() }
        val tabs = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // A click only changes tab and refills host; the two buttons keep the primary style they
        // were built with.
        val momentsBtn = UiKit.button(this, "Moments", primary = tab == 0) { tab = 0; render() }
        // Zero width with weight 1 splits the row evenly, and the 4 dp inner margins on each
        // button leave an 8 dp gap between them.
        momentsBtn.layoutParams = LinearLayout.LayoutParams(0, UiKit.dp(this, 46), 1f).also { it.setMargins(0, 0, UiKit.dp(this, 4), 0) }
        val notesBtn = UiKit.button(this, "Notes", primary = tab == 1) { tab = 1; render() }
        notesBtn.layoutParams = LinearLayout.LayoutParams(0, UiKit.dp(this, 46), 1f).also { it.setMargins(UiKit.dp(this, 4), 0, 0, 0) }
        tabs.addView(momentsBtn)
        tabs.addView(notesBtn)
        body.addView(tabs, UiKit.matchWidth(this))
        body.addView(UiKit.space(this, 8))
        host = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        body.addView(host, UiKit.matchWidth(this))
        // Runs only after host is attached, so the first tab's views land inside the page.
        render()
    }

    /**
     * Cancelling here stops pending loads and exports before they touch views of a destroyed
     * activity.
     */
    override fun onDestroy() { scope.cancel(); super.onDestroy() }

    private fun render() {
        // Clearing first keeps a tab switch or a re-render after saving a note from stacking a
        // second copy of the content.
        host.removeAllViews()
        if (tab == 0) renderMoments() else renderNotes()
    }

    private fun renderMoments() {
        host.addView(UiKit.sectionTitle(this, "Saved moments"))
        host.addView(UiKit.button(this, "📖 Export trip story (HTML)", primary = false) { exportTripStory() }, UiKit.matchWidth(this))
        host.addView(UiKit.space(this, 8))
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        host.addView(list, UiKit.matchWidth(this))
        // Placeholder shown until the IO load returns and the list is cleared.
        list.addView(UiKit.statusLine(this, "Loading…"))
        scope.launch(Dispatchers.IO) {
            // A failed read is treated like an empty store, so the user sees the "No moments yet"
            // line rather than an error.
            val moments = try { app.store.moments() } catch (e: Exception) { emptyList() }
            withContext(Dispatchers.Main) {
                list.removeAllViews()
                if (moments.isEmpty()) list.addView(UiKit.statusLine(this@JournalActivity, "No moments yet — they appear here when VISTA saves highlight clips."))
                else for (m in moments) {
                    val row = UiKit.card(this@JournalActivity)
                    row.addView(UiKit.label(this@JournalActivity, m.label.ifBlank { "Moment" }, UiKit.navy, bold = true, size = 14f))
                    row.addView(UiKit.label(this@JournalActivity, m.reason, UiKit.muted, bold = false, size = 13f))
                    row.addView(UiKit.statusLine(this@JournalActivity, fmt.format(m.createdAt)))
                    row.layoutParams = UiKit.matchWidth(this@JournalActivity).also { it.setMargins(0, UiKit.dp(this@JournalActivity, 4), 0, UiKit.dp(this@JournalActivity, 4)) }
                    list.addView(row)
                }
            }
        }
    }

    private fun exportTripStory() {
        UiKit.snack(this, body, "Building your trip story…")
        scope.launch(Dispatchers.IO) {
            try {
                val trips = app.store.allTrips()
                // Picks the trip with the greatest startedAt; with no trips this is null and the
                // steps below fall back to zero distance and the current time.
                val trip = trips.maxByOrNull { it.startedAt }
                val moments = app.store.moments()
                val photos = app.store.recentPhotos(200)
                val notes = try { app.store.notes() } catch (e: Exception) { emptyList() }
                val track = trip?.let { app.store.trackForTrip(it.id) } ?: emptyList()
                // With two or more points the distance is summed from the track, otherwise it is
                // taken from the trip record, e.g. distanceM 2500.0 gives 2.5 km.
                val distKm = if (track.size >= 2) trackDistanceKm(track) else (trip?.distanceM ?: 0.0) / 1000.0
                // Null when no point has an altitude, which drops the peak part from the summary
                // line.
                val peakAlt = track.mapNotNull { it.alt }.maxOrNull()
                // At most the first five non-blank labels go to the title.
                val labels = moments.map { it.label }.filter { it.isNotBlank() }.take(5)
                val title = SmartMemory.tripTitle(distKm, peakAlt, labels, trip?.startedAt ?: System.currentTimeMillis())
                val html = buildString {
                    append("<!DOCTYPE html><html><head><meta charset='utf-8'>")
                    append("<meta name='viewport' content='width=device-width,initial-scale=1'>")
                    append("<title>").append(esc(title)).append("</title>")
                    append("<style>body{font-family:sans-serif;max-width:640px;margin:0 auto;padding:24px;color:#16202e}")
                    append("h1{color:#0a0731}.meta{color:#6e788c}img{max-width:100%;border-radius:12px}")
                    append(".card{background:#f4f6fa;border-radius:12px;padding:12px;margin:12px 0}</style></head><body>")
                    append("<h1>🥾 ").append(esc(title)).append("</h1>")
                    append("<p class='meta'>A VISTA trip story · ")
                    // A copy of the formatter, since the lists use fmt on the main thread meanwhile.
                    append((fmt.clone() as SimpleDateFormat).format(trip?.startedAt ?: System.currentTimeMillis())).append("</p>")
                    append("<p class='meta'>")
                    // String.format uses the default locale, so 12.345 is written as "12.3 km", or
                    // with a comma in locales that use one.
                    append(String.format("%.1f km", distKm))
                    if (peakAlt != null) append(" · peak " + String.format("%.0f", peakAlt) + " m")
                    // The counts cover every moment loaded, although the page lists at most 20 of
                    // them.
                    append(" · " + moments.size + " moments · " + photos.size + " photos</p>")
                    if (moments.isNotEmpty()) {
                        append("<h2>✨ Moments</h2>")
                        for (m in moments.take(20)) {
                            append("<div class='card'><b>").append(esc(m.label.ifBlank { "Moment" }))
                            append("</b><br>").append(esc(m.reason)).append("</div>")
                        }
                    }
                    if (notes.isNotEmpty()) {
                        append("<h2>📝 Notes</h2>")
                        for (n in notes.take(20)) append("<div class='card'>").append(esc(n.text)).append("</div>")
                    }
                    append("<p class='meta'>Made with VISTA — your Meta Adventurer companion.</p>")
                    append("</body></html>")
                }
                // The millisecond timestamp in the name keeps repeated exports from colliding.
                val name = "vista_trip_story_" + System.currentTimeMillis() + ".html"
                val values = ContentValues().apply {
                    // These keys match the MediaStore column names for display name, MIME type and
                    // relative path, placing the file under Download/VISTA.
                    put("_display_name", name)
                    put("mime_type", "text/html")
                    put("relative_path", Environment.DIRECTORY_DOWNLOADS + "/VISTA")
                }
                // Insert returns null when no row can be created; then nothing is written and the
                // failure message is shown.
                val uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                // use closes the stream even if the write throws, and the outer catch reports the
                // error.
                uri?.let { contentResolver.openOutputStream(it) }?.use { it.write(html.toByteArray(Charsets.UTF_8)) }
                withContext(Dispatchers.Main) {
                    if (uri != null) {
                        UiKit.snack(this@JournalActivity, body, "Story saved to Downloads/VISTA.")
                        val share = Intent(Intent.ACTION_SEND).apply {
                            type = "text/html"
                            putExtra(Intent.EXTRA_STREAM, uri)
                            // Lets the app chosen in the chooser read the content URI without any
                            // storage permission of its own.
                            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        startActivity(Intent.createChooser(share, "Share trip story"))
                    } else UiKit.snack(this@JournalActivity, body, "Couldn't save the story.")
                }
            } catch (e: Exception) {
                // Any exception from the store reads, the HTML build or the write ends up here as
                // a single message.
                withContext(Dispatchers.Main) { UiKit.snack(this@JournalActivity, body, "Export failed: " + e.message) }
            }
        }
    }

    /** Haversine length of the track in kilometres. */
    private fun trackDistanceKm(track: List<TrackPoint>): Double {
        var d = 0.0
        for (i in 1 until track.size) {
            val a = track[i - 1]
            val b = track[i]
            val r = 6371.0
            val dLat = Math.toRadians(b.lat - a.lat)
            val dLng = Math.toRadians(b.lng - a.lng)
            // Haversine term for one segment: for (0°, 0°) to (0°, 1°), s is about 7.6e-5 and the
            // segment adds about 111.2 km; a track of fewer than two points adds nothing and
            // returns 0.0.
            val s = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a.lat)) * Math.cos(Math.toRadians(b.lat)) * Math.sin(dLng / 2) * Math.sin(dLng / 2)
            d += 2 * r * Math.asin(Math.sqrt(s))
        }
        return d
    }

    /**
     * Replaces "&" first so the "&" inside the later "&lt;" and "&gt;" is not escaped a second
     * time. Quotes are left alone, which is enough here because every call puts its text between
     * tags, never inside an attribute.
     */
    private fun esc(s: String): String = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    private fun renderNotes() {
        host.addView(UiKit.sectionTitle(this, "Notes"))
        // The input stays on screen across saves because render rebuilds it, and a successful save
        // clears it explicitly.
        val input = UiKit.input(this, "Write a note…")
        host.addView(input, UiKit.matchWidth(this)); host.addView(UiKit.space(this, 6))
        host.addView(UiKit.button(this, "Save note", primary = true) {
            val t = input.text.toString()
            // Blank or whitespace-only text is ignored without any message.
            if (t.isNotBlank()) scope.launch(Dispatchers.IO) {
                // Journal notes are stored as feature logs, with the note text in `title`. A
                // failed insert keeps the text in the field and says so.
                val saved = try { app.store.insertLog(FeatureLog(featureId = "journal", title = t, detail = "journal note", createdAt = System.currentTimeMillis())); true } catch (e: Exception) { false }
                // On success the whole notes tab is rebuilt, which reloads the list so the new
                // note appears.
                withContext(Dispatchers.Main) { if (saved) { input.setText(""); render() } else UiKit.snack(this@JournalActivity, input, "Couldn't save the note.") }
            }
        }, UiKit.matchWidth(this))
        host.addView(UiKit.space(this, 8))
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        host.addView(list, UiKit.matchWidth(this))
        scope.launch(Dispatchers.IO) {
            // Reads back the logs written under the same "journal" feature id used by the save
            // button; a read error shows "No notes yet."
            val notes = try { app.store.logsForFeature("journal") } catch (e: Exception) { emptyList() }
            withContext(Dispatchers.Main) {
                // Unlike the moments tab, no loading placeholder is shown, so the list stays empty
                // until the read returns.
                if (notes.isEmpty()) list.addView(UiKit.statusLine(this@JournalActivity, "No notes yet.")) else for (n in notes) {
                    val row = UiKit.card(this@JournalActivity)
                    // The note text is kept in the log's title, so that is what each row shows.
                    row.addView(UiKit.label(this@JournalActivity, n.title, UiKit.ink, bold = false, size = 14f))
                    row.addView(UiKit.statusLine(this@JournalActivity, fmt.format(n.createdAt)))
                    row.layoutParams = UiKit.matchWidth(this@JournalActivity).also { it.setMargins(0, UiKit.dp(this@JournalActivity, 4), 0, UiKit.dp(this@JournalActivity, 4)) }
                    list.addView(row)
                }
            }
        }
    }
}
