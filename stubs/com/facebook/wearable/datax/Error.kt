// Stand-in for datax's Error codes (the DataX transport isn't served here): the two the code compares.
package com.facebook.wearable.datax

enum class Error {
  Ok,
  ServiceLost,
}
