/*
 * Adapts the Meta wearables SDK to the app's GlassesProvider contract by mirroring the SDK device
 * list into a discovery StateFlow and driving a connection StateFlow through connect and
 * disconnect. connect creates a device session, waits for it to start, attaches a camera and
 * starts its stream, storing session and camera for later calls. videoFrames and capturePhoto read
 * the stored camera and throw NotConnectedException while it is null. A watcher launched per
 * session moves the connection state to Disconnected once that session reports STOPPED, and
 * shutdown cancels every coroutine launched here.
 */
package com.garlerex.glasses.data

import android.content.Context
import android.graphics.Bitmap
import com.meta.wearable.dat.camera.Camera
import com.meta.wearable.dat.camera.addCamera
import com.meta.wearable.dat.camera.types.AudioCodec
import com.meta.wearable.dat.camera.types.AudioSampleRate
import com.meta.wearable.dat.camera.types.PhotoData
import com.meta.wearable.dat.camera.types.StreamConfiguration
import com.meta.wearable.dat.camera.types.VideoQuality
import com.meta.wearable.dat.core.Wearables
import com.meta.wearable.dat.core.selectors.AutoDeviceSelector
import com.meta.wearable.dat.core.selectors.SpecificDeviceSelector
import com.meta.wearable.dat.core.session.DeviceSession
import com.meta.wearable.dat.core.session.DeviceSessionState
import com.meta.wearable.dat.core.types.DeviceIdentifier
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * [GlassesProvider] backed by the Meta Wearables Device Access Toolkit (real glasses).
 */
class MetaDatProvider(private val context: Context) : GlassesProvider {

    override val supportsRealHardware: Boolean = true
    override val providerName: String = "Meta Wearables DAT (real glasses)"

    /**
     * SupervisorJob keeps a failure in one launched collector from cancelling the device-list
     * collector or session watchers running beside it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val discovery = MutableStateFlow<DiscoveryState>(DiscoveryState.Idle)
    private val connection = MutableStateFlow<ConnectionState>(ConnectionState.Disconnected)

    /**
     * Both stay null until connect reaches the matching step, and disconnect resets them; camera
     * being non-null is what lets videoFrames and capturePhoto proceed.
     */
    private var session: DeviceSession? = null
    private var camera: Camera? = null

    init {
        // Initialization runs before either collector is launched, so Wearables.devices is only
        // read after it.
        Wearables.initialize(context)
        scope.launch {
            // Watch the glasses list and keep our discovery flow in sync.
            Wearables.devices.collect { ids ->
                val devices = ids.map { id ->
                    val meta = Wearables.devicesMetadata[id]?.value
                    // Missing metadata falls back to fixed name and model strings, while battery
                    // stays null rather than guessing a level.
                    GlassesDevice(
                        id = id.identifier,
                        name = meta?.name ?: "Meta glasses",
                        model = meta?.deviceType?.name ?: "Adventurer",
                        batteryPct = meta?.batteryLevel
                    )
                }
                // Every emission of the SDK list overwrites the discovery state, so a change in
                // the device list replaces an Idle set by stopDiscovery with Found.
                discovery.value = DiscoveryState.Found(devices)
            }
        }
        scope.launch {
            sessionStateChanges()
        }
    }

    override fun discoveryState(): StateFlow<DiscoveryState> = discovery
    override fun connectionState(): StateFlow<ConnectionState> = connection

    /**
     * No scan is started here; Scanning is shown only until the launched coroutine publishes a
     * snapshot of the SDK's current device list.
     */
    override fun startDiscovery() {
        discovery.value = DiscoveryState.Scanning
        scope.launch {
            val devices = Wearables.devices.value.map { id ->
                val meta = Wearables.devicesMetadata[id]?.value
                GlassesDevice(
                    id = id.identifier,
                    name = meta?.name ?: "Meta glasses",
                    model = meta?.deviceType?.name ?: "Adventurer",
                    batteryPct = meta?.batteryLevel
                )
            }
            discovery.value = DiscoveryState.Found(devices)
        }
    }

    override fun stopDiscovery() {
        discovery.value = DiscoveryState.Idle
    }

    override suspend fun connect(device: GlassesDevice): Boolean {
        connection.value = ConnectionState.Connecting
        return runCatching {
            // A blank id lets the SDK pick any available glasses instead of a specific one.
            val selector = if (device.id.isNotBlank()) {
                SpecificDeviceSelector(DeviceIdentifier(device.id))
            } else {
                AutoDeviceSelector()
            }
            val result = Wearables.createSession(selector)
            if (result.isFailure) {
                connection.value = ConnectionState.Failed(
                    result.errorOrNull()?.toString() ?: "Session creation failed"
                )
                // runCatching is inline, so this return leaves connect directly with false and the
                // getOrElse below never overwrites the Failed reason.
                return false
            }
            val newSession = result.getOrThrow()
            session = newSession
            // The watcher is launched before start so a STOPPED state reached at any point after
            // starting is seen.
            scope.launch { watchSession(newSession) }
            newSession.start()
            // If STARTED is not reached within 20 seconds the timeout exception is caught by
            // runCatching and reported as Failed with its message.
            withTimeout(20_000) {
                newSession.state.first { it == DeviceSessionState.STARTED }
            }

            // Attach the camera: PCM audio at 16 kHz, medium video quality, 24 fps.
            val config = StreamConfiguration(
                AudioCodec.PCM(AudioSampleRate.RATE_16000, 1),
                VideoQuality.MEDIUM,
                24,
                false
            )
            val cameraResult = newSession.addCamera(config)
            if (cameraResult.isFailure) {
                connection.value = ConnectionState.Failed(
                    cameraResult.errorOrNull()?.toString() ?: "Camera attach failed"
                )
                return false
            }
            val newCamera = cameraResult.getOrThrow()
            camera = newCamera
            // The stream must be running before Connected is published, because videoFrames
            // collects from this stream.
            if (newCamera.stream.start().isFailure) {
                connection.value = ConnectionState.Failed("Stream start failed")
                return false
            }
            connection.value = ConnectionState.Connected(device)
            return true
        }.getOrElse { e ->
            connection.value = ConnectionState.Failed(e.message ?: "Connection failed")
            false
        }
    }

    override suspend fun disconnect() {
        // Each teardown step is wrapped separately so a throw from one still lets the later ones
        // run and the state end as Disconnected.
        runCatching { camera?.stream?.stop() }
        runCatching { camera?.close() }
        camera = null
        runCatching { session?.stop() }
        session = null
        connection.value = ConnectionState.Disconnected
    }

    override fun videoFrames(config: StreamConfig): Flow<VideoFrame> {
        val cam = camera ?: throw NotConnectedException()
        // The counter belongs to this call's flow and only advances for frames that decode, so
        // skipped compressed frames leave no gaps in seq.
        var seq = 0L
        return cam.stream.videoStream
            .map { sdkFrame ->
                // Compressed frames are skipped.
                if (sdkFrame.isCompressed) return@map null
                val bmp = I420ToBitmap.convert(sdkFrame.buffer, sdkFrame.width, sdkFrame.height)
                    ?: throw NotConnectedException()
                // Microseconds become milliseconds by integer division, e.g. 1,500,999 µs gives
                // 1500 ms.
                VideoFrame(bitmap = bmp, timestampMs = sdkFrame.presentationTimeUs / 1000L,
                    seq = seq++)
            }
            .filterNotNull()
    }

    /**
     * getOrThrow rethrows the SDK failure, and only the Bitmap variant is encoded, as JPEG at
     * quality 92.
     */
    override suspend fun capturePhoto(): ByteArray {
        val cam = camera ?: throw NotConnectedException()
        val result = cam.stream.capturePhoto()
        return result.getOrThrow().let { photo ->
            when (photo) {
                is PhotoData.Bitmap -> {
                    val bitmap = photo.bitmap
                    val outStream = ByteArrayOutputStream()
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 92, outStream)
                    outStream.toByteArray()
                }
                else -> throw IllegalStateException("Unexpected photo format: $photo")
            }
        }
    }

    private suspend fun sessionStateChanges() {
        // Currently a no-op.
    }

    private suspend fun watchSession(session: DeviceSession) {
        session.state.collect { state ->
            if (state == DeviceSessionState.STOPPED) {
                // The check avoids re-emitting Disconnected, while a Failed or Connected state is
                // still replaced when the session stops.
                if (connection.value !is ConnectionState.Disconnected) {
                    connection.value = ConnectionState.Disconnected
                }
            }
        }
    }

    fun shutdown() {
        // Cancelling the scope stops the device-list collector and all session watchers; it does
        // not itself stop the session or camera, which disconnect handles.
        scope.cancel()
    }
}
