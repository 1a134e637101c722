/*
 * Drains a MediaCodec encoder's output and emits each encoded frame as a separately allocated
 * ByteBuffer into a producer channel. Each frame is copied before its codec buffer is released.
 */
package com.meta.wearable.dat.mockdevice.internal.camera.mediastream

import android.media.MediaCodec
import android.media.MediaCodec.BUFFER_FLAG_CODEC_CONFIG
import android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM
import android.media.MediaCodec.BufferInfo
import android.media.MediaCodec.INFO_OUTPUT_FORMAT_CHANGED
import com.facebook.debug.log.BLog
import java.nio.ByteBuffer
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

internal suspend fun ProducerScope<ByteBuffer>.collectEncodedFrames(encoder: MediaCodec) {
  val bufferInfo = BufferInfo()
  try {
    while (isClosedForSend.not()) {
      // Waits up to 100 ms, since the timeout is in microseconds. Other negative results, such as
      // try-again-later, match no branch, and the loop polls again.
      val outputIndex = encoder.dequeueOutputBuffer(bufferInfo, 100_000L)

      when {
        outputIndex >= 0 -> {
          // Codec config buffers carry no frame data and are not forwarded.
          if (bufferInfo.flags and BUFFER_FLAG_CODEC_CONFIG != 0) {
            encoder.releaseOutputBuffer(outputIndex, false)
            continue
          }

          val outputBuffer = encoder.getOutputBuffer(outputIndex)
          if (outputBuffer != null && bufferInfo.size > 0) {
            val frameBuffer = ByteBuffer.allocate(bufferInfo.size)
            // Limit, then position, selects exactly the valid bytes. For example, offset 4 and
            // size 100 copy bytes 4 through 103.
            outputBuffer.limit(bufferInfo.offset + bufferInfo.size)
            outputBuffer.position(bufferInfo.offset)
            frameBuffer.put(outputBuffer)
            frameBuffer.flip()

            // trySend never suspends, and its result is ignored, so a frame the channel cannot
            // accept is dropped.
            trySend(frameBuffer)
          }

          encoder.releaseOutputBuffer(outputIndex, false)

          if (bufferInfo.flags and BUFFER_FLAG_END_OF_STREAM != 0) {
            break
          }
        }

        outputIndex == INFO_OUTPUT_FORMAT_CHANGED -> {
          BLog.d(TAG, "Encoder output format changed during streaming")
        }
      }
    }
  } catch (e: IllegalStateException) {
    // MediaCodec throws IllegalStateException when used after stop or release, so that exception
    // ends collection quietly.
    BLog.d(TAG, e, "Encoder stopped during frame collection")
  }
  // Keeps the producer open until the collector closes the channel.
  awaitClose {}
}

private const val TAG = "CameraStreamProvider"
