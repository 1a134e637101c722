// Stand-in for the ACDC SDK's link states (the ACDC SDK isn't served here).
package com.meta.wearable.acdc.sdk.api

enum class ACDCState {
  STOPPED,
  RUNNING,
  UNREGISTERED,
  INCOMPATIBLE_SDK_LEVEL,
}
