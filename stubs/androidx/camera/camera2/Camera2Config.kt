// Stand-in for CameraX's Camera2Config (androidx.camera can't be had here): the default config.
package androidx.camera.camera2

import androidx.camera.core.CameraXConfig

object Camera2Config {
    @JvmStatic
    fun defaultConfig(): CameraXConfig = CameraXConfig()
}
