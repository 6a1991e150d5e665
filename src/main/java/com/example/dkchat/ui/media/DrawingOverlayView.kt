/*
 * Records single-finger strokes drawn over other content and repaints them on every draw, either
 * as solid colored lines or as lines filled with a repeating white tile holding one dot.
 * Touch-down starts an in-progress path, moves extend it, and lift or cancel freezes it into the
 * stroke list together with the brush settings of that moment. The brush setters change only the
 * live paint, so they affect the stroke being drawn and later ones but never strokes already
 * stored. The host turns touch handling on, and an optional listener learns after each commit,
 * undo or clear whether any strokes remain.
 */
package com.example.dkchat.ui.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import kotlin.math.max

class DrawingOverlayView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * LINE paints with the stroke's own color; DOT_MASK ignores color and paints with the dot tile
     * shader instead.
     */
    enum class Mode { LINE, DOT_MASK }

    /**
     * Snapshot of one finished stroke; startX and startY hold the touch-down point, which sets the
     * tile offset when mode is DOT_MASK.
     */
    data class Stroke(
            val path: Path,
            val color: Int,
            val size: Float,
            val alpha: Int,
            val mode: Mode,
            val startX: Float,
            val startY: Float
    )

    /**
     * Committed strokes in drawing order; the last entry is the one undo removes and the one
     * painted on top.
     */
    private val strokeList = mutableListOf<Stroke>()
    /**
     * Non-null only between touch-down and lift, cancel or clear; undo reads it to refuse while a
     * stroke is in progress.
     */
    private var currentPath: Path? = null
    private var currentStartX = 0f
    private var currentStartY = 0f

    /**
     * Live brush; its color, width and alpha are copied into each Stroke when the stroke is
     * committed.
     */
    private var currentPaint =
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeJoin = Paint.Join.ROUND
                strokeCap = Paint.Cap.ROUND
                color = 0xFFFF0000.toInt()
                strokeWidth = 12f
                alpha = 255
            }

    /**
     * While false, onTouchEvent returns false and this view consumes no touches.
     */
    private var drawingEnabled = false
    private var strokesChanged: ((Boolean) -> Unit)? = null

    private var mode: Mode = Mode.LINE

    fun setDrawingEnabled(enabled: Boolean) {
        drawingEnabled = enabled
        invalidate()
    }

    fun setOnStrokesChangedListener(l: ((Boolean) -> Unit)?) {
        strokesChanged = l
    }

    fun setBrushColor(color: Int) {
        currentPaint.color = color
    }
    fun setBrushSize(size: Float) {
        currentPaint.strokeWidth = size
    }
    fun setBrushAlpha(alpha: Int) {
        currentPaint.alpha = alpha
    }

    /**
     * Removing the shader and restoring stroke style keeps the live paint a plain line brush;
     * DOT_MASK drawing builds its own shaded paint in onDraw.
     */
    fun setBrushMode(m: Mode) {
        mode = m
        currentPaint.shader = null
        currentPaint.style = Paint.Style.STROKE
    }

    /**
     * The returned list is new, but its Stroke objects and their paths are the same instances held
     * here.
     */
    fun getStrokes(): List<Stroke> = strokeList.toList()
    /**
     * Also drops any in-progress path, and reports false to the listener even if the list was
     * already empty.
     */
    fun clearStrokes() {
        strokeList.clear()
        currentPath = null
        invalidate()
        strokesChanged?.invoke(false)
    }
    fun undoLastStroke(): Boolean {
        // Returns false mid-stroke, so nothing is removed while a path is still being drawn.
        if (currentPath != null) return false
        if (strokeList.isNotEmpty()) {
            strokeList.removeAt(strokeList.lastIndex)
            invalidate()
            strokesChanged?.invoke(strokeList.isNotEmpty())
            return true
        }
        return false
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Strokes replay in list order, so later strokes paint over earlier ones.
        for (s in strokeList) {
            if (s.mode == Mode.LINE) {
                val p =
                        Paint(Paint.ANTI_ALIAS_FLAG).apply {
                            style = Paint.Style.STROKE
                            strokeJoin = Paint.Join.ROUND
                            strokeCap = Paint.Cap.ROUND
                            color = s.color
                            strokeWidth = s.size
                            alpha = s.alpha
                        }
                canvas.drawPath(s.path, p)
            } else {
                // At density 2 this gives a 24 px tile with a 7 px radius dot; max keeps the tile
                // at least 4 px on very low densities.
                val density = resources.displayMetrics.density
                val tileSize = max(4, (12f * density).toInt())
                val tileBmp = android.graphics.Bitmap.createBitmap(
                    tileSize, tileSize, android.graphics.Bitmap.Config.ARGB_8888
                )
                val tileCanvas = Canvas(tileBmp)
                // The white fill makes the gaps between dots opaque white rather than transparent.
                val bgPaint = Paint().apply { color = 0xFFFFFFFF.toInt() }
                tileCanvas.drawRect(0f, 0f, tileSize.toFloat(), tileSize.toFloat(), bgPaint)
                val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    style = Paint.Style.FILL
                    color = 0xFF6E5CE6.toInt()
                }
                val cx = tileSize / 2f
                val cy = tileSize / 2f
                tileCanvas.drawCircle(cx, cy, 3.5f * density, dotPaint)

                val shader = BitmapShader(tileBmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
                // Kotlin % keeps the sign of the dividend, so a negative remainder is shifted into
                // 0 until tileSize: startX 30 with tileSize 24 gives -30 % 24 = -6, then offX 18.
                val ox0 = (-s.startX) % tileSize
                val oy0 = (-s.startY) % tileSize
                val offX = if (ox0 < 0) ox0 + tileSize else ox0
                val offY = if (oy0 < 0) oy0 + tileSize else oy0
                val matrix = Matrix()
                matrix.setTranslate(offX, offY)
                shader.setLocalMatrix(matrix)
                val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    style = Paint.Style.STROKE
                    strokeJoin = Paint.Join.ROUND
                    strokeCap = Paint.Cap.ROUND
                    strokeWidth = s.size
                    setShader(shader)
                    // The stored alpha fades the shaded pattern as a whole.
                    alpha = s.alpha
                }
                canvas.drawPath(s.path, p)
            }
        }
        // The in-progress path draws last, above every committed stroke, and uses the current mode
        // rather than a stored one.
        currentPath?.let { cp ->
            if (mode == Mode.LINE) {
                // Drawing with the live paint means brush changes made mid-stroke show at once.
                canvas.drawPath(cp, currentPaint)
            } else {
                val density = resources.displayMetrics.density
                // Width and alpha come from the live paint, so the preview matches what the commit
                // will store.
                val baseStroke = currentPaint.strokeWidth
                val tileSize = max(4, (12f * density).toInt())
                val tileBmp = android.graphics.Bitmap.createBitmap(
                    tileSize, tileSize, android.graphics.Bitmap.Config.ARGB_8888
                )
                val tileCanvas = Canvas(tileBmp)
                val bgPaint = Paint().apply { color = 0xFFFFFFFF.toInt() }
                tileCanvas.drawRect(0f, 0f, tileSize.toFloat(), tileSize.toFloat(), bgPaint)
                val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    style = Paint.Style.FILL
                    color = 0xFF6E5CE6.toInt()
                }
                val cx = tileSize / 2f
                val cy = tileSize / 2f
                tileCanvas.drawCircle(cx, cy, 3.5f * density, dotPaint)

                val shader = BitmapShader(tileBmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)
                // The offset uses the same touch-down point as the committed stroke, so the
                // preview pattern matches the stored result.
                val ox0 = (-currentStartX) % tileSize
                val oy0 = (-currentStartY) % tileSize
                val offX = if (ox0 < 0) ox0 + tileSize else ox0
                val offY = if (oy0 < 0) oy0 + tileSize else oy0
                val matrix = Matrix()
                matrix.setTranslate(offX, offY)
                shader.setLocalMatrix(matrix)
                val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    style = Paint.Style.STROKE
                    strokeJoin = Paint.Join.ROUND
                    strokeCap = Paint.Cap.ROUND
                    strokeWidth = baseStroke
                    setShader(shader)
                    alpha = currentPaint.alpha
                }
                canvas.drawPath(cp, p)
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!drawingEnabled) return false
        // Events carrying two or more pointers are not consumed.
        if (event.pointerCount >= 2) return false
        val x = event.x
        val y = event.y
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // ใช้ทั้ง LINE และ DOT_MASK: เก็บจุดเริ่มต้นไว้เพื่อทำ pattern ที่อยู่กับที่บน canvas
                currentStartX = x
                currentStartY = y
                // A fresh Path per touch-down replaces any earlier in-progress path without
                // storing it.
                currentPath = Path().apply { moveTo(x, y) }
                invalidate()
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // The safe call skips moves that arrive with no path, such as after clearStrokes
                // mid-gesture.
                currentPath?.lineTo(x, y)
                invalidate()
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Cancel commits just like lift; Path(p) copies the path so the stored stroke does
                // not share the live one.
                currentPath?.let { p ->
                    strokeList.add(
                            Stroke(
                                    Path(p),
                                    currentPaint.color,
                                    currentPaint.strokeWidth,
                                    currentPaint.alpha,
                                    mode,
                                    currentStartX,
                                    currentStartY
                            )
                    )
                }
                currentPath = null
                invalidate()
                // The listener is called even when no path was active, with whether the list is
                // non-empty.
                strokesChanged?.invoke(strokeList.isNotEmpty())
                return true
            }
        }
        // Other actions, such as extra pointer down or up, are not consumed.
        return false
    }
}
