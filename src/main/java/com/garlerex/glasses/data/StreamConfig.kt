package com.garlerex.glasses.data

/** Resolution/FPS preset for the video stream. */
data class StreamConfig(val width: Int = 504, val height: Int = 896, val fps: Int = 15)
