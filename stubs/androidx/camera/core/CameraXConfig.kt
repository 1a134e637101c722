// Stand-in for CameraX's CameraXConfig (androidx.camera can't be had here): nothing opens CameraX
// here, so a config carries no settings; an Application that is a Provider hands it out.
package androidx.camera.core

class CameraXConfig internal constructor() {
    interface Provider {
        fun getCameraXConfig(): CameraXConfig
    }

    class Builder private constructor() {
        fun build(): CameraXConfig = CameraXConfig()

        companion object {
            @JvmStatic @Suppress("UNUSED_PARAMETER") fun fromConfig(config: CameraXConfig) = Builder()
        }
    }
}
