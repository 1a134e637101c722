// Stand-in for the wearables SDK's video frame (the SDK can't be had here): an uncompressed I420 frame
// (Y plane, then quarter-size U and V planes) with its presentation time since the stream started.
package com.meta.wearable.dat.camera.types

import java.nio.ByteBuffer

class VideoFrame(
    val buffer: ByteBuffer,
    val width: Int,
    val height: Int,
    val presentationTimeUs: Long,
    val isCompressed: Boolean = false,
)
