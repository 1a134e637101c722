/*
 * Tests the two chunked handlers of the datax typed package with hand-made TypedBuffers. In the
 * client test, chunk buffers followed by a final buffer should come out as one joined buffer of
 * the final type. A chunk of a second chunked type should report a conflict instead. In the
 * service test, two channels are connected and fed buffers. It checks that each channel gets its
 * own message handler, made once and disposed on disconnect, and that a type registered nowhere
 * goes to onUnknownMessage.
 */
package fragments

import com.facebook.wearable.datax.RemoteChannel
import com.facebook.wearable.datax.TypedBuffer
import com.facebook.wearable.datax.typed.ChunkedClientHandler
import com.facebook.wearable.datax.typed.ChunkedServiceHandler
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Test

private const val CHUNK_A = 10
private const val CHUNK_B = 11
private const val FINAL = 20

/**
 * Every byte is set to fill, so each byte of a joined result shows which input buffer it came
 * from.
 */
private fun buf(type: Int, size: Int, fill: Int) =
    TypedBuffer(type, ByteBuffer.wrap(ByteArray(size) { fill.toByte() }))

/**
 * Reads the remaining bytes and moves the buffer's position to its limit.
 */
private fun ByteBuffer.toBytes() = ByteArray(remaining()).also { get(it) }

class ChunkedHandlersTest {
  @Test
  fun clientJoinsChunksIntoFinalBufferAndDropsOnConflict() {
    val received = mutableListOf<Pair<Int, ByteArray>>()
    val conflicts = mutableListOf<Pair<Int, Int>>()
    val client = ChunkedClientHandler(setOf(CHUNK_A, CHUNK_B)) { type, b -> received += type to b.toBytes() }
    client.onBufferConflict = { active, current -> conflicts += active to current }

    client.onReceived(buf(CHUNK_A, 100, 1))
    client.onReceived(buf(CHUNK_A, 50, 2))
    client.onReceived(buf(FINAL, 10, 3))

    val (type, joined) = received.single()
    assertEquals(FINAL, type)
    // 100 + 50 + 10 = 160 bytes. Fill values 1, 2 and 3 at indices 99, 100 and 159 show the pieces
    // were joined in arrival order.
    assertEquals(160, joined.size)
    assertEquals(listOf<Byte>(1, 2, 3), listOf(joined[99], joined[100], joined[159]))

    // A chunk of another chunked type drops what is held and itself.
    client.onReceived(buf(CHUNK_A, 30, 4))
    client.onReceived(buf(CHUNK_B, 20, 5))
    client.onReceived(buf(FINAL, 5, 6))

    // After the conflict, the final buffer arrives with only its own 5 bytes, so neither the 30
    // held bytes nor the 20 conflicting ones were kept.
    assertEquals(listOf(CHUNK_A to CHUNK_B), conflicts)
    assertEquals(5, received.last().second.size)
  }

  @Test
  fun serviceMakesOneHandlerPerChannelAndTypeAndReportsUnknownTypes() {
    // Only CHUNK_A is chunked here. FINAL gets a handler through handle below, and type 99 is
    // registered nowhere.
    val service = ChunkedServiceHandler(setOf(CHUNK_A))
    val created = mutableListOf<Long>()
    val handled = mutableListOf<Pair<Long, Int>>()
    val disposed = mutableListOf<Long>()
    // The factory receives the channel. created lists each channel once, so repeated FINAL
    // messages on one channel reuse the same handler.
    service.handle(FINAL) { channel ->
      created += channel.handle
      object : ChunkedServiceHandler.MessageHandler {
        override fun handle(channel: RemoteChannel, data: ByteBuffer) {
          handled += channel.handle to data.remaining()
        }

        override fun dispose() {
          disposed += channel.handle
        }
      }
    }
    val unknown = mutableListOf<Int>()
    service.onUnknownMessage = { _, type, _ -> unknown += type }
    val one = RemoteChannel(1)
    val two = RemoteChannel(2)
    service.onConnected(one)
    service.onConnected(two)

    service.onReceived(one, buf(CHUNK_A, 100, 1))
    service.onReceived(one, buf(FINAL, 10, 2))
    service.onReceived(one, buf(FINAL, 3, 2))
    service.onReceived(two, buf(FINAL, 4, 2))
    service.onReceived(two, buf(99, 1, 0))
    service.onDisconnected(one)
    // A channel that is no longer connected is ignored.
    service.onReceived(one, buf(FINAL, 7, 2))

    assertEquals(listOf(1L, 2L), created)
    // 110 is the 100-byte CHUNK_A joined with the 10-byte FINAL. The later 3- and 4-byte FINALs
    // pass through unjoined.
    assertEquals(listOf(1L to 110, 1L to 3, 2L to 4), handled)
    assertEquals(listOf(99), unknown)
    // Only channel one was disconnected, so channel two's handler is never disposed.
    assertEquals(listOf(1L), disposed)
  }
}
