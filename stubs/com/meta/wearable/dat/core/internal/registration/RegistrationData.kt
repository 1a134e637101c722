// Stand-in for the wearables SDK's registration data (the SDK can't be had here): what a registration
// step hands back, here the intent to launch.
package com.meta.wearable.dat.core.internal.registration

import android.content.Intent

sealed class RegistrationData {
  data class LaunchIntent(val intent: Intent) : RegistrationData()
}
