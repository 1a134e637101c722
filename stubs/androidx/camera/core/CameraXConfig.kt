// Stand-in for CameraX's CameraXConfig (androidx.camera can't be had here): a holder of named
// settings; an Application that is a Provider hands its config to CameraX on first use.
package androidx.camera.core

class CameraXConfig private constructor(val settings: Map<String, Any>) {
    interface Provider {
        fun getCameraXConfig(): CameraXConfig
    }

    class Builder private constructor(private val settings: MutableMap<String, Any>) {
        fun set(name: String, value: Any) = apply { settings[name] = value }
        fun build(): CameraXConfig = CameraXConfig(settings.toMap())

        companion object {
            @JvmStatic fun fromConfig(config: CameraXConfig) = Builder(config.settings.toMutableMap())
            internal fun empty() = Builder(mutableMapOf())
        }
    }

    internal companion object {
        fun of(vararg pairs: Pair<String, Any>) = Builder.empty().apply { pairs.forEach { set(it.first, it.second) } }.build()
    }
}
