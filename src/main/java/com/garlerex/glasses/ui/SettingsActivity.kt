/*
 * Builds the settings screen as one scrolling page of cards whose controls read from and write to
 * SettingsStore. Toggles and choice buttons save at once and call render to rebuild the whole
 * page. Text fields save only when their Save button is tapped. Key tests and the update flow run
 * on a main-thread coroutine scope that is cancelled in onDestroy. Updates move through check,
 * download and install: pendingUpdate and downloadedApk carry results between the steps, and
 * showUpdateUi replays the last update state onto the views a re-render creates.
 */
package com.garlerex.glasses.ui

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.garlerex.glasses.VistaApp
import com.garlerex.glasses.ai.testCloudKey
import com.garlerex.glasses.data.SettingsStore
import com.garlerex.glasses.ui.UiKit.applyVistaTheme
import com.garlerex.glasses.ui.UiKit.button
import com.garlerex.glasses.ui.UiKit.card
import com.garlerex.glasses.ui.UiKit.dp
import com.garlerex.glasses.ui.UiKit.green
import com.garlerex.glasses.ui.UiKit.ink
import com.garlerex.glasses.ui.UiKit.input
import com.garlerex.glasses.ui.UiKit.label
import com.garlerex.glasses.ui.UiKit.matchWidth
import com.garlerex.glasses.ui.UiKit.muted
import com.garlerex.glasses.ui.UiKit.navy
import com.garlerex.glasses.ui.UiKit.page
import com.garlerex.glasses.ui.UiKit.segmented
import com.garlerex.glasses.ui.UiKit.settingsSection
import com.garlerex.glasses.ui.UiKit.space
import com.garlerex.glasses.ui.UiKit.statusLine
import com.garlerex.glasses.ui.UiKit.toggleRow
import com.garlerex.glasses.update.AppUpdater
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Settings — appearance, AI providers (Gemini/Muse keys + free-tier model
 * selection), safety, voice, about, and in-app updates.
 */
class SettingsActivity : Activity() {
    /**
     * SupervisorJob keeps one failed key test or update job from cancelling the other jobs in the
     * scope. Main.immediate lets the code after each suspending call write to views directly.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Replaced on every render by a fresh page, so views from earlier renders are dropped rather
     * than updated.
     */
    private lateinit var body: LinearLayout
    private lateinit var app: VistaApp
    /**
     * Assigned in onCreate before the first render; every section reads its current value from
     * here.
     */
    lateinit var settings: SettingsStore
    /**
     * Text colour for a failed key test; a passing test uses green.
     */
    val keyErrorRed = Color.rgb(176, 42, 42)
    /**
     * updStatus and updButton are reassigned on each render. Coroutines read these fields when
     * they write, not when they start, so late results land on the visible views.
     */
    private lateinit var updStatus: TextView
    private lateinit var updButton: TextView
    /**
     * Set when a check finds an update. Once it is non-null, render replays the saved update state
     * instead of starting another check.
     */
    private var pendingUpdate: AppUpdater.FlavorUpdate? = null
    /**
     * Set only after a download succeeds; startUpdateInstall does nothing while it is null.
     */
    private var downloadedApk: File? = null
    /** Shows the latest update state again on a re-rendered page. */
    private var showUpdateUi: (() -> Unit)? = null

    /**
     * app and settings must be assigned before applyVistaTheme and render, because both read the
     * store.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = application as VistaApp
        settings = app.settings
        applyVistaTheme(settings)
        render()
    }

    /**
     * Cancelling stops running key tests and update jobs, so they do not write to views after the
     * activity is gone.
     */
    override fun onDestroy() { scope.cancel(); super.onDestroy() }


    /**
     * Checks the typed, trimmed key, not the saved one. Any providerId other than "gemini" is
     * labelled Muse. The button is relabelled and made unclickable until the result arrives, then
     * restored. The model passed is the one saved in the store at launch time.
     */
    private fun testKey(providerId: String, btn: TextView, field: EditText, status: TextView) {
        val name = if (providerId == "gemini") "Gemini" else "Muse"
        val key = field.text.toString().trim()
        // A blank field never reaches the network; it only shows a hint in the muted colour.
        if (key.isBlank()) { status.setTextColor(muted); status.text = "Paste a key first."; return }
        // Making the button unclickable blocks a second tap from starting an overlapping test on
        // the same field.
        btn.text = "Testing…"; btn.isClickable = false
        status.setTextColor(muted); status.text = "Testing $name key…"
        scope.launch {
            val result = testCloudKey(providerId, key, settings.geminiModel())
            btn.text = "Test $name key"; btn.isClickable = true
            // For example, ok with latencyMs 340 shows "✓ Key works (~340ms)"; a failure shows the
            // result's message after "✗".
            status.text = if (result.ok) "✓ Key works (~${result.latencyMs}ms)" else "✗ ${result.message}"
            status.setTextColor(if (result.ok) green else keyErrorRed)
        }
    }

    /**
     * Each section follows the same pattern: build a card, add labels, inputs and button rows,
     * then append the card to body. In choice rows, the selected option gets a "● " prefix and the
     * selected flag, and tapping any option saves its id and calls render.
     */
    private fun render() {
        // render rebuilds every view from the stored settings. Any text typed but not yet saved
        // (name, keys, emergency contact) is replaced by the stored value whenever a toggle or
        // choice re-renders. The page is rebuilt with its header, so it takes the current appearance.
        body = page("Settings") { finish() }

        // ── Appearance ────────────────────────────────────────────
        body.addView(settingsSection("🎨", "Display & you"))
        val disp = card()
        // Dark mode and high contrast both re-apply the theme and re-render, so the rebuilt page
        // picks up the new colours.
        disp.addView(toggleRow("Dark mode", "Easier on the eyes at night.", settings.darkMode()) {
            v -> settings.setDarkMode(v); applyVistaTheme(settings); render()
        })
        disp.addView(toggleRow("High contrast", "Darker text for readability.", settings.highContrast()) {
            v -> settings.setHighContrast(v); applyVistaTheme(settings); render()
        })
        disp.addView(toggleRow("Haptic feedback", "A gentle tick on taps.", settings.haptics()) {
            // Haptics only re-applies the theme. No re-render follows, because nothing on this
            // page looks different.
            v -> settings.setHaptics(v); applyVistaTheme(settings)
        })
        disp.addView(space(6))
        disp.addView(label("Text size", navy, true, 13f))
        disp.addView(space(4))
        // Each pair holds a stored scale factor and its button label; the list order sets the
        // segment order.
        val fonts = listOf(0.9f to "S", 1.0f to "M", 1.15f to "L", 1.3f to "XL")
        // Unknown scale falls back to "M"
        val curFont = fonts.indexOfFirst { it.first == settings.fontScale() }.let { if (it < 0) 1 else it }
        // A tap stores the pair's scale, not the label, then re-themes and re-renders so text
        // sizes follow.
        disp.addView(segmented(fonts.map { it.second }, curFont) { idx ->
            settings.setFontScale(fonts[idx].first); applyVistaTheme(settings); render()
        }, matchWidth())
        disp.addView(space(8))
        disp.addView(label("Your name (for greetings)", navy, true, 13f))
        val nameIn = input("e.g. Alex", settings.userName())
        disp.addView(nameIn, matchWidth())
        disp.addView(space(6))
        disp.addView(label("AI response language", navy, true, 13f))
        disp.addView(space(4))
        // In this row and the other choice rows, each button gets width 0 with weight 1, so all
        // options share the row width equally.
        val langRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        val langOpts = listOf("auto" to "Auto", "en" to "English", "es" to "Español", "fr" to "Français", "de" to "Deutsch")
        val curLang = settings.responseLanguage()
        for ((id, name) in langOpts) {
            langRow.addView(button(if (id == curLang) "● $name" else name, id == curLang) { settings.setResponseLanguage(id); render() }
                .apply { layoutParams = LinearLayout.LayoutParams(0, dp(44), 1f).apply { setMargins(dp(2), 0, dp(2), 0) } })
        }
        disp.addView(langRow, matchWidth())
        disp.addView(space(6))
        val nameSaved = statusLine("")
        // Stores the name field's text exactly as typed, then confirms in the status line under
        // the button.
        disp.addView(button("Save name", true) { settings.setUserName(nameIn.text.toString()); nameSaved.text = "Saved." }, matchWidth())
        disp.addView(space(2)); disp.addView(nameSaved)
        body.addView(disp, matchWidth())
        body.addView(space(10))

        // ── AI providers ──────────────────────────────────────────
        body.addView(settingsSection("🤖", "AI providers"))
        val ai = card()
        ai.addView(label("Cloud vision — pick one or both. On-device ML Kit always works with no key.", muted, false, 13f))
        ai.addView(space(6))

        ai.addView(label("Gemini API key (aistudio.google.com)", navy, true, 13f))
        // The stored key can be null; orEmpty turns that into an empty field.
        val gemini = input("Paste Gemini key", settings.geminiApiKey().orEmpty())
        ai.addView(gemini, matchWidth()); ai.addView(space(4))
        val geminiStatus = statusLine("")
        val geminiTest = button("Test Gemini key", false)
        // The listener is attached after creation because testKey needs the button itself to
        // relabel and lock it while testing.
        geminiTest.setOnClickListener { testKey("gemini", geminiTest, gemini, geminiStatus) }
        ai.addView(geminiTest, matchWidth())
        ai.addView(space(2)); ai.addView(geminiStatus)
        ai.addView(space(6))

        ai.addView(label("Muse API key (dev.meta.ai)", navy, true, 13f))
        val muse = input("Paste Muse key", settings.museApiKey().orEmpty())
        ai.addView(muse, matchWidth()); ai.addView(space(4))
        val museStatus = statusLine("")
        val museTest = button("Test Muse key", false)
        museTest.setOnClickListener { testKey("muse", museTest, muse, museStatus) }
        ai.addView(museTest, matchWidth())
        ai.addView(space(2)); ai.addView(museStatus)
        ai.addView(space(6))

        ai.addView(label("Preferred cloud provider", navy, true, 13f))
        ai.addView(statusLine("Gemini 3.1 Flash-Lite: real free tier, no credit card. Muse Spark 1.3: paid (\$1.25/\$4.25 per 1M tokens), 1M context, vision+video."))
        val provRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        val providers = listOf("auto" to "Auto", "muse" to "Muse", "gemini" to "Gemini")
        // The provider id saved here is stored as "auto", "muse" or "gemini", from the list above.
        val current = settings.visionProvider()
        for ((id, name) in providers) {
            provRow.addView(button(if (id == current) "● $name" else name, id == current) { settings.setVisionProvider(id); render() }
                .apply { layoutParams = LinearLayout.LayoutParams(0, dp(46), 1f).apply { setMargins(dp(3), 0, dp(3), 0) } })
        }
        ai.addView(provRow, matchWidth())
        ai.addView(space(6))

        ai.addView(label("Gemini model", navy, true, 13f))
        val modelRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        // Picking a model saves its id at once. The next key test passes this id to testCloudKey
        // through settings.geminiModel().
        val models = listOf("gemini-3.1-flash-lite" to "Flash-Lite (free)", "gemini-3.8-flash" to "3.8 Flash (paid)")
        val curModel = settings.geminiModel()
        for ((id, name) in models) {
            modelRow.addView(button(if (id == curModel) "● $name" else name, id == curModel) { settings.setGeminiModel(id); render() }
                .apply { layoutParams = LinearLayout.LayoutParams(0, dp(46), 1f).apply { setMargins(dp(3), 0, dp(3), 0) } })
        }
        ai.addView(modelRow, matchWidth())

        ai.addView(space(8))
        val saved = statusLine("")
        // Both keys are trimmed and saved together. An empty field stores an empty string for that
        // provider.
        ai.addView(button("Save keys", true) {
            settings.setGeminiApiKey(gemini.text.toString().trim())
            settings.setMuseApiKey(muse.text.toString().trim())
            saved.text = "Saved."
        }, matchWidth())
        ai.addView(space(4)); ai.addView(saved)
        ai.addView(space(4))
        ai.addView(statusLine("On-device Gemini Nano (AICore): update Android System Intelligence / AICore via the Play Store, then use the AI Eyes screen — Nano is tried automatically, no key needed."))
        body.addView(ai, matchWidth())
        body.addView(space(10))

        // ── Camera source ─────────────────────────────────────────
        body.addView(settingsSection("📷", "Camera source"))
        val cam = card()
        cam.addView(label("Which camera the AI features capture from.", muted, false, 13f))
        cam.addView(space(6))
        val camRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        val sources = listOf("glasses" to "Glasses", "phone" to "Phone")
        // The stored source id is either "glasses" or "phone"; the matching button is marked as
        // selected.
        val curSource = settings.cameraSource()
        for ((id, name) in sources) {
            camRow.addView(button(if (id == curSource) "● $name" else name, id == curSource) {
                settings.setCameraSource(id); render()
            }.apply { layoutParams = LinearLayout.LayoutParams(0, dp(46), 1f).apply { setMargins(dp(3), 0, dp(3), 0) } })
        }
        cam.addView(camRow, matchWidth())
        cam.addView(space(4))
        cam.addView(statusLine("Glasses uses the connected Meta Adventurer feed. Phone opens this phone's camera in an in-app viewfinder."))
        body.addView(cam, matchWidth())
        body.addView(space(10))

        // ── Safety ────────────────────────────────────────────────
        body.addView(settingsSection("🛡", "Safety"))
        val safety = card()
        safety.addView(label("Emergency contact (SOS text)", navy, true, 13f))
        val ecName = input("Name", settings.emergencyName())
        safety.addView(ecName, matchWidth()); safety.addView(space(6))
        val ecPhone = input("Phone number", settings.emergencyPhone())
        safety.addView(ecPhone, matchWidth()); safety.addView(space(6))
        val sosMsg = statusLine("")
        safety.addView(button("Save emergency contact", true) {
            // Name and phone are trimmed and saved in a single call, so the two are always written
            // as a pair.
            settings.setEmergencyContact(ecName.text.toString().trim(), ecPhone.text.toString().trim())
            sosMsg.text = "Saved."
        }, matchWidth())
        safety.addView(space(4)); safety.addView(sosMsg)
        body.addView(safety, matchWidth())
        body.addView(space(10))

        // ── Voice ─────────────────────────────────────────────────
        body.addView(settingsSection("🎙", "Voice"))
        val voice = card()
        voice.addView(label("Comedy voice style", navy, true, 13f))
        // The ids stored are the uppercase first values; the second values are only button labels.
        val styles = listOf("DEADPAN" to "Deadpan", "TRAILER" to "Movie trailer", "SARCASTIC" to "Sarcastic friend")
        val curStyle = settings.comedyVoiceStyle()
        val styleRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        for ((id, name) in styles) {
            styleRow.addView(button(if (id == curStyle) "● $name" else name, id == curStyle) { settings.setComedyVoiceStyle(id); render() }
                .apply { layoutParams = LinearLayout.LayoutParams(0, dp(46), 1f).apply { setMargins(dp(3), 0, dp(3), 0) } })
        }
        voice.addView(styleRow, matchWidth())
        body.addView(voice, matchWidth())
        body.addView(space(10))

        // ── About ─────────────────────────────────────────────────
        body.addView(settingsSection("ℹ️", "About"))
        val about = card()
        about.addView(label("VISTA v1.6.0 — your Meta Adventurer companion.", ink, false, 14f))
        about.addView(space(4))
        about.addView(statusLine("New in 1.6.0: 20 new tools (morning briefing, live translate, voice memos, star party, first-aid cards…), a dark mode, text-size control, and 20 AI upgrades — answer feedback learning, semantic duplicates & collections, voice commands, and context-aware prompts."))
        about.addView(space(4))
        about.addView(statusLine("On-device AI first: ML Kit vision + Gemini Nano run on your Pixel with no network. Cloud providers (Muse/Gemini) are only used when you save a key above."))
        body.addView(about, matchWidth())
        body.addView(space(10))

        // ── App updates ───────────────────────────────────────────
        body.addView(settingsSection("⬆️", "App updates"))
        val upd = card()
        // Placeholder text; the update check or replay at the end of render sets the real state.
        updStatus = statusLine("Checking for updates…")
        upd.addView(updStatus)
        upd.addView(space(6))
        // This listener applies only until the first setUpdateUi call, which hides the button or
        // gives it a new listener.
        updButton = button("Check for updates", false) { refreshUpdateState() }
        upd.addView(updButton, matchWidth())
        upd.addView(space(4))
        upd.addView(statusLine("Updates only install with your confirmation — Android shows its own install screen and you can cancel there."))
        body.addView(upd, matchWidth())

        body.addView(space(16))
        // A render starts a new update check until an update is offered; after that it shows the
        // offer, download or install state again, so a running download isn't offered twice.
        // Results are written through updStatus and updButton, so they always land on the views
        // from the latest render.
        if (pendingUpdate == null) refreshUpdateState() else showUpdateUi?.invoke()
    }

    /** Shows the update status text and configures (or hides) the update button. */
    private fun setUpdateUi(status: String, btnText: String?, enabled: Boolean = true, onClick: (() -> Unit)? = null) {
        // Captures these exact arguments so render can replay them on new views. Download progress
        // writes updStatus directly, not through this method, so a replay during a download shows
        // the saved "Downloading… 0%".
        showUpdateUi = { setUpdateUi(status, btnText, enabled, onClick) }
        updStatus.text = status
        // A null btnText hides the button. The check and the download use this, so no second
        // action can start while one is running.
        if (btnText == null) { updButton.visibility = View.GONE; return }
        updButton.visibility = View.VISIBLE
        updButton.text = btnText
        // setOnClickListener makes the view clickable again, so the enabled check inside the
        // listener is what actually blocks a disabled button.
        updButton.isClickable = enabled
        // Half alpha marks a disabled button.
        updButton.alpha = if (enabled) 1f else 0.5f
        updButton.setOnClickListener { if (enabled) onClick?.invoke() }
    }

    fun refreshUpdateState() {
        // Shows the checking state with the button hidden before the suspending check begins.
        setUpdateUi("Checking for updates…", null)
        scope.launch {
            // UpToDate and Failed both offer another check. Only Available stores pendingUpdate
            // and moves on to the download step.
            when (val r = AppUpdater.check(this@SettingsActivity)) {
                is AppUpdater.CheckResult.UpToDate ->
                    setUpdateUi("✓ You're on the latest version.", "Check for updates") { refreshUpdateState() }
                is AppUpdater.CheckResult.Failed ->
                    setUpdateUi("Couldn't check for updates: ${r.message}", "Try again") { refreshUpdateState() }
                is AppUpdater.CheckResult.Available -> {
                    pendingUpdate = r.update
                    val u = r.update
                    // Release notes go on their own line after the version and size; blank notes
                    // add nothing.
                    val notes = if (u.releaseNotes.isBlank()) "" else "\n" + u.releaseNotes
                    setUpdateUi("Update available: v${u.versionName} (${AppUpdater.formatSize(u.sizeBytes)})$notes", "Download update") { startUpdateDownload() }
                }
            }
        }
    }

    fun startUpdateDownload() {
        // Returns without changing the UI if no check has offered an update.
        val u = pendingUpdate ?: return
        setUpdateUi("Downloading… 0%", null)
        scope.launch {
            // The progress value is written through runOnUiThread, so the view update runs on the
            // main thread whatever thread reports it. A negative value shows no percentage; 0.42
            // shows "Downloading… 42%".
            val res = AppUpdater.download(this@SettingsActivity, u) { p ->
                runOnUiThread { updStatus.text = if (p < 0) "Downloading…" else "Downloading… ${(p * 100).toInt()}%" }
            }
            // A success stores the file and offers install. A failure shows the exception message
            // and offers the same download again.
            res.fold(
                onSuccess = { file ->
                    downloadedApk = file
                    setUpdateUi("Downloaded and SHA-256 verified ✓.\nAndroid will show its own install screen — you confirm there.", "Install update") { startUpdateInstall() }
                },
                onFailure = { e -> setUpdateUi("Download failed: ${e.message}", "Try again") { startUpdateDownload() } },
            )
        }
    }

    fun startUpdateInstall() {
        val file = downloadedApk ?: return
        // A true result means the system installer was opened. The user may still cancel there, so
        // the button offers a fresh update check.
        if (AppUpdater.promptInstall(this, file)) {
            setUpdateUi("Installer opened — confirm the update on the Android screen.", "Check for updates") { refreshUpdateState() }
        } else {
            // A false result keeps downloadedApk, so "Install update" retries with the same file.
            setUpdateUi("Couldn't hand the update to the installer.", "Install update") { startUpdateInstall() }
        }
    }
}
