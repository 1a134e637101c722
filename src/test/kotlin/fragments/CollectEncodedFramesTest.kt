/*
 * Tests collectEncodedFrames against Robolectric's shadow AVC encoder, fed four input buffers: a
 * codec-config buffer, a frame, a frame flagged end-of-stream, and one more after it. The
 * collector runs in a producer on the IO dispatcher. The test takes two sent buffers, then cancels
 * the producer. It expects the config bytes were skipped and the end-of-stream frame was sent with
 * its data. The buffer queued after it should still wait in the encoder.
 */
package fragments

import android.media.MediaCodec
import android.media.MediaFormat
import com.meta.wearable.dat.mockdevice.internal.camera.mediastream.collectEncodedFrames
import java.nio.ByteBuffer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaCodec

@RunWith(RobolectricTestRunner::class)
class CollectEncodedFramesTest {
  @Test(timeout = 20_000)
  fun forwardsFramesButNotCodecConfigAndStopsAtEndOfStream() {
    // The shadow encoder copies each input buffer to an output buffer with the same flags.
    ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(64, 64) { input, output -> output.put(input) })
    val encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
    encoder.configure(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 16, 16), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
    encoder.start()
    // A timeout of -1 makes dequeueInputBuffer wait without limit for a free input buffer.
    fun queue(vararg bytes: Byte, flags: Int = 0) {
      val index = encoder.dequeueInputBuffer(-1)
      encoder.getInputBuffer(index)!!.put(bytes)
      encoder.queueInputBuffer(index, 0, bytes.size, 0, flags)
    }
    queue(9, 9, flags = MediaCodec.BUFFER_FLAG_CODEC_CONFIG)
    queue(1, 2, 3)
    queue(4, 5, flags = MediaCodec.BUFFER_FLAG_END_OF_STREAM)
    queue(6)

    val frames = runBlocking {
      // Unlimited capacity lets the collector send every frame without waiting for the receiver.
      val channel = produce<ByteBuffer>(Dispatchers.IO, Channel.UNLIMITED) { collectEncodedFrames(encoder) }
      // Two receives match the two frames expected; the timeout stops the test if fewer arrive.
      val got = withTimeout(10_000) { List(2) { channel.receive() } }
      channel.cancel()
      got.map { buffer -> ByteArray(buffer.remaining()).also { buffer.get(it) }.toList() }
    }

    assertEquals(listOf(listOf<Byte>(1, 2, 3), listOf<Byte>(4, 5)), frames)
    // The buffer after end of stream was left in the encoder.
    val info = MediaCodec.BufferInfo()
    // The wait is 1,000,000 microseconds, one second. Size 1 is the single byte queued after end
    // of stream.
    assertTrue(encoder.dequeueOutputBuffer(info, 1_000_000) >= 0)
    assertEquals(1, info.size)
  }
}
