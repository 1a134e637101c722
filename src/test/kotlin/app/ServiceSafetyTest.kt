/*
 * One test runs VistaService over fake glasses frames and simulated location fixes, and checks the
 * track points, trip distance and moments it saves, then that it stops recording once destroyed. A
 * second checks that frame timestamps keep rising across a reconnect. The last two drive
 * SafetyManager directly and through SafetyActivity: SOS text messages, a fall countdown paced by
 * idling the main looper, arming, and the photo offer after SOS. Text messages and sensor events
 * go through Robolectric's SmsManager and SensorManager shadows.
 */
package app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.telephony.SmsManager
import com.garlerex.glasses.VistaApp
import com.garlerex.glasses.data.Photo
import com.garlerex.glasses.data.Trip
import com.garlerex.glasses.service.VistaService
import com.garlerex.glasses.ui.SafetyActivity
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/** VistaService (frames, moments, track points) and SafetyManager with its screen (SOS, contact, fall detection). */
@RunWith(RobolectricTestRunner::class)
class ServiceSafetyTest {
    private val app get() = RuntimeEnvironment.getApplication() as VistaApp

    /**
     * elapsedRealtimeNanos comes from atSec, so fixes built at 100 and 110 are 10 s apart on the
     * device clock.
     */
    private fun fix(lat: Double, lng: Double, atSec: Long) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lng; accuracy = 5f
        time = System.currentTimeMillis(); elapsedRealtimeNanos = TimeUnit.SECONDS.toNanos(atSec)
    }

    @Test fun serviceRecordsTrackPointsOfTheActiveTripAndSavesAMomentOnADetection() {
        // Granted before the service is created, so it can request location updates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val tripId = app.store.insertTrip(Trip(title = "Ridge walk", startedAt = System.currentTimeMillis()))

        val service = Robolectric.buildService(VistaService::class.java).create()
        // The glasses alternate a black and a white picture: the detector sees motion.
        app.connectGlasses(*listOf(Color.BLACK, Color.WHITE).map { c ->
            Bitmap.createBitmap(IntArray(64 * 64) { c }, 64, 64, Bitmap.Config.ARGB_8888)
        }.toTypedArray())

        val lm = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).simulateLocation(fix(46.5000, 8.0000, 100))
        shadowOf(lm).simulateLocation(fix(46.5010, 8.0000, 110))
        // Location callbacks are delivered on the main looper, so they are recorded only once it
        // idles.
        shadowOf(Looper.getMainLooper()).idle()
        val track = app.store.trackForTrip(tripId)
        assertEquals(2, track.size)
        assertEquals(46.5010, track.last().lat, 1e-9)
        // 0.001° of latitude is about 111 m.
        assertEquals(111.0, app.store.allTrips().first { it.id == tripId }.distanceM, 2.0)
        assertEquals(46.5010, app.safety.lastLocation!!.latitude, 1e-9)

        // The detection runs asynchronously, so the test polls for the moment.
        idleUntil("a moment") { app.store.moments().isNotEmpty() }
        val m = app.store.moments().first()
        assertEquals(tripId, m.tripId)
        assertTrue(m.label.isNotBlank() && m.reason.isNotBlank())
        // The thumbnail must have been written to disk.
        assertTrue(File(m.thumbPath!!).length() > 0)
        assertEquals(46.5010, m.lat!!, 1e-9)
        // Robolectric's MediaCodec can't encode: the clip is blank, or a real copy of the segment.
        assertTrue(m.clipPath.isEmpty() || File(m.clipPath).length() > 1024)
        assertNotNull(app.latestFrame)

        service.destroy()
        runBlocking { app.provider.disconnect() }
        // The failed segment is dropped on stop, never kept as a broken clip.
        idleUntil("failed segments dropped") {
            // Every segment of 1024 bytes or fewer must be gone once the service has stopped.
            app.mediaDir("segments").listFiles().orEmpty().none { it.length() <= 1024 }
        }
        // Stopped: fixes no longer become track points.
        shadowOf(lm).simulateLocation(fix(46.5020, 8.0000, 120))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, app.store.trackForTrip(tripId).size)
    }

    @Test fun afterTheGlassesReconnectTheServiceGetsFramesOnTheDevicesRunningClock() {
        val service = Robolectric.buildService(VistaService::class.java).create()
        app.connectGlasses()
        // Waits until the stream has run for more than 300 ms.
        idleUntil("frames") { (app.latestFrame?.timestampMs ?: 0L) > 300 }
        runBlocking { app.provider.disconnect() }
        val before = app.latestFrame!!.timestampMs
        app.connectGlasses()
        // The rolling buffer times frames from its segment's start, so a new stream's times go on.
        idleUntil("a frame of the new stream") { app.latestFrame!!.timestampMs != before }
        assertTrue(app.latestFrame!!.timestampMs > before)
        service.destroy()
    }

    @Test fun sosTextsTheContactTheLocationAndAnArmedFallSendsItAfterTheCountdownUnlessDisarmed() {
        val safety = app.safety
        val sms = shadowOf(SmsManager.getDefault())
        // Without an emergency contact, SOS throws instead of sending.
        val e = assertThrows(IllegalStateException::class.java) { safety.sendSosNow() }
        assertTrue(e.message!!.contains("emergency contact"))

        // The name is blank; only the number is needed to send.
        app.settings.setEmergencyContact("", "+15551234567")
        safety.lastLocation = Location(LocationManager.GPS_PROVIDER).apply { latitude = 51.5007; longitude = -0.1246 }
        safety.sendSosNow()
        assertEquals("+15551234567", sms.lastSentTextMessageParams.destinationAddress)
        // Coordinates are written with six decimals, so 51.5007 appears as 51.500700.
        assertTrue(sms.lastSentTextMessageParams.text.contains("51.500700,-0.124600"))

        // Free fall (0.1 g) then an impact (3.5 g) within a second, through the sensor listener.
        val sm = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sm).addSensor(accel)
        safety.startFallDetection()
        // 1 g, then 0.1 g at +100 and +300 ms, then 3.5 g at +600 ms; sensor timestamps are in
        // nanoseconds, and only the z axis carries the force.
        fun fall(atMs: Long) = listOf(1f to 0L, 0.1f to 100L, 0.1f to 300L, 3.5f to 600L).forEach { (g, dt) ->
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accel)
                .setTimestamp((atMs + dt) * 1_000_000L).setValues(floatArrayOf(0f, 0f, g * SensorManager.GRAVITY_EARTH)).build())
        }
        app.settings.setSosCountdownSec(5)

        sms.clearLastSentTextMessageParams()
        fall(1_000)
        // Ten seconds is well past the 5 s countdown, so no message means the unarmed fall was
        // ignored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertNull("not armed: no SOS", sms.lastSentTextMessageParams)

        safety.setArmed(true)
        fall(20_000)
        // 4 s is still inside the 5 s countdown; the following 2 s take it to 6 s, past the end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertNull("still counting down", sms.lastSentTextMessageParams)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(sms.lastSentTextMessageParams.text.contains("51.500700,-0.124600"))

        sms.clearLastSentTextMessageParams()
        fall(40_000)
        // Disarming before any idle cancels the pending countdown; 30 s of idling confirms nothing
        // was sent later.
        safety.setArmed(false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertNull("disarmed during the countdown", sms.lastSentTextMessageParams)
        safety.stopFallDetection()
    }

    @Test fun safetyScreenKeepsTheContactsNameFlipsTheArmButtonAndSendsSosWithTheLatestPhoto() {
        app.settings.setEmergencyContact("Mum", "+1 555 0100")
        val photo = File(app.mediaDir("photos"), "pov_1.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        app.store.insertPhoto(Photo(path = photo.path, takenAt = 1L, kind = "pov"))
        val a = Robolectric.buildActivity(SafetyActivity::class.java).setup().get()
        // Only the phone field is edited, so saving must keep the stored name.
        a.field("Phone number (e.g. +1 555 123 4567)").setText("+1 555 0199")
        a.click("Save contact")
        assertEquals("Mum" to "+1 555 0199", app.settings.emergencyName() to app.settings.emergencyPhone())
        a.click("Arm fall detection")
        assertTrue(app.safety.isArmed())
        a.click("Disarm fall detection")
        // After disarming, the button's label switches back to "Arm fall detection".
        assertTrue(!app.safety.isArmed() && a.textStarting("Arm fall detection") != null)
        // The screen has exactly one Switch; it is turned on before SOS, and sending then leads to
        // the chooser that offers the photo.
        a.views().filterIsInstance<android.widget.Switch>().single().isChecked = true
        a.click("🆘 Send SOS now")
        assertEquals("+1 555 0199", shadowOf(SmsManager.getDefault()).lastSentTextMessageParams.destinationAddress)
        idleUntil("the photo offer") { a.textStarting("SOS sent — choose an app") != null }
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).nextStartedActivity.action)
    }
}
