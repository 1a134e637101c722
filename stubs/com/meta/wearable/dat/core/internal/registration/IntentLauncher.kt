// Stand-in for the wearables SDK's registration launcher interface (the SDK can't be had here): builds the
// deep link that asks the Meta AI app to register or unregister this app.
package com.meta.wearable.dat.core.internal.registration

import android.app.Activity
import com.meta.wearable.dat.core.types.DatResult
import com.meta.wearable.dat.core.types.RegistrationError

internal interface IntentLauncher {
  fun buildRegistrationIntent(
      activity: Activity,
      register: Boolean,
      packageName: String,
      applicationName: String,
      metaAppId: String,
      publicKeySha: String,
      attestationSessionId: String?,
      attestationCertChain: String?,
      linkingFlowId: String?,
      usesTools: Boolean,
  ): DatResult<RegistrationData, RegistrationError>
}
