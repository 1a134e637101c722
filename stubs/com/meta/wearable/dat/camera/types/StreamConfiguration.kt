// Stand-in for the wearables SDK's stream settings (the SDK can't be had here): plain values; the
// simulated camera uses the video quality's size and the frame rate (no audio is simulated).
package com.meta.wearable.dat.camera.types

enum class AudioSampleRate { RATE_16000 }

sealed class AudioCodec {
  data class PCM(val sampleRate: AudioSampleRate, val channels: Int) : AudioCodec()
}

/** Frame size of each quality; pictures are scaled to it. */
enum class VideoQuality(val width: Int, val height: Int) { MEDIUM(640, 480) }

/** [option]: the app's fourth argument (false); the simulation has nothing it switches. */
data class StreamConfiguration(
    val audioCodec: AudioCodec,
    val videoQuality: VideoQuality,
    val frameRate: Int,
    val option: Boolean,
)
