/*
 * Lists registration and unregistration outcomes reported as errors, each mapped to a string
 * resource.
 */
package com.meta.wearable.dat.core.types

import com.meta.wearable.dat.core.R

enum class RegistrationError(private val resourceId: Int) :
    DatError by DatErrorImpl(resourceId = resourceId) {
  ALREADY_REGISTERED(R.string.dat_error_registration_already_registered),
  ALREADY_UNREGISTERED(R.string.dat_error_unregistration_already_unregistered),
  FAILED_TO_REGISTER(R.string.dat_error_registration_failed_to_register),
  FAILED_TO_UNREGISTER(R.string.dat_error_registration_failed_to_unregister),
  /**
   * IntentLauncherImpl returns this when no installed activity resolves the registration intent.
   */
  META_AI_NOT_INSTALLED(R.string.dat_error_registration_meta_ai_not_installed),
  UNKNOWN(R.string.dat_error_registration_unknown)
}
