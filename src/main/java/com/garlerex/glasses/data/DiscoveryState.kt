/*
 * Represents device discovery as one of four states, where Found carries the discovered devices
 * and Error carries a message.
 */
package com.garlerex.glasses.data

sealed interface DiscoveryState {
    data object Idle : DiscoveryState
    data object Scanning : DiscoveryState
    data class Found(val devices: List<GlassesDevice>) : DiscoveryState
    data class Error(val message: String) : DiscoveryState
}
