/*
 * Saves the device's last known location as the parked-car spot and shows it with a button that
 * opens a map app. saveSpot checks location permission, reads a cached fix, writes it with a
 * timestamp to settings, and then calls render. render reads the string back, parses it, and draws
 * either an empty state or a card with navigate and clear buttons. render only changes host, which
 * onCreate must assign before the first render call.
 */
package com.garlerex.glasses.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.widget.LinearLayout
import com.garlerex.glasses.VistaApp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Parked-car spot — saves the last known location, shows it as coordinates,
 * offers a one-tap "navigate back" via a geo: intent.
 * The saved spot is "lat,lon,epochMillis" in SettingsStore.
 */
class ParkedCarActivity : Activity() {
    private lateinit var app: VistaApp
    private lateinit var host: LinearLayout
    /**
     * Gives an abbreviated month, the day, and 12-hour time with AM/PM, always in US formatting.
     */
    private val fmt = SimpleDateFormat("MMM d, h:mm a", Locale.US)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = application as VistaApp
        UiKit.applyVistaTheme(this, app.settings)

        val body = UiKit.page(this, "Parked car") { finish() }
        body.addView(UiKit.label(this, "Never lose the car at the trailhead again.", UiKit.muted, false, 14f))
        body.addView(UiKit.space(this, 8))

        body.addView(UiKit.button(this, "📍 Save parking spot", true) { saveSpot(body) }, UiKit.matchWidth(this))
        body.addView(UiKit.space(this, 8))

        host = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        body.addView(host, UiKit.matchWidth(this))
        render()
    }

    private fun saveSpot(body: LinearLayout) {
        // Without permission the spot is not saved, so the user must tap again after granting.
        // Request code 43 is matched in onRequestPermissionsResult.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 43)
            return
        }
        // The as? cast and the safe calls turn a missing LocationManager into a null fix.
        val lm = getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        // The cached GPS fix is preferred, with network as a fallback. A thrown exception counts
        // as no fix from that provider only.
        val loc = (try { lm?.getLastKnownLocation(LocationManager.GPS_PROVIDER) } catch (_: Exception) { null })
            ?: try { lm?.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) } catch (_: Exception) { null }

        if (loc == null) {
            UiKit.snack(this, body, "No location fix yet — try again in a few seconds."); return
        }
        // Stored as lat,lon,millis. For example, a fix at 12.5, -3.25 becomes
        // "12.5,-3.25,<millis>". The time is the moment of saving, not the age of the cached fix.
        app.settings.setParkedSpot("${loc.latitude},${loc.longitude},${System.currentTimeMillis()}")
        UiKit.snack(this, body, "Parking spot saved.")
        render()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // A grant only redraws, and does not save a spot.
        if (requestCode == 43 && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) render()
    }

    private fun render() {
        host.removeAllViews()
        val spot = app.settings.parkedSpot()
        // Parts that do not parse as numbers are dropped. An empty or cleared setting gives [""],
        // then no numbers, then the empty state.
        val parts = spot.split(",").mapNotNull { it.toDoubleOrNull() }
        if (parts.size < 3) {
            host.addView(UiKit.emptyState(this, "🚗", "No spot saved", "Park, tap the button above, and VISTA remembers exactly where."))
            return
        }
        // Only the first three values are used, and the timestamp goes through Double before
        // toLong.
        val (lat, lon, ts) = parts
        val c = UiKit.card(this)
        c.addView(UiKit.label(this, "🚗 Your car", UiKit.navy, true, 18f))
        c.addView(UiKit.space(this, 4))
        c.addView(UiKit.label(this, "Saved ${fmt.format(Date(ts.toLong()))}", UiKit.muted, false, 13f))
        c.addView(UiKit.label(this, "${"%.5f".format(lat)}, ${"%.5f".format(lon)}", UiKit.ink, false, 14f))
        c.addView(UiKit.space(this, 8))
        c.addView(UiKit.button(this, "🧭 Navigate back", true) {
            // Puts the coordinates in both the geo: path and the q query, with "Car" as the label
            // that map apps show for the pin.
            val uri = Uri.parse("geo:$lat,$lon?q=$lat,$lon(Car)")
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        }, UiKit.matchWidth(this))
        c.addView(UiKit.space(this, 6))
        // Clearing stores an empty string, which render parses to zero parts and shows as the
        // empty state.
        c.addView(UiKit.button(this, "Clear spot", false) { app.settings.setParkedSpot(""); render() }, UiKit.matchWidth(this))
        host.addView(c, UiKit.matchWidth(this))
    }
}
