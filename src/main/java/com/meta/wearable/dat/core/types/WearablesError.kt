/*
 * Lists the two initialization-state errors, each backed by a string resource.
 */
package com.meta.wearable.dat.core.types

import com.meta.wearable.dat.core.R

enum class WearablesError(private val resourceId: Int) :
    DatError by DatErrorImpl(resourceId = resourceId) {
  NOT_INITIALIZED(R.string.dat_error_wearables_not_initialized),
  ALREADY_INITIALIZED(R.string.dat_error_wearables_already_initialized)
}
