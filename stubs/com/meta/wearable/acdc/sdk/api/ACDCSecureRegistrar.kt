// Stand-in for the ACDC SDK's registrar (the ACDC SDK isn't served here): reports whether the app is
// registered, to each monitor until its subscription is disposed.
package com.meta.wearable.acdc.sdk.api

interface ACDCSecureRegistrar {
  fun monitorState(callback: (registered: Boolean) -> Unit): Subscription
}
