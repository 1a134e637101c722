package com.garlerex.glasses.service

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.telephony.SmsManager
import com.garlerex.glasses.VistaApp
import java.io.File
import java.util.Locale
import kotlin.math.sqrt

/**
 * Fall detection and SOS. The armed flag lives in SettingsStore. A fall (free fall, then an
 * impact within a second) while armed starts a countdown of sosCountdownSec; the SOS goes out
 * when it ends unless the user disarmed meanwhile. VistaService runs the detection and hands
 * over its [recorder], so an SOS keeps the footage from before it.
 */
class SafetyManager(private val app: VistaApp) : SensorEventListener {

    /** Latest fix: set from VistaService's location updates, else the LocationManager's last known one. */
    @Volatile var lastLocation: Location? = null
        get() = field ?: lastKnownLocation()

    /** The running service's rolling recorder, or null when the service is stopped. */
    @Volatile var recorder: SegmentRecorder? = null

    private val handler = Handler(Looper.getMainLooper())
    private val countdown = Runnable { if (isArmed()) runCatching { sendSosNow() } }
    private var freeFallAtMs: Long? = null

    fun isArmed(): Boolean = app.settings.safetyArmed()

    /** Disarming also cancels a running countdown. */
    fun setArmed(armed: Boolean) {
        app.settings.setSafetyArmed(armed)
        if (!armed) handler.removeCallbacks(countdown)
    }

    /**
     * Texts the emergency contact the location as a map link, and copies the recorder's retained
     * segments into an incident folder when the service runs. Throws when no contact is saved.
     */
    fun sendSosNow() {
        val phone = app.settings.emergencyPhone()
        check(phone.isNotBlank()) { "No emergency contact saved — add one in Safety first." }
        val where = lastLocation?.let {
            "https://maps.google.com/?q=%.6f,%.6f".format(Locale.US, it.latitude, it.longitude)
        } ?: "location unknown"
        @Suppress("DEPRECATION")
        SmsManager.getDefault().sendTextMessage(phone, null, "VISTA SOS: I may need help. My location: $where", null, null)
        recorder?.let { rec ->
            runCatching { rec.snapshotIncident(File(app.mediaDir("incidents"), "sos_${System.currentTimeMillis()}")) }
        }
    }

    /** Listens to the accelerometer; events count only while armed. */
    fun startFallDetection() {
        val sm = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let { sm.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME) }
    }

    fun stopFallDetection() {
        (app.getSystemService(Context.SENSOR_SERVICE) as SensorManager).unregisterListener(this)
        handler.removeCallbacks(countdown)
        freeFallAtMs = null
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor?.type != Sensor.TYPE_ACCELEROMETER || !isArmed()) return
        val (x, y, z) = Triple(event.values[0], event.values[1], event.values[2])
        val g = sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH
        val nowMs = event.timestamp / 1_000_000L
        val fellAt = freeFallAtMs
        if (g < FREE_FALL_G) freeFallAtMs = nowMs
        else if (g > IMPACT_G && fellAt != null && nowMs - fellAt <= IMPACT_WINDOW_MS) {
            freeFallAtMs = null
            val sec = app.settings.sosCountdownSec()
            handler.removeCallbacks(countdown)
            handler.postDelayed(countdown, sec * 1000L)
            runCatching { app.tts.speak("Fall detected. Sending SOS in $sec seconds unless you disarm fall detection.") }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    private fun lastKnownLocation(): Location? {
        if (app.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return null
        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return runCatching { lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) }.getOrNull()
            ?: runCatching { lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) }.getOrNull()
    }

    private companion object {
        const val FREE_FALL_G = 0.4f
        const val IMPACT_G = 2.5f
        const val IMPACT_WINDOW_MS = 1000L
    }
}
