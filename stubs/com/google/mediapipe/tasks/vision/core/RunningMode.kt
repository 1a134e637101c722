// Stand-in for MediaPipe Tasks' RunningMode (MediaPipe can't be had here): IMAGE, the one mode the
// stand-in tasks take.
package com.google.mediapipe.tasks.vision.core

enum class RunningMode { IMAGE }
