/*
 * Defines the internal error codes the mock device reports, each tied to a string resource. The
 * enum delegates the DatError contract to a DatErrorImpl built from that resource id, so all
 * constants share one implementation and differ only in their message resource. Constants are
 * grouped by area: permissions, peer building info, remote session, app management, streaming and
 * photo capture, and voice invocation.
 */
package com.meta.wearable.dat.mockdevice.internal

import com.meta.wearable.dat.core.types.DatError
import com.meta.wearable.dat.core.types.DatErrorImpl
import com.meta.wearable.dat.mockdevice.R

/**
 * The delegate is built per constant from that constant's own resourceId, so adding an error needs
 * only a new constant and a string resource.
 */
internal enum class MockDeviceError(private val resourceId: Int) :
    DatError by DatErrorImpl(resourceId = resourceId) {
  PERMISSIONS_UNSUPPORTED_MESSAGE_TYPE(
      R.string.dat_error_mock_permissions_unsupported_message_type,
  ),
  PEER_BUILDING_INFO_UNSUPPORTED_MESSAGE_TYPE(
      R.string.dat_error_mock_peer_building_info_unsupported_message_type,
  ),
  REMOTE_SESSION_ID_MISMATCH(
      R.string.dat_error_mock_remote_session_id_mismatch,
  ),
  REMOTE_SESSION_UNSUPPORTED_MESSAGE_TYPE(
      R.string.dat_error_mock_remote_session_unsupported_message_type,
  ),
  REMOTE_SESSION_DEVICE_NOT_READY(
      R.string.dat_error_mock_remote_session_device_not_ready,
  ),
  APP_MANAGEMENT_UNSUPPORTED_MESSAGE_TYPE(
      R.string.dat_error_mock_app_management_unsupported_message_type,
  ),
  APP_MANAGEMENT_UNSUPPORTED_APP_ID(
      R.string.dat_error_mock_app_management_unsupported_app_id,
  ),
  MOCK_STREAM_START_FAILURE(R.string.dat_error_mock_stream_start_failure),
  STREAMING_ERROR(R.string.dat_error_mock_streaming_error),
  FAILED_SENDING_VIDEO_FRAMES(R.string.dat_error_mock_failed_sending_video_frames),
  STREAMING_UNHANDLED_USER_ACTION(R.string.dat_error_mock_streaming_unhandled_user_action),
  PHOTO_CAPTURE(R.string.dat_error_mock_photo_capture),
  VOICE_INVOCATION_UNKNOWN_MESSAGE_TYPE(
      R.string.dat_error_mock_voice_invocation_unknown_message_type,
  ),
  VOICE_INVOCATION_FAILED_TO_PARSE_INIT_REQUEST(
      R.string.dat_error_mock_voice_invocation_failed_to_parse_init_request,
  ),
  VOICE_INVOCATION_FAILED_TO_PARSE_ACTION_RESPONSE(
      R.string.dat_error_mock_voice_invocation_failed_to_parse_action_response,
  ),
}
