/*
 * Tests AI action message handling. AIActionsMessageHandler parses and builds protobuf
 * TypedBuffers, checked by round trips through the generated message classes. ResponseHandleImpl
 * answers a request through the lambda it is given and accepts only one send. The asserts fix the
 * type numbers: 4 and 7 for actions, 1 for the init request, 2 for the init response, 5 for
 * responses.
 */
package fragments

import com.facebook.wearable.datax.TypedBuffer
import com.meta.smartglasses.partnerecosystem.AIAction
import com.meta.smartglasses.partnerecosystem.AIActionResponse
import com.meta.smartglasses.partnerecosystem.AIActionsInitRequest
import com.meta.smartglasses.partnerecosystem.AIActionsInitResponse
import com.meta.wearable.dat.core.types.DeviceIdentifier
import com.meta.wearable.dat.core.voiceinvocations.internal.AIActionsMessageHandler
import com.meta.wearable.dat.core.voiceinvocations.internal.ResponseHandleImpl
import com.meta.wearable.dat.core.voiceinvocations.types.VoiceInvocationError
import com.google.protobuf.InvalidProtocolBufferException
import java.nio.ByteBuffer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VoiceInvocationTest {
  private val handler = AIActionsMessageHandler()

  /**
   * Wraps a serialized AIAction under the given type; an empty requestId is used for the rejection
   * case.
   */
  private fun action(type: Int, requestId: String) =
      TypedBuffer(type, ByteBuffer.wrap(AIAction.newBuilder().setRequestId(requestId).setAction("take_photo").build().toByteArray()))

  @Test
  fun roundTripsItsMessages() {
    // Both action types, 4 and 7, parse to the same action text.
    for (type in listOf(4, 7)) {
      assertEquals("take_photo", handler.parseAIAction(action(type, "r-$type")).getOrThrow().action)
    }

    val init = handler.serializeInitRequest("com.garlerex.glasses")
    assertEquals(1, init.type)
    val request = AIActionsInitRequest.parseFrom(init.bytes)
    assertEquals("com.garlerex.glasses", request.appPackageId)
    // The init request carries the app package and an SDK version whose beta field is 5.
    assertEquals(5, request.sdkVersion.beta)

    val initResponse = AIActionsInitResponse.newBuilder().setInitResult(AIActionsInitResponse.InitResult.SUCCESS).build()
    // A SUCCESS init response of type 2 parses back to its InitResult.
    assertEquals(
        AIActionsInitResponse.InitResult.SUCCESS,
        handler.parseInitResponse(TypedBuffer(2, ByteBuffer.wrap(initResponse.toByteArray()))).getOrThrow(),
    )

    val ok = handler.serializeResponse("r-4", true, "done")
    assertEquals(5, ok.type)
    val sent = AIActionResponse.parseFrom(ok.bytes)
    assertEquals("r-4", sent.requestId)
    // A true flag maps to ResultCode SUCCESS, and the output text is stored in actionOutput.
    assertEquals(AIActionResponse.ResultCode.SUCCESS, sent.actionResult.resultCode)
    assertEquals("done", sent.actionOutput.actionOutput)
    val failed = AIActionResponse.parseFrom(handler.serializeResponse("r-5", false, null).bytes)
    assertEquals(AIActionResponse.ResultCode.FAILURE, failed.actionResult.resultCode)
    // A false flag with null output gives FAILURE and leaves actionOutput unset.
    assertFalse(failed.hasActionOutput())
  }

  @Test
  fun rejectsEmptyRequestIdMalformedBytesAndUnknownTypes() {
    // A parsed message with an empty requestId counts as invalid, the same error as unparsable
    // bytes.
    assertEquals(VoiceInvocationError.INVALID_ACTION_MESSAGE_PROTO, handler.parseAIAction(action(4, "")).errorOrNull())
    val garbage = handler.parseAIAction(TypedBuffer(4, ByteBuffer.wrap(byteArrayOf(0x0a, 0x05, 0x41))))
    assertEquals(VoiceInvocationError.INVALID_ACTION_MESSAGE_PROTO, garbage.errorOrNull())
    // The protobuf parse exception is kept as the cause.
    assertTrue(garbage.cause is InvalidProtocolBufferException)
    // Type 5 is the response type, so it is not accepted as an action.
    assertEquals(VoiceInvocationError.UNKNOWN_MESSAGE_TYPE, handler.parseAIAction(action(5, "r-1")).errorOrNull())
    // The init response parser accepts only type 2.
    assertEquals(VoiceInvocationError.UNKNOWN_MESSAGE_TYPE, handler.parseInitResponse(action(4, "r-1")).errorOrNull())
  }

  @Test
  fun responseHandleSendsOnce() = runBlocking {
    val sent = mutableListOf<Triple<String, Boolean, String?>>()
    // The lambda receives the request id, the success flag and the output.
    val handle = ResponseHandleImpl("r-9", "take_photo", DeviceIdentifier("glasses-1")) { id, ok, out -> sent += Triple(id, ok, out) }

    // Only the first send returns true and reaches the lambda; later sends of either kind return
    // false.
    assertTrue(handle.sendSuccess("saved"))
    assertFalse(handle.sendFailure("late"))
    assertFalse(handle.sendSuccess(null))
    assertEquals(listOf(Triple("r-9", true, "saved")), sent)

    // A send that throws consumes the handle too.
    val broken = ResponseHandleImpl("r-10", "take_photo", DeviceIdentifier("glasses-1")) { _, _, _ -> error("link down") }
    // Even the first call returns false rather than throwing when the lambda throws.
    assertFalse(broken.sendFailure(null))
    assertFalse(broken.sendFailure(null))
  }
}
