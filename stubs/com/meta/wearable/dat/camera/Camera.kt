// Stand-in for the wearables SDK's camera (the SDK can't be had here). The simulated glasses "see"
// frame n = time since stream start x fps: the n-th (looping) PNG/JPEG, in name order, of the folder
// named by the system property `vista.glasses.frames`, else moving colour bars; scaled to the
// quality's size. `videoStream` emits it as I420 (BT.709 limited range, the inverse of the app's
// I420ToBitmap) at the configured rate while the stream runs and the session is STARTED, stamped
// by the device's clock, which keeps running across streams; `capturePhoto` returns the current
// picture.
package com.meta.wearable.dat.camera

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import com.meta.wearable.dat.camera.types.PhotoData
import com.meta.wearable.dat.camera.types.StreamConfiguration
import com.meta.wearable.dat.camera.types.VideoFrame
import com.meta.wearable.dat.core.session.DeviceSession
import com.meta.wearable.dat.core.session.DeviceSessionState
import com.meta.wearable.dat.core.types.DatResult
import com.meta.wearable.dat.core.types.DeviceSessionError
import java.io.File
import java.nio.ByteBuffer
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/** The simulated device's clock starts when it is first used and keeps running. */
private val deviceClockStartNs = System.nanoTime()

fun DeviceSession.addCamera(config: StreamConfiguration): DatResult<Camera, DeviceSessionError> =
    if (state.value == DeviceSessionState.STARTED) DatResult.success(Camera(this, config))
    else DatResult.failure(DeviceSessionError.SESSION_IDLE)

class Camera internal constructor(session: DeviceSession, config: StreamConfiguration) {
  val stream = CameraStream(session, config)

  fun close() = stream.stop()
}

class CameraStream internal constructor(
    private val session: DeviceSession,
    config: StreamConfiguration,
) {
  private val w = config.videoQuality.width
  private val h = config.videoQuality.height
  private val fps = config.frameRate.coerceAtLeast(1)
  @Volatile private var running = false
  @Volatile private var startNs = 0L
  private var files: List<File> = emptyList()

  private val live get() = running && session.state.value == DeviceSessionState.STARTED

  fun start(): DatResult<Unit, DeviceSessionError> {
    if (session.state.value != DeviceSessionState.STARTED)
        return DatResult.failure(DeviceSessionError.SESSION_IDLE)
    val folder = System.getProperty("vista.glasses.frames")
    files = folder?.let { File(it).listFiles()?.toList() }.orEmpty()
        .filter { it.extension.lowercase() in setOf("png", "jpg", "jpeg") }.sortedBy { it.name }
    startNs = System.nanoTime()
    running = true
    return DatResult.success(Unit)
  }

  fun stop() {
    running = false
  }

  val videoStream: Flow<VideoFrame> = flow {
    while (live) {
      val n = frameIndex()
      emit(VideoFrame(ByteBuffer.wrap(toI420(picture(n))), w, h, (startNs - deviceClockStartNs) / 1000 + n * 1_000_000L / fps))
      delay(((n + 1) * 1_000_000_000L / fps - (System.nanoTime() - startNs) + 999_999) / 1_000_000)
    }
  }.flowOn(Dispatchers.IO)

  fun capturePhoto(): DatResult<PhotoData, DeviceSessionError> =
      if (live) DatResult.success(PhotoData.Bitmap(picture(frameIndex())))
      else DatResult.failure(DeviceSessionError.SESSION_IDLE)

  private fun frameIndex(): Long = (System.nanoTime() - startNs) * fps / 1_000_000_000L

  private fun picture(n: Long): Bitmap {
    val file = files.getOrNull((n % files.size.coerceAtLeast(1)).toInt())
    val decoded = file?.readBytes()?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
    if (decoded != null) return Bitmap.createScaledBitmap(decoded, w, h, true)
    val bars = intArrayOf(Color.WHITE, Color.YELLOW, Color.CYAN, Color.GREEN,
        Color.MAGENTA, Color.RED, Color.BLUE, Color.BLACK)
    // Eight colour bars sliding 4 pixels per frame.
    return Bitmap.createBitmap(IntArray(w * h) { bars[((it % w + n * 4) * 8 / w % 8).toInt()] }, w, h,
        Bitmap.Config.ARGB_8888)
  }

  private fun toI420(picture: Bitmap): ByteArray {
    val px = IntArray(w * h).also { picture.getPixels(it, 0, w, 0, 0, w, h) }
    val out = ByteArray(w * h * 3 / 2)
    for (i in px.indices) {
      val r = px[i] shr 16 and 255
      val g = px[i] shr 8 and 255
      val b = px[i] and 255
      out[i] = (16 + 0.183f * r + 0.614f * g + 0.062f * b).roundToInt().toByte()
      val x = i % w
      val y = i / w
      if (x % 2 == 0 && y % 2 == 0) {
        val j = (y / 2) * (w / 2) + x / 2
        out[w * h + j] = (128 - 0.101f * r - 0.339f * g + 0.439f * b).roundToInt().toByte()
        out[w * h * 5 / 4 + j] = (128 + 0.439f * r - 0.399f * g - 0.040f * b).roundToInt().toByte()
      }
    }
    return out
  }
}
