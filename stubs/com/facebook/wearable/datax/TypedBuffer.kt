// Stand-in for datax's TypedBuffer (the DataX transport isn't served here): a message's type code and its
// bytes, as handed between the channel and the handlers.
package com.facebook.wearable.datax

import java.nio.ByteBuffer

class TypedBuffer(val type: Int, val bytes: ByteBuffer)
