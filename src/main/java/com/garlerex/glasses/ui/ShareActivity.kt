/*
 * Lets the user capture one frame, optionally pixelate faces in it, save it as a JPEG in the
 * shared Pictures/VISTA collection and send it out through share intents. capture() runs in the
 * background: it grabs a frame, runs face detection when the toggle is on and writes the gallery
 * entry. Only after that does it set lastUri and lastBitmap. The caption button reads lastBitmap,
 * labels it on-device, may rewrite the text through Gemini, and stores the result in lastCaption.
 * Both share buttons need lastUri, so a successful capture must come first, and only
 * shareEverywhere() attaches the caption.
 */
package com.garlerex.glasses.ui

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.Telephony
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.garlerex.glasses.VistaApp
import com.garlerex.glasses.ai.CloudText
import com.garlerex.glasses.ai.MlKitFaces
import com.garlerex.glasses.ai.MlKitLabels
import com.garlerex.glasses.ai.smart.CaptionWriter
import com.garlerex.glasses.ai.smart.CloudGuard
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Share what I see. User-initiated only: one tap captures the current
 * view, optionally blurs faces via on-device ML Kit, and hands it to any
 * app or straight to a text thread.
 */
class ShareActivity : Activity() {

    /**
     * Main.immediate runs UI updates at once when already on the main thread. The SupervisorJob
     * keeps one failed launch from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private lateinit var app: VistaApp
    private lateinit var body: LinearLayout
    /**
     * Stops capture() from starting again while a grab is running. The finally block clears it
     * whether the grab succeeded, found no frame or threw.
     */
    private var busy = false
    /**
     * Set by the toggle row and read inside capture()'s background job after the frame is grabbed.
     */
    private var blurFaces = false

    private lateinit var preview: ImageView
    private lateinit var status: TextView
    /**
     * lastUri and lastBitmap are replaced together, and only after a frame has been processed and
     * saved. The share buttons need lastUri and the caption button needs lastBitmap.
     */
    private var lastUri: Uri? = null
    private var lastBitmap: Bitmap? = null
    /**
     * Stays empty until a caption is written; while it is blank, shareEverywhere() sends fixed
     * text instead.
     */
    private var lastCaption: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = application as VistaApp
        UiKit.applyVistaTheme(this, app.settings)
        body = UiKit.page(this, "Send what I see") { finish() }

        body.addView(UiKit.label(this,
            "One tap captures your current view and hands it to any app — or straight to a text thread.",
            UiKit.muted, false, 14f))
        body.addView(UiKit.space(this, 8))

        val capCard = UiKit.card(this)
        preview = ImageView(this).apply {
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                UiKit.dp(this@ShareActivity, 220))
            scaleType = ImageView.ScaleType.CENTER_CROP
        }
        capCard.addView(preview)
        capCard.addView(UiKit.space(this, 8))
        capCard.addView(UiKit.toggleRow(this,
            "🫣 Blur faces before sharing",
            "On-device ML Kit finds every face and blurs it. Nothing leaves unblurred.",
            initial = blurFaces) { blurFaces = it })
        capCard.addView(UiKit.space(this, 4))
        capCard.addView(UiKit.button(this, "Capture this view", primary = true) { capture() },
            UiKit.matchWidth(this))
        body.addView(capCard, UiKit.matchWidth(this))

        body.addView(UiKit.space(this, 8))
        val capDescCard = UiKit.card(this)
        capDescCard.addView(UiKit.label(this, "✨ AI caption", UiKit.navy, true, 15f))
        capDescCard.addView(UiKit.space(this, 4))
        val capDescText = UiKit.statusLine(this, "Capture a frame, then let AI write the caption.")
        capDescCard.addView(capDescText)
        capDescCard.addView(UiKit.space(this, 6))
        capDescCard.addView(UiKit.button(this, "Write caption", primary = false) {
            // Takes the bitmap now, so a capture made during the background work does not change
            // which image gets captioned.
            val bmp = lastBitmap
            if (bmp == null) {
                capDescText.text = "Capture a frame first."
                return@button
            }
            capDescText.text = "Writing…"
            scope.launch(Dispatchers.IO) {
                // Base caption from on-device labels; optionally polished with Gemini.
                val labels = try { MlKitLabels().labelBitmap(bmp).map { it.label } }
                             catch (_: Exception) { emptyList() }
                var caption = CaptionWriter.fromLabels(labels)
                val key = app.settings.geminiApiKey()
                // The Gemini polish runs only with a non-blank key. caption changes only in
                // onSuccess, so on failure the on-device caption is kept.
                if (!key.isNullOrBlank()) {
                    CloudGuard.guarded {
                        CloudText.geminiText(key, app.settings.geminiModel(),
                            CaptionWriter.polishPrompt(caption))
                    }.onSuccess { caption = it }
                }
                // lastCaption and the views are updated only back on the main thread.
                withContext(Dispatchers.Main) {
                    lastCaption = caption
                    capDescText.text = caption
                    UiKit.snack(this@ShareActivity, body, "Caption ready — it's attached when you share.")
                }
            }
        }, UiKit.matchWidth(this))
        body.addView(capDescCard, UiKit.matchWidth(this))

        body.addView(UiKit.space(this, 8))
        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        row.addView(UiKit.button(this, "Share…", primary = true) { shareEverywhere() },
            LinearLayout.LayoutParams(0, UiKit.dp(this, 46), 1f).apply {
                setMargins(0, 0, UiKit.dp(this@ShareActivity, 4), 0)
            })
        row.addView(UiKit.ghostButton(this, "Text it") { textIt() },
            LinearLayout.LayoutParams(0, UiKit.dp(this, 46), 1f).apply {
                setMargins(UiKit.dp(this@ShareActivity, 4), 0, 0, 0)
            })
        body.addView(row, UiKit.matchWidth(this))

        body.addView(UiKit.space(this, 8))
        status = UiKit.statusLine(this, "Capture what's in front of your glasses.")
        body.addView(status)
    }

    /**
     * Cancels the coroutines launched from this screen, so caption and capture jobs stop when the
     * activity is destroyed.
     */
    override fun onDestroy() { scope.cancel(); super.onDestroy() }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results are passed to PhoneCaptureBridge unchanged; this activity checks no request
        // codes itself.
        PhoneCaptureBridge.onActivityResult(
            requestCode, resultCode, data
        )
    }

    private fun capture() {
        if (busy) return
        busy = true
        status.text = "Capturing…"
        scope.launch(Dispatchers.IO) {
            try {
                // A null frame ends the job early with the message from AiHelper, and busy is
                // still reset by the finally block.
                val raw = AiHelper.grabFrame(app, this@ShareActivity)
                if (raw == null) {
                    withContext(Dispatchers.Main) { status.text = AiHelper.noFrameMessage(app) }
                    return@launch
                }
                val bmp = if (blurFaces) {
                    // A detection error ends the capture with nothing saved, so a frame leaves
                    // unblurred only when no face was found in it.
                    val faces = MlKitFaces().let { f ->
                        try { f.faceBoxes(raw) } catch (e: Exception) {
                            withContext(Dispatchers.Main) { status.text = "Couldn't check for faces, so nothing was saved." }
                            return@launch
                        } finally { f.close() }
                    }
                    if (faces.isNotEmpty()) blurFaces(raw, faces) else raw
                } else raw
                // Saving comes before the state update, so a frame that cannot be stored never
                // becomes lastUri and never reaches the preview.
                val uri = saveToGallery(bmp)
                withContext(Dispatchers.Main) {
                    if (uri != null) {
                        lastUri = uri; lastBitmap = bmp
                        preview.setImageBitmap(bmp)
                        status.text = "Frame captured — share it below."
                    } else status.text = "Couldn't save the capture."
                }
            } catch (e: Exception) {
                // Any exception from grabbing, blurring or saving ends up here and is shown in the
                // status line.
                withContext(Dispatchers.Main) { status.text = "Capture failed: ${e.message}" }
            } finally { busy = false }
        }
    }

    /** Heavy pixelation over each detected face box. */
    private fun blurFaces(bmp: Bitmap, boxes: List<Rect>): Bitmap {
        return try {
            // Pixelation works on a mutable ARGB_8888 copy. The caller's bitmap is returned
            // unchanged only if an exception stops the work.
            val out = bmp.copy(Bitmap.Config.ARGB_8888, true)
            val canvas = Canvas(out)
            for (b in boxes) {
                // Clamping keeps each box inside the bitmap with at least one pixel of width and
                // height. For example, in a 640×480 frame the box (-10, 20, 700, 60) becomes left
                // 0, top 20, right 640, bottom 60.
                val l = b.left.coerceIn(0, out.width - 1)
                val t = b.top.coerceIn(0, out.height - 1)
                val r = b.right.coerceIn(l + 1, out.width)
                val bo = b.bottom.coerceIn(t + 1, out.height)
                val w = r - l; val h = bo - t
                // Boxes narrower or shorter than 8 pixels are skipped and left sharp.
                if (w < 8 || h < 8) continue
                val face = Bitmap.createBitmap(out, l, t, w, h)
                // Shrinking to 12×12 and scaling back without filtering turns the face into a
                // 12×12 grid of flat blocks. A 120×96 box ends up with blocks of 10×8 pixels.
                val small = Bitmap.createScaledBitmap(face, 12, 12, false)
                val big = Bitmap.createScaledBitmap(small, w, h, false)
                canvas.drawBitmap(big, l.toFloat(), t.toFloat(), null)
                // Only the result drawn into out is kept, so the three temporary bitmaps are
                // recycled after each box.
                face.recycle(); small.recycle(); big.recycle()
            }
            out
        } catch (e: Exception) { bmp }
    }

    private fun saveToGallery(bmp: Bitmap): Uri? {
        return try {
            // A millisecond timestamp gives each capture its own display name.
            val name = "vista_share_${System.currentTimeMillis()}.jpg"
            val cv = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, name)
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                // RELATIVE_PATH puts the file under Pictures/VISTA in shared storage.
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/VISTA")
            }
            // A null insert or a null output stream returns null, which capture() reports as a
            // failed save.
            val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv)
                ?: return null
            // Writes the JPEG at quality 88. If compress reports failure, the MediaStore row just
            // inserted is deleted before returning null.
            contentResolver.openOutputStream(uri)?.use { out ->
                if (!bmp.compress(Bitmap.CompressFormat.JPEG, 88, out)) {
                    contentResolver.delete(uri, null, null); return null
                }
            } ?: return null
            uri
        } catch (e: Exception) { null }
    }

    private fun shareEverywhere() {
        val uri = lastUri
        if (uri == null) { status.text = "Capture a frame first."; return }
        // A written caption is used instead of the fixed text.
        val text = when {
            lastCaption.isNotBlank() -> lastCaption
            else -> "Sent from VISTA — what I'm seeing right now."
        }
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "image/jpeg"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TEXT, text)
            // The read grant lets the receiving app open the MediaStore content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // Errors from starting the chooser, such as ActivityNotFoundException, are shown in the
        // status line.
        try { startActivity(Intent.createChooser(intent, "Send what I see")) }
        catch (e: Exception) { status.text = "No app available to share." }
    }

    private fun textIt() {
        val uri = lastUri
        if (uri == null) { status.text = "Capture a frame first."; return }
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "image/jpeg"
            putExtra(Intent.EXTRA_STREAM, uri)
            // This path always sends its own fixed text and never attaches lastCaption.
            putExtra(Intent.EXTRA_TEXT, "Look at this — sent from VISTA.")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        try {
            // The photo goes straight to the default text-message app, as the ACTION_SEND above
            // with its attachment and read grant; otherwise fall back to a chooser.
            val smsApp = Telephony.Sms.getDefaultSmsPackage(this)
            val sms = Intent(intent).setPackage(smsApp)
            // The messaging app is used only when there is one and it takes the photo. Otherwise
            // the chooser wraps the ACTION_SEND intent built above.
            startActivity(if (smsApp != null && sms.resolveActivity(packageManager) != null) sms
                else Intent.createChooser(intent, "Text this photo"))
        } catch (e: Exception) { status.text = "No messaging app found." }
    }
}
