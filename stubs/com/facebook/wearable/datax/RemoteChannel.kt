// Stand-in for datax's RemoteChannel (the DataX transport isn't served here): a connected peer channel,
// told apart by its native handle.
package com.facebook.wearable.datax

class RemoteChannel(val handle: Long)
