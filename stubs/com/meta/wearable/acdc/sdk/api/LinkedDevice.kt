// Stand-in for the ACDC SDK's linked device (the ACDC SDK isn't served here): a device known by the
// metadata it was linked with.
package com.meta.wearable.acdc.sdk.api

import java.util.UUID

interface LinkedDevice {
  val metadata: Metadata

  class Metadata(val deviceUUID: UUID, val deviceName: String, val deviceType: Int)
}
