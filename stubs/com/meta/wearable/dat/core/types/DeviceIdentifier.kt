// Stand-in for the wearables SDK's device id (the SDK can't be had here).
package com.meta.wearable.dat.core.types

data class DeviceIdentifier(val identifier: String)
