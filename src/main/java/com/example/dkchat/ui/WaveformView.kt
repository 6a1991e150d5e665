/*
 * Draws a symmetric row of vertical bars whose heights follow recent input amplitudes.
 * addAmplitude puts each new value into the center slot, shifts older values outward with decay
 * and then invalidates the view. onDraw mirrors each slot onto both sides of the center bar, and
 * reset sets every slot back to zero.
 */
package com.example.dkchat.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import kotlin.math.sqrt

/**
 * 输入音量幅度自动横向多条竖线拉升
 */
class WaveformView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val barPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.FILL
    }

    private val barsPerSide = 12
    /**
     * 12 bars per side plus the center bar gives 25 bars.
     */
    private val barCount = 1 + 2 * barsPerSide
    // 中央一条加单侧各条的高度，左右两侧共用
    private val heights = FloatArray(barsPerSide + 1) { 0f }
    private val decayFactor = 0.92f
    private val centerSmoothing = 0.12f
    private val amplitudeGain = 2.0f

    fun addAmplitude(amplitude: Float) {
        val boosted = (amplitude * amplitudeGain)
        // Doubling, clamping to 0..1 and taking the square root lifts quiet input. For example,
        // 0.08 becomes 0.16 and then 0.4, and any input of 0.5 or more reaches 1.
        val curved = sqrt(boosted.coerceIn(0f, 1f))
        // The loop runs from the outer end inward, so each slot reads its inner neighbour before
        // that neighbour is overwritten. The outermost value is dropped.
        for (i in heights.lastIndex downTo 1) {
            heights[i] = heights[i - 1] * decayFactor
        }
        // Keeps 12% of the previous center value and takes 88% of the new one. For example, a
        // previous 0.5 and a new 1.0 give 0.06 + 0.88 = 0.94.
        heights[0] = heights[0] * centerSmoothing + (1f - centerSmoothing) * curved
        invalidate()
    }

    fun reset() {
        for (i in heights.indices) heights[i] = 0f
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val w = width
        val h = height
        if (w <= 0 || h <= 0) return

        val barGap = 3f
        val totalBars = barCount
        // For example, a width of 300 gives (300 - 72) / 25 = 9.12 pixels per bar.
        val barWidth = (w - barGap * (totalBars - 1)) / totalBars.toFloat()
        if (barWidth <= 0f) return
        val centerY = h / 2f
        val stepX = barWidth + barGap
        // The second term centers the whole row, but with the width formula above it is zero.
        // startX is therefore the left edge of the center bar, 12 steps in.
        val startX = barsPerSide * stepX + (w - (barCount * barWidth + barGap * (barCount - 1))) / 2f

        // 中央竖线
        val h0 = (heights[0] * h).coerceAtLeast(3f) / 2f
        canvas.drawRect(startX, centerY - h0, startX + barWidth, centerY + h0, barPaint)
        // 左右多条竖线
        for (i in 1..barsPerSide) {
            val hi = (heights[i] * h).coerceAtLeast(3f) / 2f
            val topi = centerY - hi
            val boti = centerY + hi
            // 右
            val rightX = startX + i * stepX
            canvas.drawRect(rightX, topi, rightX + barWidth, boti, barPaint)
            // 左
            val leftX = startX - i * stepX
            canvas.drawRect(leftX, topi, leftX + barWidth, boti, barPaint)
        }
    }
}
