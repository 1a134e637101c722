// Stand-in for the wearables SDK's analytics form of an error (the SDK can't be had here): the error's
// type and name, as they are logged.
package com.meta.wearable.dat.core.internal.types

import com.meta.wearable.dat.core.types.DatError

data class DatErrorAnalytics(val errorType: String, val errorName: String) {
  companion object {
    fun fromDatError(error: DatError): DatErrorAnalytics =
        DatErrorAnalytics(error.javaClass.simpleName, error.toString())
  }
}
