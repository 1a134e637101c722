/*
 * Lists the ways voice invocation can fail, each tied to an Android string resource id. DatError
 * is implemented by delegating to a DatErrorImpl built from that id.
 */
package com.meta.wearable.dat.core.voiceinvocations.types

import com.meta.wearable.dat.core.R
import com.meta.wearable.dat.core.types.DatError
import com.meta.wearable.dat.core.types.DatErrorImpl

/** Error type returned when voice invocation operations fail. */
enum class VoiceInvocationError(private val resourceId: Int) :
    DatError by DatErrorImpl(resourceId = resourceId) {
  CHANNEL_NOT_CONNECTED(R.string.dat_error_voice_channel_not_connected),
  CHANNEL_ERROR(R.string.dat_error_voice_channel_error),
  FAIL_TO_SEND_INIT_REQUEST(R.string.dat_error_voice_fail_to_send_init_request),
  FAIL_TO_SEND_MESSAGE(R.string.dat_error_voice_send_message_error),
  INIT_REQUEST_ERROR(R.string.dat_error_voice_init_request_returned_error),
  /**
   * Returned both for bytes that fail to parse and for actions that lack a requestId.
   */
  INVALID_ACTION_MESSAGE_PROTO(R.string.dat_error_voice_invalid_action_message_proto),
  UNKNOWN_MESSAGE_TYPE(R.string.dat_error_voice_unknown_message_type),
  ACTION_FAILED(R.string.dat_error_voice_action_failed),
  INVALID_SESSION_STATE(R.string.dat_error_voice_invalid_session_state),
}
