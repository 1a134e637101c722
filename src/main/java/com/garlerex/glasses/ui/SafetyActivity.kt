package com.garlerex.glasses.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.FileProvider
import com.garlerex.glasses.VistaApp
import com.garlerex.glasses.ai.Lenses
import com.garlerex.glasses.service.VistaService
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Safety controls: arm/disarm fall detection, emergency contact, manual SOS,
 * and the monitoring foreground service.
 */
class SafetyActivity : Activity() {

    private lateinit var app: VistaApp
    private lateinit var status: TextView
    /**
     * Runs on the main thread. The SupervisorJob keeps one failed launch from cancelling the
     * others. The walk-me-home request and the SOS photo lookup both run here, and onDestroy
     * cancels them when the screen goes away.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private lateinit var body: LinearLayout
    /**
     * Starts true and is flipped only by the SOS card's toggle. It is read when the SOS button is
     * pressed. It is not saved, so a recreated activity goes back to true.
     */
    private var attachPhoto = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = application as VistaApp
        UiKit.applyVistaTheme(this, app.settings)

        // The lambda passed here calls finish(). Each card below is appended to this layout in
        // turn, so the on-screen order follows the order of the addView calls in this method.
        body = UiKit.page(this, "Safety") { finish() }

        body.addView(UiKit.label(this,
            "Fall detection alerts your emergency contact by SMS with your GPS location. Walk-me-home narrates the way with your location.",
            UiKit.muted, false, 14f))
        body.addView(UiKit.space(this, 8))

        // --- Manual SOS (one-tap emergency, with optional photo) ---
        val sosCard = UiKit.card(this)
        sosCard.addView(UiKit.sectionTitle(this, "Manual SOS"))
        sosCard.addView(UiKit.label(this,
            "One tap texts your emergency contact your GPS location immediately — for when you can still reach your phone.",
            UiKit.muted, false, 13f))
        sosCard.addView(UiKit.space(this, 4))
        sosCard.addView(UiKit.toggleRow(this, "📷 Attach latest photo",
            "Your most recent capture is offered as shareable evidence alongside the SMS.",
            attachPhoto) { attachPhoto = it })
        sosCard.addView(UiKit.space(this, 6))
        // Like every click handler here, this one uses status, which is not assigned until the end
        // of onCreate. That works because taps arrive only after onCreate returns. Any code in
        // onCreate that touches status before that assignment would throw
        // UninitializedPropertyAccessException.
        sosCard.addView(UiKit.button(this, "🆘 Send SOS now", primary = true) {
            sendSosWithPhoto()
        }, UiKit.matchWidth(this))
        body.addView(sosCard, UiKit.matchWidth(this))
        body.addView(UiKit.space(this, 8))

        // --- Emergency contact ---
        val contactCard = UiKit.card(this)
        contactCard.addView(UiKit.sectionTitle(this, "Emergency contact"))
        val phoneField: EditText = UiKit.input(this, "Phone number (e.g. +1 555 123 4567)")
        // Pre-fills the field with the stored number, so pressing Save without edits keeps the
        // same value.
        phoneField.setText(app.settings.emergencyPhone())
        contactCard.addView(phoneField, UiKit.matchWidth(this))
        contactCard.addView(UiKit.space(this, 8))
        contactCard.addView(UiKit.button(this, "Save contact", primary = true) {
            // Trimming turns a whitespace-only entry into a blank one, so it is reported as
            // cleared rather than saved.
            val num = phoneField.text.toString().trim()
            // A blank number is still saved and reported as "cleared"; the name set in Settings stays.
            app.settings.setEmergencyContact(app.settings.emergencyName(), num)
            status.text = if (num.isBlank()) "Contact cleared." else "Saved: $num"
        }, UiKit.matchWidth(this))
        contactCard.addView(UiKit.space(this, 8))
        // Declared first and assigned next so the click lambda can relabel the very button it
        // belongs to.
        lateinit var armBtn: TextView
        armBtn = UiKit.button(this,
            if (app.safety.isArmed()) "Disarm fall detection" else "Arm fall detection",
            primary = true) {
            // Reads the current state from app.safety on every tap instead of caching it, so the
            // toggle and label follow whatever the safety component holds.
            val nowArmed = !app.safety.isArmed()
            app.safety.setArmed(nowArmed)
            armBtn.text = if (nowArmed) "Disarm fall detection" else "Arm fall detection"
            status.text = if (nowArmed)
                "Fall detection ARMED — your emergency contact gets an SMS with GPS if you don't respond."
            else "Fall detection disarmed."
        }
        contactCard.addView(armBtn, UiKit.matchWidth(this))
        body.addView(contactCard, UiKit.matchWidth(this))
        body.addView(UiKit.space(this, 8))

        // --- Monitoring service ---
        val svcCard = UiKit.card(this)
        svcCard.addView(UiKit.sectionTitle(this, "Monitoring service"))
        svcCard.addView(UiKit.label(this,
            "Trip recording, GPS, and fall detection run in a foreground service.",
            UiKit.muted, false, 13f))
        svcCard.addView(UiKit.space(this, 8))
        val start = UiKit.button(this, "Start monitoring", primary = true) {
            // Any exception from VistaService.start is caught and its message shown, so a failure
            // leaves this screen open instead of ending the activity.
            try {
                VistaService.start(this)
                status.text = "Monitoring service starting."
            } catch (e: Exception) {
                status.text = "Couldn't start: ${e.message}"
            }
        }
        val stop = UiKit.button(this, "Stop monitoring", primary = false) {
            try {
                VistaService.stop(this)
                status.text = "Monitoring service stopping."
            } catch (e: Exception) {
                status.text = "Couldn't stop: ${e.message}"
            }
        }
        svcCard.addView(start, UiKit.matchWidth(this))
        svcCard.addView(UiKit.space(this, 6))
        svcCard.addView(stop, UiKit.matchWidth(this))
        body.addView(svcCard, UiKit.matchWidth(this))
        body.addView(UiKit.space(this, 8))

        // --- Walk me home: Lens-describe surroundings ---
        val whCard = UiKit.card(this)
        whCard.addView(UiKit.sectionTitle(this, "Walk me home"))
        whCard.addView(UiKit.label(this,
            "Narrates your immediate surroundings and the safest next steps.",
            UiKit.muted, false, 13f))
        whCard.addView(UiKit.space(this, 8))
        whCard.addView(UiKit.button(this, "Start walk-me-home", primary = true) {
            // Runs on the main-thread scope. Only the frame grab is moved to the IO dispatcher. A
            // null frame shows AiHelper's message and stops before any lens request. Otherwise the
            // answer and the model name go to the status line, and the answer alone is spoken.
            scope.launch {
                val bmp = withContext(Dispatchers.IO) { AiHelper.grabFrame(app, this@SafetyActivity) }
                if (bmp == null) { status.text = AiHelper.noFrameMessage(app); return@launch }
                val (desc, model) = AiHelper.askLens(app, bmp, Lenses.GENERAL,
                    "I am walking and want to get home safely. Describe the immediate surroundings and the safest next steps.")
                status.text = "$desc (via $model)"
                AiHelper.speak(app, desc)
            }
        }, UiKit.matchWidth(this))
        body.addView(whCard, UiKit.matchWidth(this))
        body.addView(UiKit.space(this, 8))

        // Created last so it sits at the bottom of the page. Its first text reflects the armed
        // state at the moment the screen opens.
        status = UiKit.statusLine(this, "Fall detection is currently " +
            (if (app.safety.isArmed()) "ARMED" else "disarmed") + ".")
        body.addView(status)

    }

    override fun onDestroy() {
        // Cancels any running walk-me-home request or photo lookup, so none of them updates views
        // after the activity is destroyed.
        scope.cancel()
        super.onDestroy()
    }

    /**
     * Send the SOS SMS, then — if the user opted in and has a recent photo —
     * open a share sheet with it as evidence.
     */
    private fun sendSosWithPhoto() {
        val number = app.settings.emergencyPhone()
        // Checks the stored number, not the text field, so a number typed but not saved does not
        // count.
        if (number.isBlank()) {
            status.text = "Save an emergency contact first."
            return
        }
        UiKit.haptic(this, status)
        // If sendSosNow throws, the method returns here and never looks for a photo.
        try {
            app.safety.sendSosNow()
        } catch (e: Exception) {
            status.text = "Couldn't send SOS: ${e.message}"
            return
        }
        // Says "sending" because the outcome of the SMS is not awaited in this method.
        status.text = "SOS sending by SMS…"

        // With the toggle off, the SMS is the whole SOS.
        if (!attachPhoto) return

        // Fetch the most recent capture and offer it via share (off the main thread).
        scope.launch(Dispatchers.IO) {
            // Any exception from the store becomes null and is treated like having no photo.
            // takeIf drops paths that are not existing regular files.
            val photo = try { app.store.recentPhotos(limit = 1).firstOrNull() } catch (e: Exception) { null }
            val file = photo?.path?.let { File(it) }?.takeIf { it.isFile }
            // Switches back to the main thread for the status updates and startActivity.
            withContext(Dispatchers.Main) {
                if (file == null) {
                    status.text = "SOS sent by SMS — no photo found to attach."
                    return@withContext
                }
                try {
                    // The authority is the package name plus ".fileprovider" and must match the
                    // provider declared for the app. FileProvider throws for files outside its
                    // configured paths, and that exception lands in the catch below.
                    val uri = FileProvider.getUriForFile(
                        this@SafetyActivity, "$packageName.fileprovider", file
                    )
                    val share = Intent(Intent.ACTION_SEND).apply {
                        // The type is always image/jpeg, whatever the file actually holds.
                        type = "image/jpeg"
                        putExtra(Intent.EXTRA_STREAM, uri)
                        putExtra(Intent.EXTRA_TEXT, "VISTA SOS — my latest photo for context.")
                        // Without this grant, the app chosen in the sheet could not read the
                        // content URI.
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    // A chooser is always shown, even when only one app can take the share.
                    startActivity(Intent.createChooser(share, "Send SOS photo via…"))
                    status.text = "SOS sent — choose an app to send the photo."
                } catch (e: Exception) {
                    status.text = "SOS sent by SMS; photo share failed: ${e.message}"
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is handed to PhoneCaptureBridge after the default handling. No requestCode
        // is filtered out here.
        PhoneCaptureBridge.onActivityResult(requestCode, resultCode, data)
    }
}
