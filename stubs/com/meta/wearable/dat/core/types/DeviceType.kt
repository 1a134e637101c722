// Stand-in for the wearables SDK's glasses models (the SDK can't be had here).
package com.meta.wearable.dat.core.types

enum class DeviceType {
  RAYBAN_META,
  OAKLEY_META_HSTN,
  OAKLEY_META_VANGUARD,
  RAYBAN_META_OPTICS,
  META_RAYBAN_DISPLAY,
  META_GLASSES,
}
