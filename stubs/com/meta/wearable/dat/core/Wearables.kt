// Stand-in for the Meta wearables SDK entry point (the SDK can't be had here): it knows ONE simulated
// pair of glasses, listed in `devices` once `initialize` has run, with fixed metadata; `createSession`
// gives a session for it when the selector picks a listed device, else a failure.
package com.meta.wearable.dat.core

import android.content.Context
import com.meta.wearable.dat.core.selectors.DeviceSelector
import com.meta.wearable.dat.core.selectors.SpecificDeviceSelector
import com.meta.wearable.dat.core.session.DeviceSession
import com.meta.wearable.dat.core.types.DatResult
import com.meta.wearable.dat.core.types.DeviceIdentifier
import com.meta.wearable.dat.core.types.DeviceSessionError
import com.meta.wearable.dat.core.types.DeviceType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

data class DeviceMetadata(val name: String, val deviceType: DeviceType, val batteryLevel: Int?)

object Wearables {
  private val glasses = DeviceIdentifier("simulated-glasses-1")
  private val deviceList = MutableStateFlow<List<DeviceIdentifier>>(emptyList())

  val devices: StateFlow<List<DeviceIdentifier>> = deviceList
  val devicesMetadata: Map<DeviceIdentifier, StateFlow<DeviceMetadata>> =
      mapOf(
          glasses to MutableStateFlow(DeviceMetadata("Simulated glasses", DeviceType.RAYBAN_META, 80)))

  fun initialize(context: Context) {
    deviceList.value = listOf(glasses)
  }

  fun createSession(selector: DeviceSelector): DatResult<DeviceSession, DeviceSessionError> {
    val id =
        if (selector is SpecificDeviceSelector) selector.device else devices.value.firstOrNull()
    return if (id != null && id in devices.value) DatResult.success(DeviceSession())
    else DatResult.failure(DeviceSessionError.NO_ELIGIBLE_DEVICE)
  }
}
