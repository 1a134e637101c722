package com.garlerex.glasses.service

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import android.os.Looper
import com.garlerex.glasses.VistaApp
import com.garlerex.glasses.ai.Detection
import com.garlerex.glasses.ai.pixelsOf
import com.garlerex.glasses.data.ConnectionState
import com.garlerex.glasses.data.MediaLibrary
import com.garlerex.glasses.data.Moment
import com.garlerex.glasses.data.TrackPoint
import com.garlerex.glasses.data.VideoFrame
import com.garlerex.glasses.ui.MainActivity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * Foreground monitoring service. While it runs and the glasses are connected, their frames
 * become [VistaApp.latestFrame], feed the rolling [SegmentRecorder] in media/segments, and go
 * through [VistaApp.detector]: a detection saves a moment (clip, thumbnail, active trip). GPS
 * fixes update the safety module's location and, while a trip is active, become its track
 * points and distance. Fall detection runs too (it acts only while armed).
 */
class VistaService : Service() {

    private lateinit var app: VistaApp
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var recorder: SegmentRecorder? = null
    /** Frame time of the last saved moment: at most one moment per [MOMENT_GAP_MS] of stream. */
    private var lastMomentMs: Long? = null
    private val locationListener = LocationListener { runCatching { onLocation(it) } }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        app = application as VistaApp
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIF_ID, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(NOTIF_ID, notification())
        }
        val rec = SegmentRecorder(scope, app.mediaDir("segments")).also { it.start() }
        recorder = rec
        app.safety.recorder = rec
        app.safety.startFallDetection()
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            (getSystemService(Context.LOCATION_SERVICE) as LocationManager)
                .requestLocationUpdates(LocationManager.GPS_PROVIDER, 5_000L, 5f, locationListener, Looper.getMainLooper())
        }
        scope.launch {
            // A new connection state cancels the previous stream; frames run only while connected.
            app.provider.connectionState().collectLatest { state ->
                if (state !is ConnectionState.Connected) return@collectLatest
                runCatching { app.detector.reset() }
                lastMomentMs = null
                try {
                    app.provider.videoFrames()
                        .onEach { f -> app.latestFrame = f; rec.offer(f) }
                        // Detection takes the newest frame whenever the previous one is done.
                        .conflate()
                        .collect { detect(it) }
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                }
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        (getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(locationListener)
        app.safety.stopFallDetection()
        app.safety.recorder = null
        recorder?.stop()
        recorder = null
        scope.cancel()
        super.onDestroy()
    }

    private fun detect(f: VideoFrame) {
        val (px, w, h) = f.bitmap.pixelsOf()
        val hit = runCatching { app.detector.detectPixels(px, w, h, f.timestampMs) }
            .getOrNull()?.maxByOrNull { it.confidence } ?: return
        lastMomentMs?.let { if (f.timestampMs - it < MOMENT_GAP_MS) return }
        lastMomentMs = f.timestampMs
        runCatching { saveMoment(f, hit) }
    }

    /** The clip is the segment being recorded (blank when none is usable yet). */
    private fun saveMoment(f: VideoFrame, hit: Detection) {
        val now = System.currentTimeMillis()
        val name = "moment_$now"
        val clip = recorder?.snapshotMoment(app.mediaDir("moments"), name)
        val thumb = MediaLibrary.saveBitmapJpeg(app, MediaLibrary.thumbnail(f.bitmap), "moments", "$name.jpg")
        val loc = app.safety.lastLocation
        app.store.insertMoment(Moment(
            tripId = app.store.activeTrip()?.id,
            clipPath = clip?.absolutePath ?: "",
            thumbPath = thumb.absolutePath,
            reason = "Auto-saved: ${hit.source}",
            label = hit.label,
            createdAt = now,
            lat = loc?.latitude,
            lng = loc?.longitude,
        ))
    }

    /** A fix becomes a track point of the active trip, and adds its step to the trip's distance. */
    private fun onLocation(loc: Location) {
        app.safety.lastLocation = loc
        val trip = app.store.activeTrip() ?: return
        val prev = app.store.trackForTrip(trip.id).lastOrNull()
        app.store.insertTrackPoint(TrackPoint(
            tripId = trip.id, lat = loc.latitude, lng = loc.longitude,
            alt = if (loc.hasAltitude()) loc.altitude else null, at = System.currentTimeMillis(),
        ))
        if (prev != null) {
            val d = FloatArray(1)
            Location.distanceBetween(prev.lat, prev.lng, loc.latitude, loc.longitude, d)
            app.store.updateTrip(trip.copy(distanceM = trip.distanceM + d[0]))
        }
    }

    private fun notification(): Notification {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Monitoring", NotificationManager.IMPORTANCE_LOW)
            .apply { description = "Trip recording, GPS and fall detection" })
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("VISTA is monitoring")
            .setContentText("Trip recording, GPS and fall detection are on.")
            .setContentIntent(open)
            .setOngoing(true)
            .build()
    }

    companion object {
        const val CHANNEL_ID = "vista_monitoring"
        const val NOTIF_ID = 4201
        private const val MOMENT_GAP_MS = 10_000L

        fun start(ctx: Context) {
            ctx.startForegroundService(Intent(ctx, VistaService::class.java))
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, VistaService::class.java))
        }
    }
}
