// Stand-in for datax's ByteBufferOutputStream (the DataX transport isn't served here): an OutputStream
// that puts every byte written into the given ByteBuffer at its position.
package com.facebook.wearable.datax.util

import java.io.OutputStream
import java.nio.ByteBuffer

class ByteBufferOutputStream(private val buffer: ByteBuffer) : OutputStream() {
  override fun write(b: Int) {
    buffer.put(b.toByte())
  }

  override fun write(b: ByteArray, off: Int, len: Int) {
    buffer.put(b, off, len)
  }
}
