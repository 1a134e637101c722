/*
 * Shows a compass heading from the rotation-vector sensor. The listener is registered in onResume
 * and removed in onPause. Each event turns the sensor vector into an azimuth and smooths it into
 * lastDeg, the only state kept between events. It then shows the rounded degrees, an eight-point
 * direction name, and an arrow glyph rotated against the heading.
 */
package com.garlerex.glasses.ui

import android.app.Activity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.view.Gravity
import android.widget.TextView
import com.garlerex.glasses.VistaApp
import com.garlerex.glasses.ui.UiKit.applyVistaTheme
import com.garlerex.glasses.ui.UiKit.card
import com.garlerex.glasses.ui.UiKit.cyanDark
import com.garlerex.glasses.ui.UiKit.label
import com.garlerex.glasses.ui.UiKit.matchWidth
import com.garlerex.glasses.ui.UiKit.muted
import com.garlerex.glasses.ui.UiKit.navy
import com.garlerex.glasses.ui.UiKit.page
import com.garlerex.glasses.ui.UiKit.space
import com.garlerex.glasses.ui.UiKit.statusLine
import kotlin.math.roundToInt

/**
 * Compass: heading from the phone's rotation-vector sensor plus a
 * directional arrow.
 */
class CompassActivity : Activity(), SensorEventListener {
    private lateinit var app: VistaApp
    private lateinit var heading: TextView
    private lateinit var cardinal: TextView
    private lateinit var needle: TextView
    private var sensors: SensorManager? = null
    /**
     * The 3×3 rotation matrix and the azimuth/pitch/roll array are reused on every event instead
     * of being allocated each time.
     */
    private val rot = FloatArray(9)
    private val orient = FloatArray(3)
    /**
     * Smoothed heading in [0, 360). It starts at 0, so the first readings swing in from north.
     */
    private var lastDeg = 0f

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = application as VistaApp
        applyVistaTheme(app.settings)
        val body = page("Compass") { finish() }

        val c = card()
        needle = label("⬆", cyanDark, false, 72f).also { it.gravity = Gravity.CENTER }
        c.addView(needle)
        heading = label("--°", navy, true, 40f).also { it.gravity = Gravity.CENTER }
        c.addView(heading)
        cardinal = label("", muted, true, 18f).also { it.gravity = Gravity.CENTER }
        c.addView(cardinal)
        body.addView(c, matchWidth())
        body.addView(space(8))
        body.addView(statusLine("Hold the phone flat and point the top of the phone where you're headed."))

        // The as? cast gives null rather than throwing, and every later use is null-safe.
        sensors = getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    }

    override fun onResume() {
        super.onResume()
        val s = sensors?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        if (s != null) sensors?.registerListener(this, s, SensorManager.SENSOR_DELAY_UI)
        else cardinal.text = "No rotation sensor on this device."
    }

    override fun onPause() {
        sensors?.unregisterListener(this)
        super.onPause()
    }

    override fun onSensorChanged(e: SensorEvent) {
        if (e.sensor.type != Sensor.TYPE_ROTATION_VECTOR) return
        SensorManager.getRotationMatrixFromVector(rot, e.values)
        SensorManager.getOrientation(rot, orient)
        // The azimuth arrives in radians within −π..π. For example, −90° is shifted to 270°.
        var deg = Math.toDegrees(orient[0].toDouble()).toFloat()
        if (deg < 0f) deg += 360f
        // Low-pass so the needle does not shake; the step takes the short way round north.
        val step = (deg - lastDeg + 540f) % 360f - 180f
        // Each event moves a quarter of the way toward the reading, so 350 plus 20×0.25 gives 355.
        // Adding 360 before the modulo keeps the result non-negative.
        lastDeg = (lastDeg + step * 0.25f + 360f) % 360f
        // Shows 360 when lastDeg is 359.5 or more. cardinalOf still maps that to N.
        val d = lastDeg.roundToInt()
        heading.text = "$d°"
        cardinal.text = cardinalOf(d)
        // The arrow rotates opposite to the heading, so it keeps pointing toward north.
        needle.rotation = -lastDeg
    }

    private fun cardinalOf(d: Int): String {
        val names = arrayOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")
        // Adding 22 centres each 45° sector on its name. So 338–359 and 0–22 give N, and 100 gives
        // 122/45 = 2, which is E.
        return names[((d + 22) % 360) / 45]
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
