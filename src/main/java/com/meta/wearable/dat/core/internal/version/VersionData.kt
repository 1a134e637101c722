/*
 * Holds the minimum companion app versions and a table of firmware version strings for each device
 * type.
 */
package com.meta.wearable.dat.core.internal.version

import com.meta.wearable.dat.core.types.DeviceType

object VersionData {
  internal val MIN_DWA_VERSION = "1.0"

  /**
   * A compile-time constant, unlike the other two values, and mirrored as the string "286" in the
   * registration intent builder.
   */
  const val MIN_MWA_VERSION = 286

  // firmware versions by device type
  internal val FIRMWARE_VERSIONS: Map<DeviceType, String> =
      mapOf(
          DeviceType.RAYBAN_META to "70523680060800100",
          DeviceType.OAKLEY_META_HSTN to "70523680060800100",
          DeviceType.OAKLEY_META_VANGUARD to "11621230052301290",
          DeviceType.RAYBAN_META_OPTICS to "11621230052301290",
          DeviceType.META_RAYBAN_DISPLAY to "68597370069500080",
          DeviceType.META_GLASSES to "11621230052301290",
      )
}
