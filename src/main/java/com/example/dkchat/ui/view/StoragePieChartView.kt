package com.example.dkchat.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import androidx.core.content.ContextCompat

import com.example.dkchat.R

import kotlin.math.min

/**
 * 存储空间饼图：DKChat 已用 / 手机其他已用 / 可用，颜色与图例一致
 */
class StoragePieChartView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val oval = RectF()
    private val appColor = ContextCompat.getColor(context, R.color.brand_purple)
    private val phoneColor = ContextCompat.getColor(context, R.color.brand_blue)
    private val availableColor = ContextCompat.getColor(context, R.color.text_muted)

    private var total = 0L
    private var appUsed = 0L
    private var phoneUsed = 0L

    /**
     * phoneUsed 含 appUsed；total 为 0 时只画可用部分
     */
    fun setData(total: Long, appUsed: Long, phoneUsed: Long) {
        this.total = total
        this.appUsed = appUsed
        this.phoneUsed = phoneUsed
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val size = min(width - paddingLeft - paddingRight, height - paddingTop - paddingBottom).toFloat()
        if (size <= 0f) return
        val left = paddingLeft + (width - paddingLeft - paddingRight - size) / 2
        val top = paddingTop + (height - paddingTop - paddingBottom - size) / 2
        oval.set(left, top, left + size, top + size)

        paint.color = availableColor
        canvas.drawOval(oval, paint)
        if (total <= 0L) return

        var start = -90f
        val appSweep = 360f * appUsed.coerceIn(0L, total) / total
        val phoneSweep = 360f * (phoneUsed - appUsed).coerceIn(0L, total) / total
        paint.color = phoneColor
        canvas.drawArc(oval, start, phoneSweep, true, paint)
        start += phoneSweep
        paint.color = appColor
        canvas.drawArc(oval, start, appSweep, true, paint)
    }
}
