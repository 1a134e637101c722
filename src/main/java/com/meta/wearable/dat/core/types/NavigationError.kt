/*
 * Lists the two ways navigation can fail, each backed by a string resource.
 */
package com.meta.wearable.dat.core.types

import com.meta.wearable.dat.core.R

enum class NavigationError(private val resourceId: Int) :
    DatError by DatErrorImpl(resourceId = resourceId) {
  META_AI_NOT_INSTALLED(R.string.dat_error_navigation_meta_ai_not_installed),
  NOT_REGISTERED(R.string.dat_error_navigation_not_registered)
}
