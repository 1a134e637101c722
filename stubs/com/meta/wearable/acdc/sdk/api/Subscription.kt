// Stand-in for the ACDC SDK's subscription handle (the ACDC SDK isn't served here): disposing it stops
// the callbacks it stands for.
package com.meta.wearable.acdc.sdk.api

interface Subscription {
  fun dispose()
}
