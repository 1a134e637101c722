/*
 * Builds a morning briefing screen. The greeting and date appear at once, while a background
 * coroutine reads trips, moments and photos from the app store, derives a readiness score and an
 * optional suggestion from trip start times, and works out sun times for the saved home location.
 * When that finishes, it switches to the main thread and replaces the loading line with cards and
 * two buttons that open the search and AI eyes screens. The coroutine scope belongs to the
 * activity and is cancelled in onDestroy, so pending work ends with the screen.
 */
package com.garlerex.glasses.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import com.garlerex.glasses.VistaApp
import com.garlerex.glasses.ai.smart.SmartMemory
import com.garlerex.glasses.service.SolarCalc
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Daily Morning Brief: a greeting, trail readiness, today's light, an optional
 * suggestion and archive counts, with Search-your-past / Ask-AI-eyes as the next step.
 */
class MorningBriefActivity : Activity() {

    private lateinit var app: VistaApp
    /**
     * SupervisorJob keeps one failed child from cancelling the whole scope; the scope is cancelled
     * in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Locale.US fixes English day and month names whatever the device locale is.
     */
    private val dateFmt = SimpleDateFormat("EEEE, MMMM d", Locale.US)
    private val timeFmt = SimpleDateFormat("h:mm a", Locale.US)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = application as VistaApp
        // The theme is applied before any view is built, so every widget created below picks it
        // up.
        UiKit.applyVistaTheme(this, app.settings)

        val page = UiKit.page(this, "Morning briefing") { finish() }

        // Header card
        val head = UiKit.card(this)
        head.addView(UiKit.label(this, UiKit.greeting(app.settings.userName()),
                                 UiKit.navy, bold = true, size = 20f))
        head.addView(UiKit.label(this, dateFmt.format(Date()), UiKit.muted, bold = false, size = 14f))
        page.addView(head, UiKit.matchWidth(this))
        page.addView(UiKit.space(this, 10))

        // Loading placeholder — async section
        val insights = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
        }
        page.addView(insights, UiKit.matchWidth(this))
        // This placeholder stays until the loaded cards arrive; removeAllViews in the main-thread
        // block clears it first.
        insights.addView(UiKit.statusLine(this, "Assembling your briefing…"))

        scope.launch(Dispatchers.IO) {
            // Each store read falls back on its own, so a failing store shows zero counts and low
            // readiness instead of crashing the load.
            val trips = try { app.store.allTrips() } catch (e: Exception) { emptyList() }
            val momentCount = try { app.store.moments().size } catch (e: Exception) { 0 }
            val photosCount = try { app.store.recentPhotos(10_000).size } catch (e: Exception) { 0 }
            // Only trip start times feed readiness and the suggestion.
            val dates = trips.map { it.startedAt }
            val readiness = SmartMemory.readiness(dates)
            val nudge = SmartMemory.suggest(dates)

            // Sun windows for home location (best-effort; falls back gracefully)
            val sunLine = sunWindows()

            // View changes must happen on the main thread, so every result gathered on IO is
            // applied here.
            withContext(Dispatchers.Main) {
                insights.removeAllViews()

                // Readiness card
                insights.addView(briefCard(
                    title = "⚡ Trail readiness",
                    big = "$readiness / 100",
                    small = readinessBlurb(readiness)))
                insights.addView(UiKit.space(this@MorningBriefActivity, 8))

                // Sun windows
                insights.addView(briefCard(
                    title = "☀️ Today's light",
                    big = sunLine.first,
                    small = sunLine.second))
                insights.addView(UiKit.space(this@MorningBriefActivity, 8))

                // Suggestion (only if there is one)
                if (nudge != null) {
                    insights.addView(briefCard(
                        title = "💡 Suggestion",
                        big = nudge,
                        small = "Based on your trip history — on this device only."))
                    insights.addView(UiKit.space(this@MorningBriefActivity, 8))
                }

                // Footer: memory counters + actions
                insights.addView(briefCard(
                    title = "🗂 Your archive",
                    big = "$momentCount moments · $photosCount photos · ${trips.size} trips",
                    small = "Search any of it by meaning in Search memories."))
                insights.addView(UiKit.space(this@MorningBriefActivity, 8))

                val actions = LinearLayout(this@MorningBriefActivity).apply {
                    orientation = LinearLayout.HORIZONTAL
                }
                // Two equal-weight buttons, 48dp high
                val searchBtn = UiKit.button(this@MorningBriefActivity, "Search memories", primary = true) {
                    startActivity(Intent(this@MorningBriefActivity, SearchMemoriesActivity::class.java))
                }
                // A width of 0 with weight 1 on both buttons splits the row evenly, and the 4dp
                // inner margins on each side give an 8dp gap between them.
                searchBtn.layoutParams = LinearLayout.LayoutParams(
                    0, UiKit.dp(this@MorningBriefActivity, 48), 1f).apply {
                    setMargins(0, 0, UiKit.dp(this@MorningBriefActivity, 4), 0)
                }
                val askBtn = UiKit.button(this@MorningBriefActivity, "Ask AI eyes", primary = false) {
                    startActivity(Intent(this@MorningBriefActivity, AiEyesActivity::class.java))
                }
                askBtn.layoutParams = LinearLayout.LayoutParams(
                    0, UiKit.dp(this@MorningBriefActivity, 48), 1f).apply {
                    setMargins(UiKit.dp(this@MorningBriefActivity, 4), 0, 0, 0)
                }
                actions.addView(searchBtn); actions.addView(askBtn)
                insights.addView(actions, UiKit.matchWidth(this@MorningBriefActivity))

                // Gentle entry animation
                UiKit.animateIn(this@MorningBriefActivity, insights.getChildAt(0), 0L)
            }
        }
    }

    /**
     * Thresholds are checked from the top down, so 65 fails 80 and matches 60, giving the "Solid
     * base" line.
     */
    private fun readinessBlurb(r: Int): String = when {
        r >= 80 -> "You're on a roll — keep the streak going."
        r >= 60 -> "Solid base. A trip this week keeps it there."
        r >= 40 -> "It's been a quiet stretch — perfect day for a short one."
        else    -> "The trail misses you. Even a 20-minute walk counts."
    }

    /**
     * Uses home location + SolarCalc to surface sunrise / sunset / golden hour.
     * Falls back to a friendly notice if no home location is set.
     */
    private fun sunWindows(): Pair<String, String> {
        // Expects "lat,lon". For example, "47.6, -122.3" parses to two doubles. Parts that cannot
        // be parsed are dropped, so "47.6,abc" or three numbers gives a size other than 2 and
        // leads to the notice below.
        val ll = app.settings.homeLatLng().split(",").mapNotNull { it.trim().toDoubleOrNull() }
        if (ll.size != 2) {
            return "Set home location" to "Add your home base in Photo Light Planner for sunrise/sunset times."
        }
        // Destructuring takes the first value as latitude and the second as longitude.
        val (lat, lon) = ll
        val now = System.currentTimeMillis()
        val sun = SolarCalc.sunTimes(lat, lon, now)
        val rise = sun?.sunriseMs
        val set  = sun?.sunsetMs
        // If sun times are missing or either one is null, both lines fall through to
        // "Unavailable".
        if (rise != null && set != null) {
            val goldenPair = SolarCalc.eveningGoldenHour(lat, lon, now)
            val lSun = "Sunrise ${timeFmt.format(Date(rise))} · Sunset ${timeFmt.format(Date(set))}"
            // Golden hour is optional. When it is null the second line becomes blank, and ifBlank
            // swaps in "Get out there." instead.
            val lGold = goldenPair?.let { (a, b) ->
                "Golden hour ${timeFmt.format(Date(a))}–${timeFmt.format(Date(b))}."
            } ?: ""
            return lSun to lGold.ifBlank { "Get out there." }
        }
        return "Unavailable" to "Solar calc failed for this location."
    }

    /**
     * Stacks three centred labels, a small muted title, a bold main value and a muted note, with
     * 2dp spacers between them.
     */
    private fun briefCard(title: String, big: String, small: String): LinearLayout {
        val card = UiKit.card(this)
        card.addView(UiKit.label(this, title, UiKit.muted, bold = true, size = 12f).apply {
            gravity = Gravity.CENTER_HORIZONTAL
        })
        card.addView(UiKit.space(this, 2))
        card.addView(UiKit.label(this, big, UiKit.navy, bold = true, size = 16f).apply {
            gravity = Gravity.CENTER_HORIZONTAL
        })
        card.addView(UiKit.space(this, 2))
        card.addView(UiKit.label(this, small, UiKit.muted, bold = false, size = 13f).apply {
            gravity = Gravity.CENTER_HORIZONTAL
        })
        return card
    }

    /**
     * The scope is cancelled before super so the pending load stops along with the activity.
     */
    override fun onDestroy() { scope.cancel(); super.onDestroy() }
}
