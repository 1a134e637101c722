/*
 * Records microphone audio into m4a files in app storage, lists them newest first, and lets the
 * user play, delete or transcribe each one. A single button drives recording: toggleRecord either
 * stops the active recorder or, once RECORD_AUDIO is granted, starts a new one. stopRecord keeps
 * or discards the file and calls render, which rebuilds the whole list from disk. The fields
 * recorder, currentFile and player track what is active, and play stops any earlier playback, so
 * only one player exists at a time. Transcription reads the file on the IO dispatcher inside a
 * scope that onDestroy cancels, then writes the result to that row's status line.
 */
package com.garlerex.glasses.ui

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.garlerex.glasses.VistaApp
import com.garlerex.glasses.ai.CloudText
import com.garlerex.glasses.ai.smart.CloudGuard
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.io.readBytes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class VoiceMemoActivity : Activity() {
    /**
     * With a SupervisorJob, a failing child coroutine does not cancel its siblings or the scope,
     * and the single cancel in onDestroy stops every pending transcription.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private lateinit var app: VistaApp
    /**
     * A non-null recorder is the only sign that recording is in progress, and toggleRecord
     * branches on it.
     */
    private var recorder: MediaRecorder? = null
    private var player: MediaPlayer? = null
    private lateinit var recBtn: TextView
    private lateinit var recStatus: TextView
    private lateinit var host: LinearLayout
    private val fmt = SimpleDateFormat("MMM d, h:mm a", Locale.US)
    /**
     * The file the active recorder is writing; stopRecord takes it and clears it.
     */
    private var currentFile: File? = null

    /**
     * Called on every access, so the folder is created on first use; mkdirs just returns false
     * when the folder already exists.
     */
    private fun dir(): File = File(filesDir, "voice_memos").apply { mkdirs() }

    /**
     * listFiles returns null if the folder cannot be listed, and orEmpty turns that into an empty
     * list, so render shows its empty state.
     */
    private fun memos(): List<File> =
        dir().listFiles { f -> f.extension == "m4a" }?.sortedByDescending { it.lastModified() }.orEmpty()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = application as VistaApp
        UiKit.applyVistaTheme(this, app.settings)

        val body = UiKit.page(this, "Voice memos") { finish() }
        body.addView(
            UiKit.label(
                this,
                "Record thoughts on the trail. Transcription uses your Gemini key when saved.",
                UiKit.muted,
                false,
                14f
            )
        )
        body.addView(UiKit.space(this, 8))

        val rec = UiKit.card(this)
        recStatus =
            UiKit.statusLine(this, "Tap record and talk — hands-free journaling.")
        rec.addView(recStatus)
        rec.addView(UiKit.space(this, 8))
        recBtn = UiKit.button(this, "● Record", true) { toggleRecord() }
        rec.addView(recBtn, UiKit.matchWidth(this))
        body.addView(rec, UiKit.matchWidth(this))

        body.addView(UiKit.space(this, 8))
        body.addView(UiKit.sectionTitle(this, "Memos"))
        host = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        body.addView(host, UiKit.matchWidth(this))
        // render writes into host, so host must be assigned before this call.
        render()
    }

    private fun toggleRecord() {
        if (recorder != null) {
            stopRecord()
            return
        }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // Request code 42 is matched in onRequestPermissionsResult, so recording starts from
            // that callback and not here.
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 42)
            return
        }
        startRecord()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty grantResults array, as when the request is interrupted, gives null from
        // firstOrNull, so nothing starts.
        if (requestCode == 42 && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
            startRecord()
        }
    }

    private fun startRecord() {
        // The millisecond timestamp keeps names unique, and the m4a extension is what memos
        // filters on.
        val f = File(dir(), "memo_${System.currentTimeMillis()}.m4a")
        val rec = MediaRecorder().let { r ->
            try {
                // MediaRecorder needs this order: the source, then the format before the encoder,
                // then the output file, then prepare before start. Any exception along the way
                // releases the recorder and turns rec into null.
                r.apply {
                    setAudioSource(MediaRecorder.AudioSource.MIC)
                    setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                    setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                    setOutputFile(f.absolutePath)
                    prepare()
                    start()
                }
            } catch (e: Exception) {
                r.release()
                null
            }
        }
        if (rec == null) {
            UiKit.snack(this, findViewById(android.R.id.content), "Couldn't start recording.")
            return
        }
        recorder = rec
        currentFile = f
        recBtn.text = "■ Stop"
        recStatus.text = "Recording… speak freely."
        UiKit.haptic(this, recBtn)
    }

    private fun stopRecord() {
        // stop can throw when no valid audio was captured, for example right after start; it is
        // swallowed so release still runs and the size check below decides.
        try { recorder?.stop() } catch (e: Exception) {}
        try { recorder?.release() } catch (e: Exception) {}
        recorder = null
        recBtn.text = "● Record"
        val f = currentFile
        currentFile = null
        // Recordings of 1 KB or less are treated as accidental taps
        if (f != null && f.length() > 1024) {
            recStatus.text = "Saved."
            UiKit.snack(this, findViewById(android.R.id.content), "Memo saved.")
        } else {
            f?.delete()
            recStatus.text = "Too short — discarded."
        }
        render()
    }

    private fun render() {
        // Every call discards all rows and rebuilds them, so added or deleted files show up after
        // any render.
        host.removeAllViews()
        val list = memos()
        if (list.isEmpty()) {
            host.addView(
                UiKit.emptyState(
                    this,
                    "🎙",
                    "No memos yet",
                    "Record your first trail thought with the button above."
                )
            )
            return
        }
        for (f in list) {
            val row = UiKit.card(this)
            val top = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }
            top.addView(
                UiKit.label(
                    this,
                    "🎙 ${fmt.format(Date(f.lastModified()))}",
                    UiKit.ink,
                    true,
                    14f
                ).apply {
                    // A width of 0, a height of WRAP_CONTENT and a weight of 1 let the date
                    // fill the spare space, which pushes the size label to the right edge.
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                }
            )
            top.addView(
                UiKit.label(
                    this,
                    "${f.length() / 1024} KB",
                    UiKit.muted,
                    false,
                    12f
                )
            )
            row.addView(top)
            // Each row gets its own status line, which the Transcribe closure captures as its
            // output target.
            val out = UiKit.statusLine(this, "")
            row.addView(out)
            row.addView(UiKit.space(this, 6))
            val actions = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
            actions.addView(
                UiKit.button(this, "▶ Play", false) { play(f) },
                LinearLayout.LayoutParams(0, UiKit.dp(this, 46), 1f).apply {
                    setMargins(0, 0, UiKit.dp(this@VoiceMemoActivity, 4), 0)
                }
            )
            actions.addView(
                UiKit.button(this, "✨ Transcribe", false) { transcribe(f, out) },
                LinearLayout.LayoutParams(0, UiKit.dp(this, 46), 1f).apply {
                    setMargins(UiKit.dp(this@VoiceMemoActivity, 4), 0, UiKit.dp(this@VoiceMemoActivity, 4), 0)
                }
            )
            actions.addView(
                UiKit.button(this, "Delete", false) {
                    // Stops whatever is playing, not only this file, before the file is removed.
                    stopPlay()
                    f.delete()
                    render()
                },
                LinearLayout.LayoutParams(0, UiKit.dp(this, 46), 1f).apply {
                    setMargins(UiKit.dp(this@VoiceMemoActivity, 4), 0, 0, 0)
                }
            )
            row.addView(actions, UiKit.matchWidth(this))
            row.layoutParams = UiKit.matchWidth(this).apply {
                setMargins(0, UiKit.dp(this@VoiceMemoActivity, 4), 0, UiKit.dp(this@VoiceMemoActivity, 4))
            }
            host.addView(row)
        }
    }

    private fun play(f: File) {
        // Releases any earlier player first, which keeps at most one MediaPlayer alive.
        stopPlay()
        try {
            MediaPlayer().apply {
                // Held at once, so a file that fails to play is still released by stopPlay.
                player = this
                setDataSource(f.absolutePath)
                prepare()
                start()
                // When playback ends, the player releases itself through stopPlay.
                setOnCompletionListener { stopPlay() }
            }
        } catch (e: Exception) {
            stopPlay()
            UiKit.snack(this, findViewById(android.R.id.content), "Couldn't play this memo.")
        }
    }

    private fun stopPlay() {
        try { player?.stop() } catch (e: Exception) {}
        try { player?.release() } catch (e: Exception) {}
        player = null
    }

    private fun transcribe(f: File, out: TextView) {
        val key = app.settings.geminiApiKey()
        // The key is checked on the main thread so a missing key is reported at once, without
        // starting a coroutine.
        if (key.isNullOrBlank()) {
            out.text = "Save a Gemini key in Settings → AI providers for transcription."
            return
        }
        out.text = "Transcribing…"
        scope.launch(Dispatchers.IO) {
            val bytes = try { f.readBytes() } catch (e: Exception) { null }
            // The cap is 18 × 1024 × 1024 = 18,874,368 bytes; a larger file or a failed read ends
            // the coroutine before any upload.
            if (bytes == null || bytes.size > 18 * 1024 * 1024) {
                withContext(Dispatchers.Main) { out.text = "File unreadable or over 18 MB." }
                return@launch
            }
            // The call goes through CloudGuard.guarded, whose value is read through onSuccess and
            // onFailure.
            val r = CloudGuard.guarded {
                CloudText.geminiAudio(
                    key,
                    app.settings.geminiModel(),
                    bytes,
                    "audio/mp4",
                    "Transcribe this voice memo, then add a one-line summary after '---'."
                )
            }
            // Views may only be changed on the main thread, so the result is posted back here.
            withContext(Dispatchers.Main) {
                r.onSuccess {
                    out.text = it
                    CloudGuard.remember("voicememo", it)
                }
                // The error text passes through CloudGuard.redact before it is shown; a null
                // message becomes an empty string.
                r.onFailure { out.text = "Transcription failed: ${CloudGuard.redact(it.message ?: "")}" }
            }
        }
    }

    override fun onDestroy() {
        // An active recorder is stopped, which finishes its file, and released directly, without
        // stopRecord, so there is no re-render while the activity is destroyed. A file that can't
        // be finished is deleted rather than left unplayable in the list.
        try { recorder?.stop() } catch (e: Exception) { currentFile?.delete() }
        try { recorder?.release() } catch (e: Exception) {}
        stopPlay()
        // Cancelling the scope stops unfinished transcriptions from writing into views of a
        // destroyed activity.
        scope.cancel()
        super.onDestroy()
    }
}
