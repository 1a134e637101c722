/*
 * Tests the registration deep link built by IntentLauncherImpl. installMetaAi gives Robolectric's
 * package manager an activity that resolves VIEW intents with the fb-viewapp scheme. The first
 * test reads the link's query parameters for register with both attestation values, with only one
 * of them, and for unregister. The second test leaves that activity out and expects a
 * META_AI_NOT_INSTALLED failure.
 */
package fragments

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import com.meta.wearable.dat.core.internal.registration.IntentLauncherImpl
import com.meta.wearable.dat.core.internal.registration.RegistrationData
import com.meta.wearable.dat.core.internal.version.VersionData
import com.meta.wearable.dat.core.types.RegistrationError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IntentLauncherImplTest {
  private val activity = Robolectric.buildActivity(Activity::class.java).get()

  /**
   * The app values are fixed. Only the register flag, session id, certificate chain and tools flag
   * vary between cases.
   */
  private fun build(register: Boolean, sessionId: String?, certChain: String?, tools: Boolean = false) =
      IntentLauncherImpl().buildRegistrationIntent(
          activity, register, "com.garlerex.glasses", "VISTA", "app-7", "sha-1",
          sessionId, certChain, "flow-3", tools,
      )

  private fun installMetaAi() {
    val viewApp = ComponentName("com.facebook.stella", "com.facebook.stella.LinkActivity")
    val pm = shadowOf(activity.packageManager)
    pm.addActivityIfNotPresent(viewApp)
    // Without this filter nothing resolves the link, the case the second test relies on.
    pm.addIntentFilterForActivity(viewApp, IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("fb-viewapp") })
  }

  private fun uriOf(register: Boolean, sessionId: String?, certChain: String?, tools: Boolean = false): Uri {
    // getOrThrow fails the test on an error result. The cast requires the success value to be a
    // LaunchIntent.
    val data = build(register, sessionId, certChain, tools).getOrThrow() as RegistrationData.LaunchIntent
    return data.intent.data!!
  }

  @Test
  fun deepLinkCarriesAttestationOnlyWhenBothValuesAreGiven() {
    installMetaAi()

    val full = uriOf(true, "session-1", "chain-1", tools = true)
    assertEquals("fb-viewapp://stella/dat/registration", full.toString().substringBefore('?'))
    assertEquals("register", full.getQueryParameter("action"))
    assertEquals("session-1", full.getQueryParameter("attestationSessionId"))
    assertEquals("chain-1", full.getQueryParameter("attestationCertChain"))
    assertEquals("true", full.getQueryParameter("toolsEnabled"))
    // The minimum version goes out as VersionData.MIN_MWA_VERSION in string form.
    assertEquals(VersionData.MIN_MWA_VERSION.toString(), full.getQueryParameter("minMWAVersion"))

    val half = uriOf(true, "session-1", null)
    // With the certificate chain null, neither attestation parameter is sent. toolsEnabled is
    // missing because tools defaults to false.
    assertFalse(half.queryParameterNames.any { it.startsWith("attestation") })
    assertNull(half.getQueryParameter("toolsEnabled"))

    // Unregistering never sends attestation or tools, but keeps the linking flow.
    val off = uriOf(false, "session-1", "chain-1", tools = true)
    assertEquals("unregister", off.getQueryParameter("action"))
    // These seven are exactly the parameters sent: the fixed app values, the action, the minimum
    // version and the linking flow id.
    assertEquals(setOf("appPackage", "appName", "action", "metaAppId", "appPublicKeySha", "minMWAVersion", "linkingFlowId"),
        off.queryParameterNames)
  }

  @Test
  fun failsWithMetaAiNotInstalledWhenNothingResolvesTheLink() {
    // No installMetaAi here, so the link cannot resolve.
    val result = build(true, null, null)
    assertTrue(result.isFailure)
    assertEquals(RegistrationError.META_AI_NOT_INSTALLED, result.errorOrNull())
  }
}
