/*
 * Builds a one-time meteor-shower screen in onCreate from UiKit helpers: it picks the shower whose
 * next peak is soonest and shows a countdown card, lists every shower ordered by its next peak,
 * and ends with a button that opens FeatureActivity for night-sky identification. Peak dates are
 * made from Calendar with zero-based months, and a peak already past is moved one year ahead. Both
 * the countdown and the list order depend on the single "now" taken before the loop.
 */
package com.garlerex.glasses.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import com.garlerex.glasses.VistaApp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Star party screen — named meteor showers with the next peak date and
 * rate, plus a link to the night-sky ID feature.
 */
class StarPartyActivity : Activity() {

    /**
     * peakMonth is a zero-based Calendar month (0 = January, 11 = December); rate is shown as-is
     * and never parsed.
     */
    data class Shower(val name: String, val peakMonth: Int, val peakDay: Int, val rate: String)

    /**
     * The order of this list doesn't affect the calendar card, which is sorted again below; it
     * only decides which shower wins a tie in the countdown.
     */
    private val showers = listOf(
        Shower("Quadrantids",   0,  4, "~60/hr"),
        Shower("Lyrids",        3, 22, "~18/hr"),
        Shower("Eta Aquariids", 4,  6, "~50/hr"),
        Shower("Perseids",      7, 13, "~100/hr"),
        Shower("Orionids",      9, 21, "~20/hr"),
        Shower("Leonids",      10, 18, "~15/hr"),
        Shower("Geminids",     11, 14, "~150/hr"),
        Shower("Ursids",       11, 22, "~10/hr"),
    )

    /**
     * Locale.US keeps the month abbreviation in English whatever the device language, e.g. "Aug
     * 13".
     */
    private val dateFmt = SimpleDateFormat("MMM d", Locale.US)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as VistaApp
        UiKit.applyVistaTheme(this, app.settings)
        val body = UiKit.page(this, "Star party") { finish() }

        body.addView(UiKit.label(this,
            "Night-sky ID plus every major meteor shower — with a countdown to the next peak.",
            UiKit.muted, false, 14f))
        body.addView(UiKit.space(this, 8))

        // Next peak countdown.
        val now = Calendar.getInstance()
        var best: Shower? = null
        var bestMs = Long.MAX_VALUE
        for (s in showers) {
            // Each peak is set to 02:00 local time on its day; seconds and milliseconds keep the
            // current clock's values.
            val peak = Calendar.getInstance().apply {
                set(Calendar.MONTH, s.peakMonth)
                set(Calendar.DAY_OF_MONTH, s.peakDay)
                set(Calendar.HOUR_OF_DAY, 2)
                set(Calendar.MINUTE, 0)
            }
            // Example: on December 20 the Quadrantids' January 4 of this year is past, so it
            // becomes next January, while the Ursids (December 22) stay this year, about 2 days
            // away, and win.
            if (peak.timeInMillis < now.timeInMillis) peak.add(Calendar.YEAR, 1)
            val d = peak.timeInMillis - now.timeInMillis
            // Strict less-than keeps the earlier shower in the list when two peaks are equally
            // near.
            if (d < bestMs) { bestMs = d; best = s }
        }

        /**
         * For any non-empty list best is set, since every difference is below Long.MAX_VALUE.
         */
        best?.let { next ->
            val days = TimeUnit.MILLISECONDS.toDays(bestMs)
            // toDays truncates and the modulo keeps leftover hours, e.g. 50 hours shows as 2 days,
            // 2 hours.
            val hrs  = TimeUnit.MILLISECONDS.toHours(bestMs) % 24
            val card = UiKit.card(this).apply { setBackgroundColor(UiKit.navy) }
            card.addView(UiKit.label(this, "☄️ Next peak: ${next.name}", 0xFFFFFFFF.toInt(), true, 18f))
            card.addView(UiKit.space(this, 4))
            card.addView(UiKit.label(this,
                "in ${days} days, ${hrs} hours · peak rate ${next.rate}",
                UiKit.cyan, true, 14f))
            card.addView(UiKit.space(this, 4))
            card.addView(UiKit.label(this,
                "Best viewing: after midnight, look northeast, give your eyes 20 minutes to adapt. No telescope needed.",
                0xFFFFFFFF.toInt(), false, 13f))
            body.addView(card, UiKit.matchWidth(this)); body.addView(UiKit.space(this, 8))
        }

        body.addView(UiKit.sectionTitle(this, "2026–2027 shower calendar"))
        val cal = UiKit.card(this)
        /**
         * The sort key uses today's time of day rather than 02:00, so a shower peaking today stays
         * this year and sorts first, while the countdown may already have moved it a year ahead.
         */
        showers.sortedBy { s ->
            val d = Calendar.getInstance().apply {
                set(Calendar.MONTH, s.peakMonth); set(Calendar.DAY_OF_MONTH, s.peakDay)
            }
            if (d.timeInMillis < now.timeInMillis) d.add(Calendar.YEAR, 1)
            d.timeInMillis
        }.forEach { s ->
            val r = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(0, UiKit.dp(this@StarPartyActivity, 6), 0, UiKit.dp(this@StarPartyActivity, 6))
            }
            val left = UiKit.label(this, "☄️ ${s.name}", UiKit.ink, true, 14f).apply {
                // Zero width with weight 1 lets the name take the leftover space, pushing date and
                // rate to the right edge.
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            }
            r.addView(left)
            // showerDate ignores the rollover, but only month and day are printed, so the year
            // doesn't show.
            r.addView(UiKit.label(this, "peaks ${dateFmt.format(showerDate(s).time)}", UiKit.muted, false, 13f))
            r.addView(UiKit.label(this, "  ${s.rate}", UiKit.cyanDark, true, 13f))
            cal.addView(r)
        }
        body.addView(cal, UiKit.matchWidth(this))
        body.addView(UiKit.space(this, 8))

        body.addView(UiKit.statusLine(this, "Then point your glasses up and ask:"))
        body.addView(UiKit.space(this, 4))
        val night = UiKit.card(this)
        night.addView(UiKit.label(this, "🌌 Identify the sky", UiKit.navy, true, 15f))
        night.addView(UiKit.space(this, 4))
        night.addView(UiKit.label(this,
            "Capture the sky and let AI name the constellations and planets.",
            UiKit.muted, false, 13f))
        night.addView(UiKit.space(this, 8))
        /**
         * The intent carries "nightsky" under the extra key "feature_id".
         */
        night.addView(UiKit.button(this, "Open night-sky ID", true) {
            startActivity(Intent(this, FeatureActivity::class.java).putExtra("feature_id", "nightsky"))
        }, UiKit.matchWidth(this))
        body.addView(night, UiKit.matchWidth(this))
    }

    /** Build a Calendar with the shower's peak month/day this year. */
    private fun showerDate(s: Shower): Calendar = Calendar.getInstance().apply {
        set(Calendar.MONTH, s.peakMonth); set(Calendar.DAY_OF_MONTH, s.peakDay)
    }
}
