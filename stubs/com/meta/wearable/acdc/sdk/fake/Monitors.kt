// Stand-in for the ACDC SDK's monitor callback types (the ACDC SDK isn't served here): a device monitor
// hears (device, linked) and a state monitor hears each new state.
package com.meta.wearable.acdc.sdk.fake

import com.meta.wearable.acdc.sdk.api.ACDCState
import com.meta.wearable.acdc.sdk.api.LinkedDevice

typealias DeviceMonitor = (device: LinkedDevice, linked: Boolean) -> Unit

typealias StateMonitor = (state: ACDCState) -> Unit
