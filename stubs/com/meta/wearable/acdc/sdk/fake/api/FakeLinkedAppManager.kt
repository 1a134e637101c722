// Stand-in for the ACDC SDK's fake linked-app manager interface (the ACDC SDK isn't served here): the
// members FakeLinkedAppManagerImpl implements.
package com.meta.wearable.acdc.sdk.fake.api

import com.meta.wearable.acdc.sdk.api.Subscription
import com.meta.wearable.acdc.sdk.fake.DeviceMonitor
import com.meta.wearable.acdc.sdk.fake.StateMonitor
import java.io.PrintWriter

interface FakeLinkedAppManager {
  fun dump(writer: PrintWriter)

  fun monitorDevices(deviceCallback: DeviceMonitor): Subscription

  fun monitorState(stateCallback: StateMonitor): Subscription

  fun pairFakeDevice(deviceName: String, deviceType: Int, autoAdvanceDataXPackets: Boolean): FakeLinkedDevice

  fun start()

  fun stop()

  fun unpairFakeDevice(device: FakeLinkedDevice)
}
