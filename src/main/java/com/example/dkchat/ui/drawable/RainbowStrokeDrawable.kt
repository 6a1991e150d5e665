/*
 * Draws a rounded-rectangle border painted with a sweep gradient of rainbow colours around its
 * center. onBoundsChange sizes the rectangle and builds the shader, and draw rotates that shader
 * by the angle from setRotation, so animating setRotation makes the colours run round the border
 * without rebuilding the gradient.
 */
package com.example.dkchat.ui.drawable

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.SweepGradient
import android.graphics.drawable.Drawable

/**
 * 圆角彩虹描边，setRotation 转动渐变的起点
 */
class RainbowStrokeDrawable(
    private val cornerRadius: Float,
    private val strokeWidth: Float
) : Drawable() {

    /**
     * Red at both ends makes the sweep join without a visible seam at the start angle.
     */
    private val colors = intArrayOf(
        Color.RED, Color.parseColor("#FFA500"), Color.YELLOW,
        Color.GREEN, Color.CYAN, Color.BLUE,
        Color.parseColor("#4B0082"), Color.parseColor("#EE82EE"), Color.RED
    )
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = this@RainbowStrokeDrawable.strokeWidth
    }
    private val rect = RectF()
    private val matrix = Matrix()
    /**
     * Degrees, applied about the rectangle's center on each draw.
     */
    private var rotation = 0f

    fun setRotation(degrees: Float) {
        rotation = degrees
        invalidateSelf()
    }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        // 描边压在边线中间，向内收半个线宽才能整条画出来
        rect.set(bounds)
        rect.inset(strokeWidth / 2, strokeWidth / 2)
        // The gradient center follows the bounds, so the shader is rebuilt whenever they change.
        paint.shader = SweepGradient(rect.centerX(), rect.centerY(), colors, null)
    }

    override fun draw(canvas: Canvas) {
        // Nothing is drawn until bounds have been set and a shader exists.
        val shader = paint.shader ?: return
        matrix.setRotate(rotation, rect.centerX(), rect.centerY())
        shader.setLocalMatrix(matrix)
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    /**
     * Reported as translucent because the inside of the border is left undrawn.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
