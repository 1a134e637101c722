// Stand-in for MediaPipe Tasks' BaseOptions (MediaPipe can't be had here): where the model comes
// from, a buffer or an asset path; the stand-in tasks check that one is given (see their files).
package com.google.mediapipe.tasks.core

import java.nio.ByteBuffer

class BaseOptions private constructor(val modelAssetBuffer: ByteBuffer?, val modelAssetPath: String?) {
    class Builder internal constructor() {
        private var buffer: ByteBuffer? = null
        private var path: String? = null
        fun setModelAssetBuffer(buffer: ByteBuffer) = apply { this.buffer = buffer }
        fun setModelAssetPath(path: String) = apply { this.path = path }
        fun build(): BaseOptions {
            require(buffer != null || !path.isNullOrBlank()) { "A model asset buffer or path is required" }
            return BaseOptions(buffer, path)
        }
    }

    companion object {
        @JvmStatic fun builder() = Builder()
    }
}
