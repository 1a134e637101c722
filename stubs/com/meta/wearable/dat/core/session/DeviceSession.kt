// Stand-in for the wearables SDK's device session (the SDK can't be had here): `state` starts IDLE and
// becomes STARTED on start() and STOPPED on stop(); cameras added to it stream only while STARTED.
package com.meta.wearable.dat.core.session

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

enum class DeviceSessionState { IDLE, STARTED, STOPPED }

class DeviceSession internal constructor() {
  private val current = MutableStateFlow(DeviceSessionState.IDLE)
  val state: StateFlow<DeviceSessionState> = current

  fun start() {
    current.value = DeviceSessionState.STARTED
  }

  fun stop() {
    current.value = DeviceSessionState.STOPPED
  }
}
