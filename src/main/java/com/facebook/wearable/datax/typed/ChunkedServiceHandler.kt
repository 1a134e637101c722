/*
 * Reassembles chunked buffers separately for each connected channel and routes each finished
 * message to a handler for its type id. A channel must go through onConnected first, because
 * buffers for a channel with no state are dropped; onDisconnected removes that state and disposes
 * the channel's handlers. Chunk-type buffers are copied and held until a buffer of another type
 * arrives; that buffer is appended and delivered under its own type.
 */
package com.facebook.wearable.datax.typed

import com.facebook.wearable.datax.RemoteChannel
import com.facebook.wearable.datax.TypedBuffer
import java.nio.ByteBuffer

/**
 * Service-side companion to [ChunkedClientHandler]. See that class for details.
 */
class ChunkedServiceHandler(
    private val bufferTypeIds: Set<Int> = setOf()
) {

  fun interface MessageHandler {
    fun handle(channel: RemoteChannel, data: ByteBuffer)
    fun dispose() {}
  }

  /**
   * Registering a type again replaces its factory, but handlers already created from the old
   * factory stay in use.
   */
  private val handlerFactories = mutableMapOf<Int, (RemoteChannel) -> MessageHandler>()

  /**
   * Keyed by channel.handle, so every channel keeps its own pending chunks and handlers.
   */
  private val channelStates = mutableMapOf<Long, ChannelState>()

  private class ChannelState {
    val chunks = mutableListOf<ByteArray>()
    val handlers = mutableMapOf<Int, MessageHandler>()
    var chunkedSize: Int = 0
    var activeBufferType: Int = 0
  }

  fun handle(typeId: Int, factory: (RemoteChannel) -> MessageHandler) {
    handlerFactories[typeId] = factory
  }

  fun onConnected(channel: RemoteChannel) {
    channelStates[channel.handle] = ChannelState()
  }

  fun onDisconnected(channel: RemoteChannel) {
    channelStates.remove(channel.handle)?.handlers?.values?.forEach { it.dispose() }
  }

  fun onReceived(channel: RemoteChannel, buffer: TypedBuffer) {
    val type = buffer.type
    var data = buffer.bytes ?: return

    val state = channelStates[channel.handle] ?: return

    if (bufferTypeIds.contains(type)) {
      // The conflicting chunk is dropped too, but since the list is now empty, the next chunk of
      // any chunk type starts fresh.
      if (state.chunks.isNotEmpty() && state.activeBufferType != type) {
        state.chunks.clear()
        state.chunkedSize = 0
        onBufferConflict?.invoke(channel, state.activeBufferType, type)
        return
      }
      // Keeps the total within Int, e.g. with 2,147,483,000 bytes held only 647 remain, so a
      // 1,000-byte chunk drops everything pending.
      if (data.remaining() > Int.MAX_VALUE - state.chunkedSize) {
        state.chunks.clear()
        state.chunkedSize = 0
        state.activeBufferType = 0
        return
      }
      state.activeBufferType = type
      val bytes = ByteArray(data.remaining())
      data.get(bytes)
      state.chunks.add(bytes)
      state.chunkedSize += bytes.size
    } else {
      if (state.chunks.isNotEmpty()) {
        if (data.remaining() > Int.MAX_VALUE - state.chunkedSize) {
          state.chunks.clear()
          state.chunkedSize = 0
          state.activeBufferType = 0
          return
        }
        val bytes = ByteArray(data.remaining())
        data.get(bytes)
        val combined = ByteBuffer.allocateDirect(state.chunkedSize + bytes.size)
        state.chunks.forEach { combined.put(it) }
        combined.put(bytes)
        combined.flip()
        data = combined
        state.chunks.clear()
        state.chunkedSize = 0
        state.activeBufferType = 0
      }
      val factory = handlerFactories[type]
      if (factory == null) {
        onUnknownMessage?.invoke(channel, type, data)
      } else {
        // Created on the first message of this type on this channel, then reused.
        state.handlers.getOrPut(type) { factory(channel) }.handle(channel, data)
      }
    }
  }

  var onBufferConflict: ((channel: RemoteChannel, activeType: Int, currentType: Int) -> Unit)? = null
  var onUnknownMessage: ((channel: RemoteChannel, type: Int, data: ByteBuffer) -> Unit)? = null
}
