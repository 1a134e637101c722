/*
 * Lists permission request failures, each carrying its string resource through a DatErrorImpl
 * delegate.
 */
package com.meta.wearable.dat.core.types

import com.meta.wearable.dat.core.R

enum class PermissionError(private val resourceId: Int) :
    DatError by DatErrorImpl(resourceId = resourceId) {
  NO_DEVICE(R.string.dat_error_permission_no_device),
  NO_DEVICE_WITH_CONNECTION(R.string.dat_error_permission_no_device_with_connection),
  /**
   * RegistrationError and NavigationError have constants with this same name, but each enum points
   * to its own resource.
   */
  META_AI_NOT_INSTALLED(R.string.dat_error_permission_meta_ai_not_installed),
  CONNECTION_ERROR(R.string.dat_error_permission_connection_error),
  REQUEST_IN_PROGRESS(R.string.dat_error_permission_request_in_progress),
  REQUEST_TIMEOUT(R.string.dat_error_permission_request_timeout),
  INTERNAL_ERROR(R.string.dat_error_permission_internal_error)
}
