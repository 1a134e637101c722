package com.garlerex.glasses.ui

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.garlerex.glasses.VistaApp
import com.garlerex.glasses.data.ConnectionState
import com.garlerex.glasses.data.DiscoveryState
import com.garlerex.glasses.data.MediaLibrary
import com.garlerex.glasses.data.Trip
import com.garlerex.glasses.features.FeatureCatalog
import com.garlerex.glasses.features.VistaFeature
import com.garlerex.glasses.service.VistaService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Home: the POV companion card, then the feature catalog by category, with search. */
class MainActivity : Activity() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private lateinit var app: VistaApp
    private lateinit var catalog: LinearLayout
    private lateinit var povCard: LinearLayout
    private var query = ""
    private var liveJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = application as VistaApp
        if (savedInstanceState == null) requestMissingPermissions()
    }

    /** Home is built whenever it comes to the front, so it shows the current appearance and name. */
    override fun onResume() {
        super.onResume()
        UiKit.applyVistaTheme(this, app.settings)
        val body = UiKit.page(this, "VISTA") { finish() }
        body.addView(UiKit.label(this, UiKit.greeting(app.settings.userName()), UiKit.navy, true, 20f))
        body.addView(UiKit.button(this, "⚙ Settings", false) { startActivity(Intent(this, SettingsActivity::class.java)) })
        body.addView(UiKit.space(this, 10))
        povCard = UiKit.card(this)
        body.addView(povCard, UiKit.matchWidth(this))
        body.addView(UiKit.space(this, 10))
        val search = UiKit.input(this, "Search features", query)
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { query = s?.toString() ?: ""; renderCatalog() }
        })
        body.addView(search, UiKit.matchWidth(this))
        catalog = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        body.addView(catalog, UiKit.matchWidth(this))
        renderCatalog()
        renderPov()
    }

    /** Asks once at start for the manifest's permissions that are not granted yet. */
    private fun requestMissingPermissions() {
        val declared = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS).requestedPermissions ?: return
        val missing = declared.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray(), 1)
    }

    private fun collapsed(): Set<String> = app.settings.collapsedCategories().split("|").filter { it.isNotEmpty() }.toSet()

    private fun renderCatalog() {
        catalog.removeAllViews()
        if (query.isNotBlank()) {
            val hits = FeatureCatalog.search(query)
            if (hits.isEmpty()) catalog.addView(UiKit.emptyState(this, "🔍", "No features match", "Try another word."))
            hits.forEach { catalog.addView(featureRow(it), UiKit.matchWidth(this)) }
            return
        }
        val closed = collapsed()
        for (cat in FeatureCatalog.categories) {
            val open = cat !in closed
            catalog.addView(UiKit.sectionTitle(this, "${if (open) "▾" else "▸"} $cat").apply {
                isClickable = true
                setOnClickListener {
                    app.settings.setCollapsedCategories((if (open) closed + cat else closed - cat).joinToString("|"))
                    renderCatalog()
                }
            })
            if (open) FeatureCatalog.byCategory(cat).forEach { catalog.addView(featureRow(it), UiKit.matchWidth(this)) }
        }
    }

    private fun featureRow(f: VistaFeature) = UiKit.card(this).apply {
        isClickable = true
        addView(UiKit.label(this@MainActivity, "${f.glyph}  ${f.title}", UiKit.navy, true, 16f))
        addView(UiKit.label(this@MainActivity, f.tagline, UiKit.muted, false, 13f))
        setOnClickListener { open(f) }
    }

    private fun open(f: VistaFeature) {
        val cls: Class<*> = when (f.route) {
            "home" -> { povCard.requestRectangleOnScreen(Rect(0, 0, povCard.width, povCard.height)); return }
            "ai" -> AiEyesActivity::class.java
            "gesture" -> GestureActivity::class.java
            "journal/moments", "journal/notes" -> JournalActivity::class.java
            "searchmemories", "findmykeys" -> SearchMemoriesActivity::class.java
            "safety" -> SafetyActivity::class.java
            "goldenhour" -> GoldenHourActivity::class.java
            "highlightreel" -> ReelActivity::class.java
            "panorama" -> PanoramaActivity::class.java
            "sendwhatisee" -> ShareActivity::class.java
            "comedy" -> ComedyActivity::class.java
            "translate", "phrasebook" -> TranslateActivity::class.java
            "morningbrief" -> MorningBriefActivity::class.java
            "reminders" -> RemindersActivity::class.java
            "voicememo" -> VoiceMemoActivity::class.java
            "parkedcar" -> ParkedCarActivity::class.java
            "packing" -> PackingActivity::class.java
            "lightplanner" -> LightPlannerActivity::class.java
            "starparty" -> StarPartyActivity::class.java
            "compass" -> CompassActivity::class.java
            "firstaid" -> FirstAidActivity::class.java
            "kidsmode" -> KidsModeActivity::class.java
            "onthisday" -> OnThisDayActivity::class.java
            else -> FeatureActivity::class.java
        }
        val i = Intent(this, cls)
        when (f.route) {
            "journal/notes" -> i.putExtra(JournalActivity.EXTRA_TAB, 1)
            "findmykeys" -> i.putExtra(SearchMemoriesActivity.EXTRA_QUERY, "keys")
        }
        if (cls == FeatureActivity::class.java) i.putExtra(FeatureActivity.EXTRA_FEATURE_ID, f.id)
        startActivity(i)
    }

    /** The POV companion: glasses connection, live view, photo and trip. */
    private fun renderPov() {
        povCard.removeAllViews()
        val state = app.provider.connectionState().value
        val trip = app.store.activeTrip()
        povCard.addView(UiKit.label(this, "📹 POV companion", UiKit.navy, true, 17f))
        val status = UiKit.statusLine(this, when (state) {
            is ConnectionState.Connected -> "Glasses connected: ${state.device.name}"
            ConnectionState.Connecting -> "Connecting…"
            is ConnectionState.Failed -> "Connection failed: ${state.message}"
            ConnectionState.Disconnected -> "Glasses not connected"
        })
        povCard.addView(status)
        if (state is ConnectionState.Connected) {
            val live = ImageView(this).apply { adjustViewBounds = true }
            povCard.addView(live, UiKit.matchWidth(this))
            liveJob?.cancel()
            liveJob = scope.launch {
                runCatching { app.provider.videoFrames().collect { live.setImageBitmap(it.bitmap) } }
            }
            povCard.addView(UiKit.button(this, "📸 Take photo") { takePhoto(status, trip) })
            povCard.addView(UiKit.button(this, "Disconnect", false) {
                scope.launch { liveJob?.cancel(); app.provider.disconnect(); renderPov() }
            })
        } else {
            povCard.addView(UiKit.button(this, "Connect glasses") { connect(status) })
        }
        povCard.addView(UiKit.button(this, if (trip == null) "▶ Start trip" else "■ End trip", false) {
            try {
                if (trip == null) {
                    app.store.insertTrip(Trip(title = "Trip " + java.text.DateFormat.getDateTimeInstance().format(java.util.Date()), startedAt = System.currentTimeMillis()))
                    VistaService.start(this)
                } else {
                    app.store.updateTrip(trip.copy(endedAt = System.currentTimeMillis()))
                    VistaService.stop(this)
                }
            } catch (e: Exception) { status.text = "Couldn't save the trip: ${e.message}"; return@button }
            renderPov()
        })
    }

    private fun connect(status: TextView) {
        status.text = "Searching for glasses…"
        scope.launch {
            app.provider.startDiscovery()
            val found = app.provider.discoveryState().first { it is DiscoveryState.Found || it is DiscoveryState.Error }
            val device = (found as? DiscoveryState.Found)?.devices?.firstOrNull()
            if (device == null) {
                status.text = (found as? DiscoveryState.Error)?.message ?: "No glasses found"
                return@launch
            }
            status.text = "Connecting to ${device.name}…"
            app.provider.connect(device)
            app.provider.stopDiscovery()
            renderPov()
        }
    }

    private fun takePhoto(status: TextView, trip: Trip?) {
        scope.launch {
            status.text = runCatching {
                val jpeg = app.provider.capturePhoto()
                val loc = app.safety.lastLocation
                withContext(Dispatchers.IO) { MediaLibrary.savePhoto(app, jpeg, "pov", trip?.id, loc?.latitude, loc?.longitude) }
                "Photo saved."
            }.getOrElse { "Photo failed: ${it.message}" }
        }
    }

    override fun onDestroy() { scope.cancel(); super.onDestroy() }
}
