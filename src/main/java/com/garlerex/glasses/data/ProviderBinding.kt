package com.garlerex.glasses.data

import android.content.Context
import java.io.IOException
import java.security.NoSuchAlgorithmException

/** Creates the [GlassesProvider] used by the app. */
object ProviderBinding {
    /**
     * Declared so Java callers must handle both checked exceptions from provider creation.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun create(context: Context): GlassesProvider = MetaDatProvider(context)
}
