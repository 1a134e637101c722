// Stand-in for datax's ProtocolException (the DataX transport isn't served here): an exception that
// carries the datax Error code it was raised with.
package com.facebook.wearable.datax

class ProtocolException(val error: Error, message: String) : Exception("$error: $message")
