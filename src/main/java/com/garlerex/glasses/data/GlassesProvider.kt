package com.garlerex.glasses.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * Abstraction over glasses hardware.
 */
interface GlassesProvider {

    /** Human-readable backend name. */
    val providerName: String

    /** Begin scanning for nearby glasses. */
    fun startDiscovery()

    fun stopDiscovery()

    /**
     * Being a StateFlow, it always holds a current value, so first() returns at once instead of
     * waiting for a change.
     */
    fun discoveryState(): StateFlow<DiscoveryState>

    /** Connect to a discovered device. Returns true on success. */
    suspend fun connect(device: GlassesDevice): Boolean

    suspend fun disconnect()

    /**
     * Also a StateFlow: callers such as GlassesFrameSource read the current state with first() and
     * do not suspend for a new emission.
     */
    fun connectionState(): StateFlow<ConnectionState>

    /**
     * Continuous video stream from the glasses camera.
     * Emits decoded frames.
     */
    fun videoFrames(config: StreamConfig = StreamConfig()): Flow<VideoFrame>

    /**
     * Capture a single photo (JPEG bytes).
     */
    suspend fun capturePhoto(): ByteArray

    /**
     * Whether this provider is backed by real hardware.
     */
    val supportsRealHardware: Boolean get() = false
}
