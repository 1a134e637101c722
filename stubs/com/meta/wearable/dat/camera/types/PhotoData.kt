// Stand-in for the wearables SDK's captured photo (the SDK can't be had here): the picture as a Bitmap.
package com.meta.wearable.dat.camera.types

sealed class PhotoData {
  class Bitmap(val bitmap: android.graphics.Bitmap) : PhotoData()
}
