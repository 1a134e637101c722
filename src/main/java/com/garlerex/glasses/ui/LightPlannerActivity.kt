/*
 * Shows today's sun schedule and a shoot-now verdict for a saved home coordinate. onCreate builds
 * a location card whose save button validates "lat, lng" text, stores it in settings and redraws.
 * renderSchedule re-reads the stored coordinate each time and fills a shared host layout. It asks
 * SolarCalc for sunrise, sunset and golden-hour windows, then derives solar noon and blue hour
 * itself. shootVerdict turns the current time and those windows into one advice line.
 */
package com.garlerex.glasses.ui

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup
import android.widget.LinearLayout
import com.garlerex.glasses.VistaApp
import com.garlerex.glasses.service.SolarCalc
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Photo light planner — uses SolarCalc to show golden hour, blue hour, solar noon, and sunset/sunrise times. */
class LightPlannerActivity : Activity() {
    private lateinit var app: VistaApp
    /**
     * Locale.US keeps the AM/PM markers in English. The formatter uses the device's default time
     * zone.
     */
    private val fmt = SimpleDateFormat("h:mm a", Locale.US)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = application as VistaApp
        UiKit.applyVistaTheme(this, app.settings)
        val body = UiKit.page(this, "Photo light planner") { finish() }
        body.addView(UiKit.label(this, "Golden hour, blue hour, solar noon — planned from your home base.", UiKit.muted, false, 14f))
        body.addView(UiKit.space(this, 8))

        // Location input
        val locCard = UiKit.card(this)
        locCard.addView(UiKit.label(this, "Home base (lat, lng)", UiKit.navy, true, 14f))
        locCard.addView(UiKit.space(this, 4))
        // The field is prefilled with the stored coordinate text.
        val locInput = UiKit.input(this, "e.g. 32.7157, -117.1611", app.settings.homeLatLng())
        locCard.addView(locInput, UiKit.matchWidth(this))
        locCard.addView(UiKit.space(this, 6))
        locCard.addView(UiKit.button(this, "Save location", true) {
            val v = locInput.text.toString().trim()
            // Pieces that do not parse are dropped, so "32.7157, -117.1611" gives two numbers.
            // "1,2,3" gives three and is rejected, while "x, 32, -117" still yields two and
            // passes.
            val parts = v.split(",").mapNotNull { it.trim().toDoubleOrNull() }
            // Both ranges are inclusive, so 90 and -180 are accepted.
            if (parts.size == 2 && parts[0] in -90.0..90.0 && parts[1] in -180.0..180.0) {
                // Values are re-serialized as Doubles, so "32, -117" is stored as "32.0, -117.0".
                app.settings.setHomeLatLng("${parts[0]}, ${parts[1]}")
                UiKit.snack(this, body, "Home base saved.")
                renderSchedule()
            } else {
                UiKit.snack(this, body, "Enter latitude and longitude like 32.7157, -117.1611")
            }
        }, UiKit.matchWidth(this))
        body.addView(locCard, UiKit.matchWidth(this))
        body.addView(UiKit.space(this, 8))

        // Schedule container
        scheduleHost = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        body.addView(scheduleHost, UiKit.matchWidth(this))

        renderSchedule()
    }

    private lateinit var scheduleHost: LinearLayout

    private fun renderSchedule() {
        // Clearing first keeps a redraw after saving from stacking a second schedule under the
        // first.
        scheduleHost.removeAllViews()
        // This is the same comma parsing as on save, but without range checks on the stored text.
        val coords = app.settings.homeLatLng().split(",").mapNotNull { it.trim().toDoubleOrNull() }
        if (coords.size != 2) {
            scheduleHost.addView(UiKit.statusLine(this, "Save your home base above to see today's light schedule."))
            return
        }
        val (lat, lng) = coords
        val now = System.currentTimeMillis()
        val times = SolarCalc.sunTimes(lat, lng, now)
        val sunrise = times?.sunriseMs
        val sunset = times?.sunsetMs
        // A null result or either missing time stops the schedule here with a message.
        if (sunrise == null || sunset == null) {
            scheduleHost.addView(UiKit.statusLine(this, "Couldn't compute sun times for this location (polar day/night?)."))
            return
        }
        val morningGolden = SolarCalc.morningGoldenHour(lat, lng, now)
        val eveningGolden = SolarCalc.eveningGoldenHour(lat, lng, now)
        // Noon is the midpoint of sunrise and sunset: 6:00 AM and 6:00 PM give 12:00 PM.
        val noon = (sunrise + sunset) / 2

        // Rows appear in this order. A missing golden window shows "—", and blue hour is fixed at
        // 40 minutes after sunset (2,400,000 ms).
        val rows = listOf(
            "🌅 Sunrise" to formatTime(sunrise),
            "☀️ Morning golden hour" to (morningGolden?.let { "${formatTime(it.first)} – ${formatTime(it.second)}" } ?: "—"),
            "🔆 Solar noon" to formatTime(noon),
            "🌇 Evening golden hour" to (eveningGolden?.let { "${formatTime(it.first)} – ${formatTime(it.second)}" } ?: "—"),
            "🌇 Sunset" to formatTime(sunset),
            "🌌 Blue hour" to "${formatTime(sunset)} – ${formatTime(sunset + 40 * 60_000L)}",
        )
        val card = UiKit.card(this)
        rows.forEach { (label, value) ->
            card.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(0, UiKit.dp(this@LightPlannerActivity, 7), 0, UiKit.dp(this@LightPlannerActivity, 7))
                addView(UiKit.label(this@LightPlannerActivity, label, UiKit.ink, false, 14f).apply {
                    // Zero width with weight 1 lets the label fill the spare space and pushes each
                    // value to the right edge.
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                })
                addView(UiKit.label(this@LightPlannerActivity, value, UiKit.navy, true, 14f))
            })
        }
        scheduleHost.addView(card, UiKit.matchWidth(this))
        scheduleHost.addView(UiKit.space(this, 6))

        // Should you shoot now?
        val verdict = shootVerdict(now, morningGolden, eveningGolden, sunrise, sunset)
        scheduleHost.addView(UiKit.card(this).apply {
            addView(UiKit.label(this@LightPlannerActivity, "📸 Should you shoot now?", UiKit.navy, true, 15f))
            addView(UiKit.space(this@LightPlannerActivity, 4))
            addView(UiKit.label(this@LightPlannerActivity, verdict, UiKit.ink, false, 14f))
        }, UiKit.matchWidth(this))
    }

    private fun formatTime(ms: Long): String = fmt.format(Date(ms))

    /**
     * Both ends are inclusive, and a null window is never matched.
     */
    private fun isInWindow(now: Long, window: Pair<Long, Long>?): Boolean =
        window != null && now in window.first..window.second

    /**
     * Branch order matters. A golden-hour match wins even inside the ±30-minute (1,800,000 ms)
     * band around sunrise or sunset. For example, with sunset at 7:30 PM and no golden match, 7:45
     * PM reports blue hour. This verdict band starts 30 minutes before sunrise and sunset, unlike
     * the 40-minute after-sunset blue-hour row.
     */
    private fun shootVerdict(
        now: Long,
        morningGolden: Pair<Long, Long>?,
        eveningGolden: Pair<Long, Long>?,
        sunrise: Long,
        sunset: Long,
    ): String = when {
        isInWindow(now, morningGolden) || isInWindow(now, eveningGolden) ->
            "YES — you're in golden hour. Warm, soft, directional light. Go."
        now in (sunrise - 1_800_000)..(sunrise + 1_800_000) ||
            now in (sunset - 1_800_000)..(sunset + 1_800_000) ->
            "Blue hour — moody and cinematic. Great for silhouettes and city lights."
        // This branch is reached only in daytime outside golden hour and the sunrise and sunset
        // bands. Anything left over is night.
        now in sunrise..sunset ->
            "Daylight — fine for action, harsh for portraits. Find open shade or wait for golden hour."
        else ->
            "Night — time for stars, light trails, or rest. Check Star Party mode."
    }
}
