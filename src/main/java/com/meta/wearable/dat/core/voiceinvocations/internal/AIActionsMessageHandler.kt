/*
 * Converts between the protobuf messages of the AI-actions protocol and TypedBuffer frames, whose
 * integer type tag identifies the message. Incoming frames are checked by tag, and their bytes are
 * then parsed into an AIAction or an init result. A wrong tag or bad bytes comes back as a
 * VoiceInvocationError failure rather than an exception. Outgoing init requests and action
 * responses are built, written into a direct ByteBuffer of exactly their size, flipped and tagged;
 * the class keeps no state.
 */
package com.meta.wearable.dat.core.voiceinvocations.internal

import android.util.Log
import com.facebook.wearable.datax.TypedBuffer
import com.facebook.wearable.datax.util.ByteBufferOutputStream
import com.google.protobuf.InvalidProtocolBufferException
import com.meta.smartglasses.partnerecosystem.AIAction
import com.meta.smartglasses.partnerecosystem.AIActionResponse
import com.meta.smartglasses.partnerecosystem.AIActionsInitRequest
import com.meta.smartglasses.partnerecosystem.AIActionsInitResponse
import com.meta.wearable.dat.core.types.DatResult
import com.meta.wearable.dat.core.voiceinvocations.types.VoiceInvocationError
import java.io.IOException
import java.nio.ByteBuffer

internal class AIActionsMessageHandler {

  companion object {
    private const val TAG = "AIActionsMessageHandler"

    // Message types carried in the TypedBuffer
    private const val PN_TYPE_AI_ACTIONS_INIT_REQUEST = 1
    private const val PN_TYPE_AI_ACTIONS_INIT_RESPONSE = 2
    private const val PN_TYPE_AI_ACTION = 4
    private const val PN_TYPE_AI_ACTION_RESPONSE = 5
    private const val PN_TYPE_AI_ACTION_VOICE = 7
  }

  private fun parseAIActionFromBytes(
      buffer: ByteBuffer
  ): DatResult<AIAction, VoiceInvocationError> {
    return try {
      val action = AIAction.parseFrom(buffer)
      // A message with an empty requestId counts as malformed, the same as bytes that fail to
      // parse, because that id is what serializeResponse later echoes back.
      if (action != null && action.requestId.length > 0) {
        Log.d(
            TAG,
            "Parsed [requestId: ${action.requestId}, action: ${action.action}, clientData: ${action.clientData}]",
        )
        DatResult.success(action)
      } else {
        DatResult.failure(VoiceInvocationError.INVALID_ACTION_MESSAGE_PROTO)
      }
    } catch (e: InvalidProtocolBufferException) {
      DatResult.failure(VoiceInvocationError.INVALID_ACTION_MESSAGE_PROTO, e)
    }
  }

  private fun parseInitResponseFromBytes(
      buffer: ByteBuffer
  ): DatResult<AIActionsInitResponse.InitResult, VoiceInvocationError> {
    return try {
      // Only the InitResult field is returned; the other fields of the response are dropped.
      AIActionsInitResponse.parseFrom(buffer)?.let { DatResult.success(it.initResult) }
          ?: DatResult.failure(VoiceInvocationError.INVALID_ACTION_MESSAGE_PROTO)
    } catch (e: InvalidProtocolBufferException) {
      Log.e(TAG, "Error parsing AIActionsInitResponse: ${e.message}")
      DatResult.failure(VoiceInvocationError.INVALID_ACTION_MESSAGE_PROTO, e)
    }
  }

  private fun serializeResponse(response: AIActionResponse): TypedBuffer {
    // The buffer is exactly the serialized length, so writeTo fills it. flip then sets the limit
    // to that length and the position to 0, so the whole message is readable; without flip the
    // buffer would show zero remaining bytes.
    val buffer = ByteBuffer.allocateDirect(response.getSerializedSize())
    response.writeTo(ByteBufferOutputStream(buffer))
    buffer.flip()
    return TypedBuffer(PN_TYPE_AI_ACTION_RESPONSE, buffer)
  }

  internal fun parseAIAction(buffer: TypedBuffer): DatResult<AIAction, VoiceInvocationError> =
      when (buffer.type) {
        // Both tags carry the same AIAction payload and share one parser; any other tag, including
        // an init response, yields UNKNOWN_MESSAGE_TYPE.
        PN_TYPE_AI_ACTION,
        PN_TYPE_AI_ACTION_VOICE -> parseAIActionFromBytes(buffer.bytes)
        else -> DatResult.failure(VoiceInvocationError.UNKNOWN_MESSAGE_TYPE)
      }

  internal fun parseInitResponse(
      buffer: TypedBuffer
  ): DatResult<AIActionsInitResponse.InitResult, VoiceInvocationError> =
      if (buffer.type == PN_TYPE_AI_ACTIONS_INIT_RESPONSE) {
        parseInitResponseFromBytes(buffer.bytes)
      } else {
        DatResult.failure(VoiceInvocationError.UNKNOWN_MESSAGE_TYPE)
      }

  /**
   * A write failure propagates to the caller as IOException, unlike the parsing methods, which
   * wrap errors in a DatResult.
   */
  @Throws(IOException::class)
  internal fun serializeInitRequest(packageName: String): TypedBuffer {
    val initRequest =
        AIActionsInitRequest.newBuilder()
            .setAppPackageId(packageName)
            .setSdkVersion(
                AIActionsInitRequest.SDKVersion.newBuilder()
                    .setRelease(1)
                    .setHotfix(0)
                    .setExperimentation(0)
                    .setBeta(5)
                    .setAlpha(0)
            )
            .build()

    val buffer = ByteBuffer.allocateDirect(initRequest.getSerializedSize())
    initRequest.writeTo(ByteBufferOutputStream(buffer))
    buffer.flip()
    return TypedBuffer(PN_TYPE_AI_ACTIONS_INIT_REQUEST, buffer)
  }

  internal fun serializeResponse(
      requestId: String,
      isSuccessful: Boolean,
      actionOutput: String?,
  ): TypedBuffer {
    val builder =
        AIActionResponse.newBuilder()
            .setRequestId(requestId)
            .setActionResult(
                AIActionResponse.ActionResult.newBuilder()
                    .setResultCode(
                        if (isSuccessful) AIActionResponse.ResultCode.SUCCESS
                        else AIActionResponse.ResultCode.FAILURE
                    )
                    .build()
            )
    // A null actionOutput leaves the ActionOutput field unset rather than sending an empty string.
    if (actionOutput != null) {
      builder.setActionOutput(
          AIActionResponse.ActionOutput.newBuilder().setActionOutput(actionOutput)
      )
    }
    // The private overload tags the frame as PN_TYPE_AI_ACTION_RESPONSE.
    return serializeResponse(builder.build())
  }
}
