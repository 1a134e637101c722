package com.meta.wearable.dat.core.voiceinvocations.internal

import com.facebook.debug.log.BLog
import com.meta.wearable.dat.core.internal.types.DatErrorAnalytics
import com.meta.wearable.dat.core.types.DeviceIdentifier
import com.meta.wearable.dat.core.voiceinvocations.types.VoiceInvocationError
import com.meta.wearable.dat.core.voiceinvocations.types.actions.ResponseHandle
import java.util.concurrent.atomic.AtomicBoolean

internal class ResponseHandleImpl(
    private val requestId: String,
    private val actionType: String,
    private val deviceIdentifier: DeviceIdentifier,
    private val sendResponseCallback: (String, Boolean, String?) -> Unit,
) : ResponseHandle {

  companion object {
    private const val TAG = "ResponseHandleImpl"
  }

  /**
   * Allows at most one response per handle, whether success or failure.
   */
  private val responseSent = AtomicBoolean(false)

  override suspend fun sendSuccess(actionOutput: String?): Boolean =
      sendResponseInternal(true, actionOutput)

  override suspend fun sendFailure(actionOutput: String?): Boolean =
      sendResponseInternal(false, actionOutput)

  /**
   * Sends a response and marks this handle as consumed.
   *
   * @param isSuccess Whether the action was successful
   * @param actionOutput Optional output text to include
   * @return true if response was sent successfully, false if it was already consumed or sending
   *   failed
   */
  private fun sendResponseInternal(isSuccess: Boolean, actionOutput: String?): Boolean {
    // compareAndSet lets only the first caller proceed, even across threads. The flag is never
    // reset, so a send that throws cannot be retried and later calls return false.
    if (responseSent.compareAndSet(false, true)) {
      return try {
        sendResponseCallback(requestId, isSuccess, actionOutput)
        if (isSuccess) {
          logVoiceInvocationResponseSuccess(deviceIdentifier, actionType, requestId)
        } else {
          logVoiceInvocationError(
              deviceIdentifier,
              DatErrorAnalytics.fromDatError(VoiceInvocationError.ACTION_FAILED),
              actionType,
              requestId,
          )
        }
        true
      } catch (e: Exception) {
        BLog.e(TAG, "Failed to send response for request $e")
        false
      }
    }
    return false
  }
}
