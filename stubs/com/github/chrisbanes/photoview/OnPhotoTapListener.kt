package com.github.chrisbanes.photoview

import android.widget.ImageView

/** Stand-in for PhotoView's tap listener: x and y are the tap's position as fractions of the shown image. */
fun interface OnPhotoTapListener {
    fun onPhotoTap(view: ImageView, x: Float, y: Float)
}
