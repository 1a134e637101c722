/*
 * Checks, under Robolectric so the library's string resources load, that description(context) of
 * one error from each of three enums (voice invocation, registration, mock device) returns that
 * error's resource text.
 */
package fragments

import com.meta.wearable.dat.core.types.RegistrationError
import com.meta.wearable.dat.core.voiceinvocations.types.VoiceInvocationError
import com.meta.wearable.dat.mockdevice.internal.MockDeviceError
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DatErrorTest {
  @Test
  fun errorMessageIsItsStringResource() {
    val context = RuntimeEnvironment.getApplication()
    assertEquals("Voice action failed.", VoiceInvocationError.ACTION_FAILED.description(context))
    assertEquals("Registration meta ai not installed.", RegistrationError.META_AI_NOT_INSTALLED.description(context))
    assertEquals("Mock photo capture.", MockDeviceError.PHOTO_CAPTURE.description(context))
  }
}
