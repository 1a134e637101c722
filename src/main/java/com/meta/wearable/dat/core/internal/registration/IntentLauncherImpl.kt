/*
 * Builds an implicit view intent whose URI carries a registration or unregistration request as
 * query parameters, then asks the package manager whether any installed activity can handle it. A
 * resolved intent is returned wrapped in a success result for the caller to launch; if nothing
 * resolves, it fails with META_AI_NOT_INSTALLED. The method only builds and checks the intent and
 * never starts it.
 */
package com.meta.wearable.dat.core.internal.registration

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.meta.wearable.dat.core.types.DatResult
import com.meta.wearable.dat.core.types.RegistrationError

internal class IntentLauncherImpl : IntentLauncher {
  override fun buildRegistrationIntent(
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
  ): DatResult<RegistrationData, RegistrationError> {
    // Only the action parameter differs between the two modes; package, name, app id, key hash and
    // minimum version are sent either way.
    val action = if (register) ACTION_REGISTER else ACTION_UNREGISTER
    val uriBuilder =
        Uri.Builder()
            .scheme(URI_SCHEME)
            .authority(URI_AUTHORITY)
            .appendPath(URI_PATH_DAT)
            .appendPath(URI_PATH_REGISTRATION)
            .appendQueryParameter(QUERY_APP_PACKAGE, packageName)
            .appendQueryParameter(QUERY_APP_NAME, applicationName)
            .appendQueryParameter(QUERY_ACTION, action)
            .appendQueryParameter(QUERY_META_APP_ID, metaAppId)
            .appendQueryParameter(QUERY_APP_PUBLIC_KEY_SHA, publicKeySha)
            .appendQueryParameter(QUERY_MIN_MWA_VERSION, MIN_MWA_VERSION_STRING)
    // The attestation parameters travel as a pair: if either value is null, or when unregistering,
    // neither is appended.
    if (register && attestationSessionId != null && attestationCertChain != null) {
      uriBuilder
          .appendQueryParameter(QUERY_ATTESTATION_SESSION_ID, attestationSessionId)
          .appendQueryParameter(QUERY_ATTESTATION_CERT_CHAIN, attestationCertChain)
    }
    // Unlike attestation and tools, the linking flow id is sent for unregistration too whenever it
    // is non-null.
    if (linkingFlowId != null) {
      uriBuilder.appendQueryParameter(QUERY_LINKING_FLOW_ID, linkingFlowId)
    }
    // When tools are unused or the action is unregister, the parameter is left out entirely rather
    // than sent as "false".
    if (register && usesTools) {
      uriBuilder.appendQueryParameter(QUERY_TOOLS_ENABLED, "true")
    }
    val registrationUri = uriBuilder.build()

    val intent = Intent(Intent.ACTION_VIEW, registrationUri)
    // When the caller starts this intent, the window transition animation is suppressed.
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)

    // A null result means no installed activity matches this scheme, authority and path, so the
    // check needs no launch.
    val metaViewInstalled = activity.packageManager.resolveActivity(intent, 0) != null

    return if (metaViewInstalled) {
      DatResult.success(RegistrationData.LaunchIntent(intent))
    } else {
      DatResult.failure(RegistrationError.META_AI_NOT_INSTALLED)
    }
  }

  private companion object {
    /**
     * This is the string form of VersionData.MIN_MWA_VERSION (286), and the two values must change
     * together.
     */
    private const val MIN_MWA_VERSION_STRING = "286"
    private const val ACTION_REGISTER = "register"
    private const val ACTION_UNREGISTER = "unregister"
    private const val URI_SCHEME = "fb-viewapp"
    private const val URI_AUTHORITY = "stella"
    private const val URI_PATH_DAT = "dat"
    private const val URI_PATH_REGISTRATION = "registration"
    private const val QUERY_APP_PACKAGE = "appPackage"
    private const val QUERY_APP_NAME = "appName"
    private const val QUERY_APP_PUBLIC_KEY_SHA = "appPublicKeySha"
    private const val QUERY_ACTION = "action"
    private const val QUERY_META_APP_ID = "metaAppId"
    private const val QUERY_LINKING_FLOW_ID = "linkingFlowId"
    private const val QUERY_MIN_MWA_VERSION = "minMWAVersion"
    private const val QUERY_TOOLS_ENABLED = "toolsEnabled"
    private const val QUERY_ATTESTATION_SESSION_ID = "attestationSessionId"
    private const val QUERY_ATTESTATION_CERT_CHAIN = "attestationCertChain"
  }
}
