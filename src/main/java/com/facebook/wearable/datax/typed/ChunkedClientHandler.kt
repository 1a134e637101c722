package com.facebook.wearable.datax.typed

import com.facebook.wearable.datax.TypedBuffer
import java.nio.ByteBuffer

/**
 * Helper for receiving data that was split into several buffers. Buffers with
 * a known buffer type id are held back until a buffer with another type id
 * arrives. All held buffers and that final buffer are then joined into one
 * ByteBuffer and delivered with the final buffer's type id.
 */
class ChunkedClientHandler(
    private val bufferTypeIds: Set<Int>,
    private val onReceived: (type: Int, buffer: ByteBuffer) -> Unit,
) {

  /**
   * Store all the chunked buffers that are received.
   */
  private val chunks = mutableListOf<ByteArray>()

  /**
   * Total sizes in bytes
   */
  private var chunkedSize: Int = 0

  /**
   * Keep track of the current active buffer type
   */
  private var activeBufferType: Int = 0


  // called when a buffer is received
  fun onReceived(buffer: TypedBuffer) {
    val type = buffer.type
    // A buffer without bytes is dropped and leaves any held chunks as they are.
    val data = buffer.bytes ?: return

    if (bufferTypeIds.contains(type)) {
      // A chunk of a different chunked type drops all held chunks and is discarded too, so a
      // conflict never delivers a partial message.
      if (chunks.isNotEmpty() && activeBufferType != type) {
        chunks.clear()
        chunkedSize = 0
        onBufferConflict?.invoke(activeBufferType, type)
        return
      }
      // Subtracting keeps the check itself from overflowing. With 2,147,483,000 bytes held, a
      // 1,000-byte chunk is rejected and the held data is dropped.
      if (data.remaining() > Int.MAX_VALUE - chunkedSize) {
        chunks.clear()
        chunkedSize = 0
        activeBufferType = 0
        return
      }
      activeBufferType = type
      val bytes = ByteArray(data.remaining())
      data.get(bytes)
      chunks.add(bytes)
      chunkedSize += bytes.size
    } else {
      if (chunks.isNotEmpty()) {
        if (data.remaining() > Int.MAX_VALUE - chunkedSize) {
          chunks.clear()
          chunkedSize = 0
          activeBufferType = 0
          return
        }
        val bytes = ByteArray(data.remaining())
        data.get(bytes)
        // Capacity is the held bytes plus the final buffer: chunks of 100 and 50 plus a final 10
        // give 160.
        val buffer = ByteBuffer.allocateDirect(chunkedSize + bytes.size)
        chunks.forEach { chunk ->
          buffer.put(chunk)
        }
        buffer.put(bytes)
        // Sets position 0 and limit 160 so the receiver reads exactly the joined bytes.
        buffer.flip()
        // State is cleared before the callback, so a buffer received during the callback starts a
        // fresh message.
        chunks.clear()
        chunkedSize = 0
        activeBufferType = 0
        onReceived(type, buffer)
      } else {
        // Without held chunks, the incoming buffer is passed on as is, with no copy.
        onReceived(type, data)
      }
    }
  }

  /**
   * Called when a buffer conflict is detected.
   */
  var onBufferConflict: ((activeType: Int, currentType: Int) -> Unit)? = null
}
