// Stand-in for the ACDC SDK's FakeLinkedDeviceImpl (the ACDC SDK isn't served here): a made-up device
// with a fresh random UUID, its name and type, disposed when unpaired.
package com.meta.wearable.acdc.sdk.fake

import com.meta.wearable.acdc.sdk.api.LinkedDevice
import com.meta.wearable.acdc.sdk.fake.api.FakeLinkedDevice
import java.util.UUID

internal class FakeLinkedDeviceImpl(
    deviceName: String,
    deviceType: Int,
    @Suppress("UNUSED_PARAMETER") autoAdvanceDataXPackets: Boolean,
) : FakeLinkedDevice {
  override val metadata = LinkedDevice.Metadata(UUID.randomUUID(), deviceName, deviceType)

  var isDisposed = false
    private set

  fun dispose() {
    isDisposed = true
  }
}
