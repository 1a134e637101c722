// Stand-in for the wearables SDK's error interface and its resource-backed implementation (the SDK can't
// be had here): an error's description is its string resource, read through the given context.
package com.meta.wearable.dat.core.types

import android.content.Context

interface DatError {
  fun description(context: Context): String
}

class DatErrorImpl(private val resourceId: Int) : DatError {
  override fun description(context: Context): String = context.getString(resourceId)
}
