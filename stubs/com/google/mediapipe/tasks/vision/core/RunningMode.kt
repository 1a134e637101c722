// Stand-in for MediaPipe Tasks' RunningMode (MediaPipe can't be had here): the three modes; the
// stand-in tasks take IMAGE input only.
package com.google.mediapipe.tasks.vision.core

enum class RunningMode { IMAGE, VIDEO, LIVE_STREAM }
