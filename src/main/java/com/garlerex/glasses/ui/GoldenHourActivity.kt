/*
 * Shows today's golden-hour windows for the device's position and lets the user arm one wake-up
 * alarm ahead of the next window, with a live light reading alongside. compute() looks up a
 * location off the main thread, asks SolarCalc for the morning and evening windows, stores them in
 * fields and renders them. It then reads back whether an alarm already exists, so the arm button
 * matches the system state. toggleArm() needs those stored windows: until a compute succeeds,
 * arming only reports that no window is known. The light listener and the coroutine scope both
 * live until onDestroy releases them.
 */
package com.garlerex.glasses.ui

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView

import com.garlerex.glasses.VistaApp
import com.garlerex.glasses.service.GoldenHourReceiver
import com.garlerex.glasses.service.SolarCalc

import java.text.SimpleDateFormat
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Golden-hour alarm.
 *
 * Computes the morning and evening golden-hour windows from the device's last
 * known location and lets the user arm an alarm ~30 min before the next window,
 * with the light sensor showing live lux.
 */
class GoldenHourActivity : Activity() {

    private lateinit var app: VistaApp
    private lateinit var body: LinearLayout
    private lateinit var windows: TextView
    private lateinit var status: TextView
    private lateinit var luxLine: TextView
    private lateinit var armBtn: TextView
    /**
     * Mirrors whether the broadcast alarm exists. compute() resets it from isAlarmScheduled(),
     * toggleArm() flips it, and refreshArm() turns it into the button label.
     */
    private var armed = false
    /**
     * The SupervisorJob keeps one failed launch from cancelling the scope. onDestroy cancels it,
     * so a lookup still running does not write to views of a finished activity.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var lightListener: SensorEventListener? = null
    /**
     * Start and end of each window, in epoch milliseconds. Both are null until a compute succeeds
     * and are never cleared afterwards.
     */
    private var evening: Pair<Long, Long>? = null
    private var morning: Pair<Long, Long>? = null
    /**
     * Formats epoch millis in the default time zone, giving times like "6:10 PM". It is only used
     * from the main thread.
     */
    private val fmt = SimpleDateFormat("h:mm a", Locale.US)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = application as VistaApp
        body = UiKit.page(this, "Golden-hour alarm") { finish() }

        body.addView(UiKit.label(this,
            "VISTA computes sunrise and sunset from your GPS — no network almanac — " +
            "and pings you ~30 minutes before the light turns golden.",
            UiKit.muted, false, 14f))
        body.addView(UiKit.space(this, 8))

        // Window card
        val card = UiKit.card(this)
        card.addView(UiKit.sectionTitle(this, "Today's light"))
        windows = UiKit.label(this, "Computing…", UiKit.ink, false, 15f)
        card.addView(windows)
        card.addView(UiKit.space(this, 4))
        luxLine = UiKit.statusLine(this, "Light meter: —")
        card.addView(luxLine)
        card.addView(UiKit.space(this, 4))
        status = UiKit.statusLine(this, "Finding your location…")
        card.addView(status)
        card.addView(UiKit.space(this, 8))
        card.addView(UiKit.ghostButton(this, "Recompute for my location") { compute() },
            UiKit.matchWidth(this))
        body.addView(card, UiKit.matchWidth(this))

        body.addView(UiKit.space(this, 8))

        // Alarm card
        val armCard = UiKit.card(this)
        armCard.addView(UiKit.label(this, "Notify me before golden hour", UiKit.navy, true, 15f))
        armCard.addView(UiKit.label(this,
            "One notification, ~30 min before the next window.",
            UiKit.muted, false, 13f))
        armCard.addView(UiKit.space(this, 8))
        armBtn = UiKit.button(this, "Arm alarm", primary = true) { toggleArm() }
        armCard.addView(armBtn, UiKit.matchWidth(this))
        body.addView(armCard, UiKit.matchWidth(this))

        // Both calls return at once, because the windows arrive asynchronously; "Computing…" stays
        // on screen until the lookup ends.
        compute()
        startLightMeter()
    }

    override fun onDestroy() {
        // The listener is null when the device has no light sensor, so there is nothing to
        // unregister in that case.
        lightListener?.let {
            try { (getSystemService(SENSOR_SERVICE) as SensorManager).unregisterListener(it) }
            catch (_: Exception) {}
        }
        scope.cancel()
        super.onDestroy()
    }

    // ── Solar ────────────────────────────────────────────────────────────────

    private fun compute() {
        status.text = "Finding your location…"
        // Location reads run on the IO dispatcher, and every view update goes back through
        // withContext(Main).
        scope.launch(Dispatchers.IO) {
            var loc: Location? = null
            try {
                // Without fine-location permission the LocationManager is skipped entirely, and
                // only the fallback below can supply a position.
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                    val lm = getSystemService(LOCATION_SERVICE) as LocationManager
                    // Each provider has its own try, so a device without GPS still gets the network fix.
                    loc = (try { lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) } catch (_: Exception) { null })
                        ?: try { lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) } catch (_: Exception) { null }
                }
            } catch (_: Exception) {}
            // Fall back to the location kept by the safety module.
            if (loc == null) {
                try { loc = app.safety.lastLocation } catch (_: Exception) {}
            }
            // The captured var loc can't be smart-cast inside the lambda, so it is copied to a val
            // first.
            val fix = loc
            withContext(Dispatchers.Main) {
                if (fix == null) {
                    status.text = "No GPS fix yet — enable location and try again."
                    // Returning here leaves any earlier evening and morning values and the armed
                    // flag as they were, so a window from a previous compute can still be armed.
                    windows.text = "—"; return@withContext
                }
                evening  = SolarCalc.eveningGoldenHour(fix.latitude, fix.longitude)
                morning  = SolarCalc.morningGoldenHour(fix.latitude, fix.longitude)
                windows.text = "Morning: ${win(morning)}\nEvening: ${win(evening)}"
                status.text = "Location: %.4f, %.4f".format(fix.latitude, fix.longitude)
                // The flag is taken from the system, so an alarm armed on an earlier visit shows
                // as "Disarm alarm".
                armed = isAlarmScheduled()
                refreshArm()
            }
        }
    }

    /**
     * A pair with both times on the same evening renders as, for example, "6:40 PM – 7:25 PM", and
     * null renders as a dash.
     */
    fun win(w: Pair<Long, Long>?): String =
        if (w == null) "—" else "${fmt.format(w.first)} – ${fmt.format(w.second)}"

    // ── Alarm ────────────────────────────────────────────────────────────────

    private fun toggleArm() {
        if (!armed) {
            // Picks the earliest of the two "30 min before start" times still ahead of now
            // (1_800_000 ms = 30 min). If both are past, it takes the earlier of the two plus
            // 86_400_000 ms (24 h). Example: evening starts 18:40, morning starts 06:10, and now is
            // 19:00. Both 18:10 and 05:40 are past, so the alarm fires at 05:40 the next day.
            val now = System.currentTimeMillis()
            // Earliest upcoming alarm time 30 min before a window; otherwise tomorrow's first.
            val fireAt = listOfNotNull(
                evening?.let { it.first - 1_800_000L },
                morning?.let { it.first - 1_800_000L }
            ).let { times -> times.filter { it > now }.minOrNull() ?: times.minOrNull()?.plus(86_400_000L) }
            // The result is null only when both windows are null, because listOfNotNull then
            // leaves nothing to pick from.
            if (fireAt == null) {
                status.text = "Couldn't compute a golden window for this location."
                return
            }
            val am = getSystemService(ALARM_SERVICE) as AlarmManager
            // A one-shot wake-up alarm that may fire during device idle. Reusing the same
            // PendingIntent replaces any alarm already set with it.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireAt, alarmIntent())
            armed = true
            status.text = "Alarm set for ${fmt.format(fireAt)}."
        } else {
            cancelAlarm()
            armed = false
            status.text = "Alarm off."
        }
        refreshArm()
    }

    /**
     * Returns without change if the button has no LinearLayout parent. Otherwise the new button
     * goes back at the same index with the same width params.
     */
    fun refreshArm() {
        // Re-render button label by rebuilding it in place.
        val parent = armBtn.parent as? LinearLayout ?: return
        val idx = parent.indexOfChild(armBtn)
        parent.removeView(armBtn)
        armBtn = UiKit.button(this, if (armed) "Disarm alarm" else "Arm alarm", primary = true) { toggleArm() }
        parent.addView(armBtn, idx, UiKit.matchWidth(this))
    }

    /**
     * Request code 0, the explicit receiver class and the action together identify this
     * PendingIntent. isAlarmScheduled() builds the same identity, and FLAG_UPDATE_CURRENT reuses
     * an existing match.
     */
    private fun alarmIntent(): PendingIntent {
        val intent = Intent(this, GoldenHourReceiver::class.java).apply {
            action = "com.garlerex.glasses.GOLDEN_HOUR_ALARM"
        }
        return PendingIntent.getBroadcast(
            this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun cancelAlarm() {
        try {
            val am = getSystemService(ALARM_SERVICE) as AlarmManager
            // The PendingIntent goes too, so isAlarmScheduled no longer finds it.
            alarmIntent().let { am.cancel(it); it.cancel() }
        } catch (_: Exception) {}
    }

    /**
     * Reports true when the PendingIntent exists, which is a different thing from the alarm itself
     * existing. That is why cancelAlarm() cancels both.
     */
    fun isAlarmScheduled(): Boolean {
        val intent = Intent(this, GoldenHourReceiver::class.java).apply {
            action = "com.garlerex.glasses.GOLDEN_HOUR_ALARM"
        }
        // FLAG_NO_CREATE returns null if no such PendingIntent exists.
        return PendingIntent.getBroadcast(
            this, 0, intent,
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        ) != null
    }

    // ── Light sensor ─────────────────────────────────────────────────────────

    private fun startLightMeter() {
        try {
            val sm = getSystemService(SENSOR_SERVICE) as SensorManager
            // With no light sensor the lux line keeps "Light meter: —" and lightListener stays
            // null.
            val sensor = sm.getDefaultSensor(Sensor.TYPE_LIGHT) ?: return
            val listener = object : SensorEventListener {
                override fun onSensorChanged(e: SensorEvent) {
                    // For TYPE_LIGHT, the first value is illuminance in lux. An empty array is
                    // ignored.
                    val lux = e.values.firstOrNull() ?: return
                    luxLine.text = "Light meter: ${"%.0f".format(lux)} lux ${luxHint(lux)}"
                }
                override fun onAccuracyChanged(s: Sensor?, accuracy: Int) {}
            }
            sm.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_NORMAL)
            // The listener is kept so that onDestroy can unregister it.
            lightListener = listener
        } catch (_: Exception) {}
    }

    /**
     * Each upper bound is exclusive. For example, 450 lux gives "(indoors)", and exactly 10000
     * gives "(full daylight)".
     */
    private fun luxHint(lux: Float): String = when {
        lux < 10    -> "(night)"
        lux < 100   -> "(dim indoors)"
        lux < 1000  -> "(indoors)"
        lux < 10000 -> "(shade / overcast)"
        else        -> "(full daylight)"
    }
}
