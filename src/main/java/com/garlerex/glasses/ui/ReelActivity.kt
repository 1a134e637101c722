/*
 * Builds the screen that lists today's .mp4 clips, joins them into one reel file and makes a 2x
 * slow-motion copy of the newest clip with an on-device RIFE model. refresh() scans on an IO
 * thread and fills `clips`, which buildReel and slowMoLatest then read. Both jobs store their
 * output in `lastReel`, and the Play and Share buttons from showResult turn that file into a
 * MediaStore URI through reelUri. All background work runs in one scope that onDestroy cancels.
 * Busy flags keep each long job from starting twice.
 */
package com.garlerex.glasses.ui

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.widget.LinearLayout
import android.widget.TextView
import com.garlerex.glasses.VistaApp
import com.garlerex.glasses.service.ReelBuilder
import com.garlerex.glasses.service.RifeInterpolator
import com.garlerex.glasses.service.RifeModel
import com.garlerex.glasses.service.SlowMoBuilder
import java.io.File
import java.io.FileInputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Concatenates today's saved clips into one chronological highlight reel, and offers
 * on-device RIFE 2x slow motion for the latest clip.
 */
class ReelActivity : Activity() {

    private lateinit var app: VistaApp
    private lateinit var body: LinearLayout
    private lateinit var clipHost: LinearLayout
    private lateinit var resultCard: LinearLayout
    private lateinit var status: TextView
    /**
     * Main.immediate runs a launch made on the main thread straight away without re-dispatching,
     * and the SupervisorJob keeps one failed job from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Formats clip times for the list, for example "3:05 PM".
     */
    private val fmt = SimpleDateFormat("h:mm a", Locale.US)

    /**
     * sizeMb is the byte length divided by 1,048,576, so a file of 5,242,880 bytes shows as 5.0
     * MB.
     */
    private data class ReelClip(val file: File, val takenAt: Long, val sizeMb: Double)
    /**
     * refresh() replaces this list whole, sorted oldest first, so lastOrNull() is the newest clip.
     */
    private var clips: List<ReelClip> = emptyList()
    /**
     * Holds whichever reel or slow-mo output finished last, and Play and Share always act on it.
     */
    private var lastReel: File? = null
    private lateinit var rifeStatus: TextView
    private lateinit var rifeDlBtn: TextView
    private var slowMoBusy = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = application as VistaApp
        body = UiKit.page(this, "Highlight reel") { finish() }

        body.addView(UiKit.label(this,
            "Auto-cuts today's saved clips into one chronological reel — straight cuts, no fluff. " +
            "Clips from a different encoder are skipped rather than force-joined.", UiKit.muted, false, 14f))
        body.addView(UiKit.space(this, 8))
        body.addView(UiKit.button(this, "Build today's reel", primary = true) { buildReel() },
            UiKit.matchWidth(this))
        body.addView(UiKit.space(this, 8))

        // --- AI slow motion (RIFE, on-device, optional model download) ---
        body.addView(UiKit.sectionTitle(this, "AI slow motion"))
        val slowCard = UiKit.card(this)
        slowCard.addView(UiKit.label(this,
            "RIFE neural frame interpolation, on-device: synthesizes the in-between frames " +
            "for smooth 2x slow motion (real motion interpolation, not duplicated frames). " +
            "Output is video-only — slow motion with original-speed audio would sound wrong.",
            UiKit.muted, false, 13f))
        slowCard.addView(UiKit.space(this, 6))
        rifeStatus = UiKit.statusLine(this, "Checking RIFE model…")
        slowCard.addView(rifeStatus)
        slowCard.addView(UiKit.space(this, 6))
        // The listener is attached separately so that downloadRife can later relabel and re-enable
        // this same view.
        rifeDlBtn = UiKit.button(this, "Download RIFE model (~22 MB, once)", false)
        rifeDlBtn.setOnClickListener { downloadRife() }
        slowCard.addView(rifeDlBtn, UiKit.matchWidth(this))
        slowCard.addView(UiKit.space(this, 6))
        slowCard.addView(UiKit.button(this, "Slow-mo the latest clip (2x)", primary = true) {
            slowMoLatest()
        }, UiKit.matchWidth(this))
        body.addView(slowCard, UiKit.matchWidth(this))
        body.addView(UiKit.space(this, 8))

        resultCard = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        body.addView(resultCard, UiKit.matchWidth(this))

        body.addView(UiKit.sectionTitle(this, "Today's clips"))
        clipHost = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        body.addView(clipHost, UiKit.matchWidth(this))

        status = UiKit.statusLine(this, "Scanning today's clips…")
        body.addView(UiKit.space(this, 8)); body.addView(status)
        // Both calls come last because they write into status, rifeStatus and clipHost, which must
        // already exist.
        refresh()
        refreshRifeStatus()
    }

    /**
     * Cancelling the scope drops pending main-thread updates so nothing touches views after the
     * activity is gone.
     */
    override fun onDestroy() { scope.cancel(); super.onDestroy() }

    private fun refresh() {
        scope.launch(Dispatchers.IO) {
            // Union of (1) .mp4 files in media/segments and (2) .mp4 files linked from
            // moments. Dedup by absolute path, then keep only today's clips.
            val collected = mutableListOf<ReelClip>()
            try {
                val segDir = app.mediaDir("segments")
                // listFiles returns null for a missing or unreadable directory, and the safe calls
                // then add nothing.
                segDir.listFiles { f -> f.extension.lowercase() == "mp4" }
                    ?.sortedBy { it.lastModified() }
                    ?.forEach { f ->
                        collected += ReelClip(f, f.lastModified(), f.length() / 1.048576e6)
                    }
            } catch (_: Exception) { /* segments unavailable — fall through with moments only */ }
            try {
                // Moments with a blank clipPath, or whose file is missing or not .mp4, are
                // dropped, and a linear scan skips paths that the segments pass already added.
                app.store.moments()
                    .mapNotNull { m -> m.clipPath.takeIf { it.isNotBlank() }?.let { File(it) } }
                    .filter { it.exists() && it.extension.lowercase() == "mp4" }
                    .forEach { f ->
                        if (collected.none { it.file.absolutePath == f.absolutePath }) {
                            collected += ReelClip(f, f.lastModified(),
                                f.length() / 1.048576e6)
                        }
                    }
            } catch (_: Exception) { /* moments query failed — fall through with segments only */ }

            // Local midnight today: at 14:30 this yields today 00:00 in milliseconds. takenAt is
            // the file's last-modified time, so a clip edited today counts as today's.
            val startOfDay = Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
            }.timeInMillis
            // The list is re-sorted because the moments clips were appended after the sorted
            // segments.
            clips = collected.filter { it.takenAt >= startOfDay }.sortedBy { it.takenAt }
            withContext(Dispatchers.Main) {
                clipHost.removeAllViews()
                if (clips.isEmpty()) {
                    clipHost.addView(UiKit.statusLine(this@ReelActivity,
                        "No clips from today yet — record a trip first."))
                    status.text = "No clips from today yet."
                } else {
                    clips.forEach { c ->
                        clipHost.addView(LinearLayout(this@ReelActivity).apply {
                            orientation = LinearLayout.VERTICAL
                            setPadding(0, UiKit.dp(this@ReelActivity, 4), 0,
                                UiKit.dp(this@ReelActivity, 4))
                            addView(UiKit.label(this@ReelActivity, c.file.nameWithoutExtension,
                                UiKit.ink, true, 14f))
                            addView(UiKit.statusLine(this@ReelActivity,
                                "${fmt.format(c.takenAt)} • ${"%.1f".format(c.sizeMb)} MB"))
                        })
                    }
                    status.text = "${clips.size} clip(s) from today."
                }
            }
        }
    }

    /**
     * Set on the main thread and cleared in the IO job's finally, so a failed build still allows a
     * retry.
     */
    private var building = false
    private fun buildReel() {
        // With no clips, or a build already running, the tap does nothing and shows no message.
        if (clips.isEmpty() || building) return
        building = true; status.text = "Building reel…"
        // The file list is captured before launching, so a later refresh can't change what this
        // build joins.
        val input = clips.map { it.file }
        scope.launch(Dispatchers.IO) {
            try {
                // The name has minute resolution, so two builds in the same minute get the same
                // file name.
                val out = File(app.mediaDir("vlogs"),
                    "reel_${SimpleDateFormat("yyyyMMdd_HHmm", Locale.US).format(System.currentTimeMillis())}.mp4")
                val r = ReelBuilder.concat(input, out)
                lastReel = r.outFile
                // With clipsUsed 3 and clipsSkipped 1 this reads "Reel saved: 3 clip(s) joined (1
                // skipped — different format)."
                val msg = "Reel saved: ${r.clipsUsed} clip(s) joined" +
                    (if (r.clipsSkipped > 0) " (${r.clipsSkipped} skipped — different format)" else "") + "."
                withContext(Dispatchers.Main) {
                    status.text = "Done — find it in the Journal."; showResult(msg)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) { status.text = "Reel failed: ${e.message}" }
            } finally { building = false }
        }
    }

    /** Re-check the RIFE model file and update the slow-motion panel. */
    fun refreshRifeStatus() {
        // Reads the model state fresh on every call, so it is safe to call again after a download.
        when (RifeModel.status(this)) {
            RifeModel.Status.READY -> {
                rifeStatus.text = "✓ RIFE model ready — slow motion runs fully on-device."
                rifeStatus.setTextColor(UiKit.green)
                // Once the model is ready, the download button stays disabled.
                rifeDlBtn.isEnabled = false
                rifeDlBtn.text = "Model downloaded"
            }
            RifeModel.Status.DOWNLOADING -> {
                rifeStatus.text = "Downloading RIFE model…"
                // The button text is left as it was, and only the status line changes.
                rifeDlBtn.isEnabled = false
            }
            RifeModel.Status.MISSING -> {
                rifeStatus.text = "RIFE model not downloaded yet — tap below on Wi-Fi."
                rifeDlBtn.isEnabled = true
            }
        }
    }

    private fun downloadRife() {
        // Disabled at once so a second tap can't start a parallel download.
        rifeDlBtn.isEnabled = false
        scope.launch(Dispatchers.IO) {
            val ok = RifeModel.downloadModel(this@ReelActivity) { done, total ->
                val pct = (done * 100 / total.coerceAtLeast(1)).toInt()
                // Each progress tick posts its own main-thread update, because the text view may
                // only be changed there.
                scope.launch(Dispatchers.Main) {
                    rifeStatus.text = "Downloading RIFE model… $pct%"
                }
            }
            withContext(Dispatchers.Main) {
                // On success the status is re-read, which switches the panel to its ready text.
                if (ok) refreshRifeStatus()
                else {
                    rifeStatus.text = "Download failed — check connection and retry."
                    rifeDlBtn.isEnabled = true
                    rifeDlBtn.text = "Retry download"
                }
            }
        }
    }

    /** 2x slow motion on the most recent of today's clips. */
    private fun slowMoLatest() {
        // A second tap during a run is ignored.
        if (slowMoBusy) return
        // The last entry is the newest, because refresh sorts by takenAt ascending.
        val clip = clips.lastOrNull() ?: run {
            rifeStatus.text = "No clips from today yet — record a trip first."
            return
        }
        // Without a READY model, this stops before any background work starts.
        if (RifeModel.status(this) != RifeModel.Status.READY) {
            rifeStatus.text = "Download the RIFE model first (above)."
            return
        }
        slowMoBusy = true
        rifeStatus.text = "Loading RIFE (this can take a minute)…"
        scope.launch(Dispatchers.IO) {
            try {
                // use() closes the interpolator whether slowDown returns or throws.
                RifeInterpolator(RifeModel.file(this@ReelActivity).absolutePath)
                    .use { rife ->
                        val out = File(app.mediaDir("vlogs"),
                            "slowmo_${SimpleDateFormat("yyyyMMdd_HHmm", Locale.US).format(System.currentTimeMillis())}.mp4")
                        // The progress value is shown as a fraction of 1, so 0.42 is shown as
                        // "42%".
                        val r = SlowMoBuilder.slowDown(clip.file, out, rife) { f ->
                            scope.launch(Dispatchers.Main) {
                                rifeStatus.text =
                                    "Interpolating… ${(f * 100).toInt()}% (${rife.providerName})"
                            }
                        }
                        // Overwrites any earlier reel, so Play and Share now target the slow-mo
                        // file.
                        lastReel = r.outFile
                        withContext(Dispatchers.Main) {
                            rifeStatus.text = "Done — find it in the Journal."
                            showResult("Slow-mo saved: ${r.inFrames} → ${r.outFrames} frames " +
                                "(${r.width}×${r.height}, ${r.provider}, video-only).")
                        }
                    }
            } catch (e: Exception) {
                // Any exception from loading, interpolating or writing ends up here, with its
                // message shown.
                withContext(Dispatchers.Main) { rifeStatus.text = "Slow-mo failed: ${e.message}" }
            } finally { slowMoBusy = false }
        }
    }

    /**
     * Replaces the previous result. Each button gets width 0 with weight 1, so the two split the
     * row, and the 4 dp inner margins leave an 8 dp gap.
     */
    fun showResult(msg: String) {
        resultCard.removeAllViews()
        resultCard.addView(UiKit.card(this).apply {
            setBackgroundColor(UiKit.paleCyan)
            addView(UiKit.label(this@ReelActivity, msg, UiKit.navy, true, 14f))
            addView(UiKit.space(this@ReelActivity, 8))
            addView(LinearLayout(this@ReelActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(UiKit.button(this@ReelActivity, "▶ Play", primary = true) { playReel() }.apply {
                    layoutParams = LinearLayout.LayoutParams(0, UiKit.dp(this@ReelActivity, 46), 1f)
                        .apply { setMargins(0, 0, UiKit.dp(this@ReelActivity, 4), 0) }
                })
                addView(UiKit.button(this@ReelActivity, "Share", primary = false) { shareReel() }.apply {
                    layoutParams = LinearLayout.LayoutParams(0, UiKit.dp(this@ReelActivity, 46), 1f)
                        .apply { setMargins(UiKit.dp(this@ReelActivity, 4), 0, 0, 0) }
                })
            }, UiKit.matchWidth(this@ReelActivity))
        }, UiKit.matchWidth(this))
        resultCard.addView(UiKit.space(this, 8))
    }

    /** Hands other apps a shareable content:// URI for the last result. */
    private fun reelUri(): Uri? {
        // Returns null when nothing has been produced yet or the file has since been removed.
        val f = lastReel ?: return null
        if (!f.exists()) return null
        // Copy into MediaStore (Movies/VISTA) so any player/share target can read it.
        return try {
            val values = ContentValues().apply {
                put(MediaStore.Video.Media.DISPLAY_NAME, f.name)
                put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
                put(MediaStore.Video.Media.RELATIVE_PATH, "${Environment.DIRECTORY_MOVIES}/VISTA")
            }
            // Each call inserts a new MediaStore entry, so Play and then Share make two copies.
            val uri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
                ?: return null
            // A copy that fails or finds no stream removes the entry, so no broken video is left.
            try {
                // A null stream throws here too, and the inner catch then deletes the new entry
                // before rethrowing.
                contentResolver.openOutputStream(uri)!!.use { out -> FileInputStream(f).use { it.copyTo(out) } }
            } catch (e: Exception) { contentResolver.delete(uri, null, null); throw e }
            // Any failure, including a rethrow from the copy, makes the function return null.
            uri
        } catch (e: Exception) { null }
    }

    // The copy runs on IO, so a large reel doesn't hold up the screen.
    private fun playReel() = scope.launch {
        // On null the status line shows the message and the coroutine returns before building an
        // intent.
        val uri = withContext(Dispatchers.IO) { reelUri() } ?: run { status.text = "Couldn't prepare the reel."; return@launch }
        val i = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "video/mp4")
            // The read grant lets the receiving app open the MediaStore URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        try {
            // startActivity throws when no app handles the intent, and the catch turns that into a
            // message.
            startActivity(i)
        } catch (e: Exception) {
            status.text = "No video player found."
        }
    }

    /**
     * Prepares the URI the same way as playReel, then sends it through the system chooser as an
     * EXTRA_STREAM attachment.
     */
    private fun shareReel() = scope.launch {
        val uri = withContext(Dispatchers.IO) { reelUri() } ?: run { status.text = "Couldn't prepare the reel."; return@launch }
        val i = Intent(Intent.ACTION_SEND).apply {
            type = "video/mp4"
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        try {
            startActivity(Intent.createChooser(i, "Share highlight reel"))
        } catch (e: Exception) {
            status.text = "Share failed."
        }
    }
}
