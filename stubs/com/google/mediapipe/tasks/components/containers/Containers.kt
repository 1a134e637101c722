// Stand-in for MediaPipe Tasks' result containers (MediaPipe can't be had here): a scored category,
// a landmark in 0..1 picture coordinates, and a detection (categories and a pixel box).
package com.google.mediapipe.tasks.components.containers

import android.graphics.RectF

class Category(private val scoreValue: Float, private val name: String) {
    fun score(): Float = scoreValue
    fun categoryName(): String = name
}

class NormalizedLandmark(private val xv: Float, private val yv: Float) {
    fun x(): Float = xv
    fun y(): Float = yv
}

class Detection(private val cats: List<Category>, private val box: RectF) {
    fun categories(): List<Category> = cats
    fun boundingBox(): RectF = box
}
