/*
 * Lists the failures a device session can report, covering capability handling, session state,
 * device connection, thermal, power and battery conditions, and version mismatches.
 */
package com.meta.wearable.dat.core.types

import com.meta.wearable.dat.core.R

/**
 * Each constant passes its own resource id to its own DatErrorImpl, so every DatError call is
 * answered by that constant's delegate. Two constants that used the same resource would show the
 * same text.
 */
enum class DeviceSessionError(private val resourceId: Int) :
    DatError by DatErrorImpl(resourceId = resourceId) {
  CAPABILITY_DENIED(R.string.dat_error_session_capability_denied),
  NO_ELIGIBLE_DEVICE(R.string.dat_error_session_no_eligible_device),
  SESSION_ALREADY_STOPPED(R.string.dat_error_session_already_stopped),
  SESSION_IDLE(R.string.dat_error_session_idle),
  CAPABILITY_ALREADY_ADDED(R.string.dat_error_session_capability_already_active),
  CAPABILITY_NOT_FOUND(R.string.dat_error_session_capability_not_found),
  DEVICE_DISCONNECTED(R.string.dat_error_session_device_disconnected),
  SESSION_ENDED_BY_DEVICE(R.string.dat_error_session_ended_by_device),
  SESSION_ALREADY_EXISTS(R.string.dat_error_session_already_exists),
  THERMAL_CRITICAL(R.string.dat_error_session_thermal_critical),
  THERMAL_EMERGENCY(R.string.dat_error_session_thermal_emergency),
  PEAK_POWER_SHUTDOWN(R.string.dat_error_session_peak_power_shutdown),
  BATTERY_CRITICAL(R.string.dat_error_session_battery_critical),
  DAT_APP_ON_THE_GLASSES_UPDATE_REQUIRED(R.string.dat_error_session_dat_app_on_the_glasses_update_required),
  DWA_UNAVAILABLE(R.string.dat_error_session_dwa_unavailable),
  INSUFFICIENT_SDK_VERSION(R.string.dat_error_session_insufficient_sdk_version),
  DWA_OUT_OF_STU_RANGE(R.string.dat_error_session_dwa_out_of_stu_range),
  /**
   * Constants are declared in ordinal order, so values() and ordinal follow this listing.
   */
  UNEXPECTED_ERROR(R.string.dat_error_session_unexpected_error),
}
