// Stand-in for the wearables SDK's voice-invocation event logging (the SDK can't be had here): writes each
// event with its device, action type and request id to android.util.Log.
package com.meta.wearable.dat.core.voiceinvocations.internal

import android.util.Log
import com.meta.wearable.dat.core.internal.types.DatErrorAnalytics
import com.meta.wearable.dat.core.types.DeviceIdentifier

private const val TAG = "VoiceInvocation"

internal fun logVoiceInvocationResponseSuccess(
    deviceIdentifier: DeviceIdentifier,
    actionType: String,
    requestId: String,
) {
  Log.i(TAG, "response success [device: ${deviceIdentifier.identifier}, action: $actionType, requestId: $requestId]")
}

internal fun logVoiceInvocationError(
    deviceIdentifier: DeviceIdentifier,
    error: DatErrorAnalytics,
    actionType: String,
    requestId: String,
) {
  Log.w(
      TAG,
      "error ${error.errorType}.${error.errorName} [device: ${deviceIdentifier.identifier}, action: $actionType, requestId: $requestId]",
  )
}
