// Stand-in for the wearables SDK's voice-action response handle (the SDK can't be had here): answers one
// AI action with success or failure; each returns whether the response was sent.
package com.meta.wearable.dat.core.voiceinvocations.types.actions

interface ResponseHandle {
  suspend fun sendSuccess(actionOutput: String?): Boolean

  suspend fun sendFailure(actionOutput: String?): Boolean
}
