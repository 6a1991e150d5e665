/*
 * Combines a fitting base matrix with a user zoom matrix and reapplies their product after every
 * change.
 */
package com.github.chrisbanes.photoview

import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView

/**
 * Stand-in for PhotoView (com.github.chrisbanes.photoview, served by no registry here):
 * an image view that fits its image to the view, zooms by pinch (1x to 3x) or double tap (2x, again to
 * reset), pans while zoomed, turns a long press into a long click and reports single taps.
 */
class PhotoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : AppCompatImageView(context, attrs, defStyle) {

    private companion object {
        const val MIN_SCALE = 1f
        const val MAX_SCALE = 3f
        const val DOUBLE_TAP_SCALE = 2f
    }

    // false while the super constructor may already set a drawable
    private var ready = false
    private val baseMatrix = Matrix()
    private val zoomMatrix = Matrix()
    private var photoTapListener: OnPhotoTapListener? = null

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val scale = currentScale()
            val factor = detector.scaleFactor.coerceIn(MIN_SCALE / scale, MAX_SCALE / scale)
            zoomMatrix.postScale(factor, factor, detector.focusX, detector.focusY)
            applyMatrix()
            return true
        }
    })

    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            val rect = displayRect()
            // Every confirmed single tap reaches the listener, even outside the image, giving
            // fractions outside 0 to 1; the library's PhotoView calls onPhotoTap only for taps
            // inside the displayed image.
            photoTapListener?.onPhotoTap(this@PhotoView, (e.x - rect.left) / rect.width(), (e.y - rect.top) / rect.height())
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            // Toggles between 1x and 2x, whereas the library's default double tap steps to 1.75x,
            // then 3x, then back to 1x.
            if (currentScale() > MIN_SCALE) zoomMatrix.reset() else zoomMatrix.postScale(DOUBLE_TAP_SCALE, DOUBLE_TAP_SCALE, e.x, e.y)
            applyMatrix()
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            zoomMatrix.postTranslate(-distanceX, -distanceY)
            applyMatrix()
            return true
        }

        override fun onLongPress(e: MotionEvent) {
            performLongClick()
        }
    })

    init {
        scaleType = ScaleType.MATRIX
        ready = true
    }

    fun setOnPhotoTapListener(listener: OnPhotoTapListener?) {
        photoTapListener = listener
    }

    override fun setImageDrawable(drawable: Drawable?) {
        super.setImageDrawable(drawable)
        fitImage()
    }

    override fun setImageURI(uri: Uri?) {
        super.setImageURI(uri)
        fitImage()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        fitImage()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        if (!scaleDetector.isInProgress) gestureDetector.onTouchEvent(event)
        // a pager around the view keeps its swipes only while the image is not zoomed
        parent?.requestDisallowInterceptTouchEvent(currentScale() > MIN_SCALE || event.pointerCount > 1)
        return true
    }

    private fun imageRect(): RectF? {
        val d = drawable ?: return null
        if (d.intrinsicWidth <= 0 || d.intrinsicHeight <= 0) return null
        return RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat())
    }

    private fun fitImage() {
        if (!ready) return
        zoomMatrix.reset()
        val rect = imageRect()
        if (rect == null || width == 0 || height == 0) return
        baseMatrix.setRectToRect(rect, RectF(0f, 0f, width.toFloat(), height.toFloat()), Matrix.ScaleToFit.CENTER)
        applyMatrix()
    }

    /** Shows base x zoom, shifted so that an image smaller than the view stays centred and a larger one leaves no gap. */
    private fun applyMatrix() {
        val rect = imageRect() ?: return
        val matrix = Matrix(baseMatrix).apply { postConcat(zoomMatrix) }
        matrix.mapRect(rect)
        val dx = edgeShift(rect.left, rect.right, width.toFloat())
        val dy = edgeShift(rect.top, rect.bottom, height.toFloat())
        zoomMatrix.postTranslate(dx, dy)
        matrix.postTranslate(dx, dy)
        imageMatrix = matrix
    }

    private fun edgeShift(start: Float, end: Float, size: Float) = when {
        end - start <= size -> (size - (end - start)) / 2 - start
        start > 0 -> -start
        end < size -> size - end
        else -> 0f
    }

    private fun currentScale() = FloatArray(9).also { zoomMatrix.getValues(it) }[Matrix.MSCALE_X]

    private fun displayRect(): RectF {
        val rect = imageRect() ?: return RectF(0f, 0f, width.toFloat(), height.toFloat())
        imageMatrix.mapRect(rect)
        return rect
    }
}
