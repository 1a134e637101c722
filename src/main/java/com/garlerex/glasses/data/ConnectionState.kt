/*
 * Represents the glasses link as one of four states, where only Connected carries a device and
 * only Failed carries a message.
 */
package com.garlerex.glasses.data

sealed interface ConnectionState {
    data object Disconnected : ConnectionState
    data object Connecting : ConnectionState
    data class Connected(val device: GlassesDevice) : ConnectionState
    data class Failed(val message: String) : ConnectionState
}
