/*
 * Lists the ways a registration request can fail, with each constant's message taken from a string
 * resource through DatErrorImpl.
 */
package com.meta.wearable.dat.core.registration

import com.meta.wearable.dat.core.R
import com.meta.wearable.dat.core.types.DatError
import com.meta.wearable.dat.core.types.DatErrorImpl

enum class RegistrationRequestError(private val resourceId: Int) :
    DatError by DatErrorImpl(resourceId = resourceId) {
  INVALID_REQUEST(R.string.dat_error_registration_request_invalid),
  ALREADY_HANDLED(R.string.dat_error_registration_request_already_handled),
  CONFIGURATION_INVALID(R.string.dat_error_registration_configuration_invalid),
  /**
   * Shares its string resource with RegistrationError.FAILED_TO_REGISTER, so both show the same
   * message.
   */
  REGISTRATION_FAILED(R.string.dat_error_registration_failed_to_register),
  CANCELLATION_FAILED(R.string.dat_error_registration_request_cancellation_failed)
}
