/*
 * Draws an animated backdrop of drifting circles linked by lines, rebuilt at random each time the
 * view's size changes. onSizeChanged calls initScene, which fills the node list and then an edge
 * list whose entries hold indices into that node list, so both lists are always cleared and
 * rebuilt together. While attached, a repeating animator advances the shared phase t and requests
 * a redraw once the scene exists. onDraw places every node at its base point plus a sine/cosine
 * wobble driven by t, draws the edges at those moving endpoints, and then draws the nodes on top.
 */
package com.example.dkchat.ui.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

class NetworkBackgroundView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    // Theme background and palette.
    private val bgColor = Color.parseColor("#121A2F")
    private val linePalette = intArrayOf(
        Color.parseColor("#8EA0B8"),
        Color.parseColor("#6E7F95"),
        Color.parseColor("#546377"),
        Color.parseColor("#98AFC7")
    )
    private val nodePalette = intArrayOf(
        Color.parseColor("#3B4358"),
        Color.parseColor("#2E364B"),
        Color.parseColor("#3F4A62"),
        Color.parseColor("#9FA7B3"),
        Color.parseColor("#D9C7A2"),
        Color.parseColor("#B89FAE")
    )

    /**
     * Per-node state: bx/by is the rest position, ax/ay the wobble amplitude in pixels, px/py the
     * phase offsets in radians, and wedgeStart/wedgeSweep the pie-slice angles in degrees.
     */
    private data class Node(
        var bx: Float,
        var by: Float,
        var r: Float,
        var color: Int,
        var ax: Float,
        var ay: Float,
        var px: Float,
        var py: Float,
        var wedgeStart: Float,
        var wedgeSweep: Float,
        var outlined: Boolean
    )

    /**
     * a and b are indices into nodes, with a < b as added by initScene; width is in pixels and
     * color already carries the distance-based alpha.
     */
    private data class Edge(
        val a: Int,
        val b: Int,
        val width: Float,
        val color: Int,
        val style: EdgeStyle,
        val seed: Float // phase seed for curves
    )

    private enum class EdgeStyle { BEAM, DOUBLE, CURVE }

    private val nodeFill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }
    private val nodeStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
    }
    private val wedgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }
    private val edgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
    }

    private val nodes = mutableListOf<Node>()
    private val edges = mutableListOf<Edge>()

    /**
     * Animation phase in radians. It grows by a fixed step on every animator update and is never
     * wrapped, so drift speed follows how often updates arrive.
     */
    private var t = 0f
    private var animator: ValueAnimator? = null
    /**
     * Stays false until the first scene is built, so the animator does not redraw an empty scene.
     */
    private var initialized = false

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        startAnim()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopAnim()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        initScene(w, h)
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(bgColor)

        // Draw edges first
        for (e in edges) {
            val na = nodes[e.a]
            val nb = nodes[e.b]
            // Same position formula as the node loop below, so edge ends stay attached to their
            // moving circles.
            val ax = na.bx + na.ax * sin(t + na.px)
            val ay = na.by + na.ay * cos(t + na.py)
            val bx = nb.bx + nb.ax * sin(t + nb.px)
            val by = nb.by + nb.ay * cos(t + nb.py)
            // The edge's stored alpha scales each stroke's own alpha. For example, with ea = 180
            // the glow gets 140 * 180 / 255 = 98.
            val ea = Color.alpha(e.color)

            when (e.style) {
                EdgeStyle.BEAM -> {
                    // Glow + core
                    edgePaint.color = withAlpha(e.color, 140 * ea / 255)
                    edgePaint.strokeWidth = e.width * 1.8f
                    edgePaint.pathEffect = null
                    canvas.drawLine(ax, ay, bx, by, edgePaint)
                    // adjustColor returns an opaque color, so the alpha must be applied again
                    // afterwards.
                    edgePaint.color = withAlpha(adjustColor(e.color, 1.15f), 200 * ea / 255)
                    edgePaint.strokeWidth = e.width * 0.7f
                    canvas.drawLine(ax, ay, bx, by, edgePaint)
                }
                EdgeStyle.DOUBLE -> {
                    // Parallel strokes
                    val dx = bx - ax
                    val dy = by - ay
                    // Clamped to 1 so that nodes drawn at the same point do not cause a division
                    // by zero.
                    val len = sqrt(dx * dx + dy * dy).coerceAtLeast(1f)
                    val off = e.width * 0.6f
                    // (nx, ny) is the unit perpendicular scaled by off, and the two strokes sit on
                    // either side of the centre line.
                    val nx = -dy / len * off
                    val ny = dx / len * off
                    edgePaint.color = withAlpha(e.color, 170 * ea / 255)
                    edgePaint.strokeWidth = e.width.coerceAtLeast(2f * resources.displayMetrics.density)
                    edgePaint.pathEffect = null
                    canvas.drawLine(ax + nx, ay + ny, bx + nx, by + ny, edgePaint)
                    canvas.drawLine(ax - nx, ay - ny, bx - nx, by - ny, edgePaint)
                }
                EdgeStyle.CURVE -> {
                    val dx = bx - ax
                    val dy = by - ay
                    val len = sqrt(dx * dx + dy * dy).coerceAtLeast(1f)
                    val off = (e.width * 2.2f)
                    val nx = -dy / len * off
                    val ny = dx / len * off
                    // The control point swings around the midpoint along the perpendicular, so the
                    // curve bulges back and forth over time.
                    val mx = (ax + bx) / 2f + nx * sin(t + e.seed)
                    val my = (ay + by) / 2f + ny * cos(t + e.seed)
                    val path = Path()
                    path.moveTo(ax, ay)
                    path.quadTo(mx, my, bx, by)
                    edgePaint.color = withAlpha(e.color, 180 * ea / 255)
                    edgePaint.strokeWidth = (e.width * 1.2f).coerceAtLeast(2f * resources.displayMetrics.density)
                    edgePaint.pathEffect = null
                    canvas.drawPath(path, edgePaint)
                }
            }
        }

        // Draw nodes above edges
        for (n in nodes) {
            val x = n.bx + n.ax * sin(t + n.px)
            val y = n.by + n.ay * cos(t + n.py)

            // Fill circle
            nodeFill.color = withAlpha(n.color, 120)
            canvas.drawCircle(x, y, n.r, nodeFill)

            // Sector wedge overlay
            val rect = RectF(x - n.r, y - n.r, x + n.r, y + n.r)
            wedgePaint.color = withAlpha(adjustColor(n.color, 1.12f), 160)
            // useCenter = true draws a filled pie slice instead of a bare arc.
            canvas.drawArc(rect, n.wedgeStart, n.wedgeSweep, true, wedgePaint)

            // Outline stroke
            nodeStroke.color = withAlpha(adjustColor(n.color, if (n.outlined) 0.8f else 1.25f), if (n.outlined) 160 else 200)
            // The width is capped by radius. For r = 10 px, an outlined node gets min(3, 1.8) =
            // 1.8 px.
            nodeStroke.strokeWidth = (if (n.outlined) 3f else 5f).coerceAtMost(n.r * if (n.outlined) 0.18f else 0.22f)
            canvas.drawCircle(x, y, n.r, nodeStroke)

            if (n.outlined) {
                // inner ring
                nodeStroke.color = withAlpha(adjustColor(n.color, 1.35f), 160)
                nodeStroke.style = Paint.Style.STROKE
                nodeStroke.strokeWidth = 2f
                canvas.drawCircle(x, y, n.r * 0.65f, nodeStroke)
            }
        }
    }

    private fun initScene(w: Int, h: Int) {
        // A zero-sized layout leaves the previous nodes and edges in place.
        if (w <= 0 || h <= 0) return
        val rnd = Random(System.nanoTime())
        val d = resources.displayMetrics.density

        // Random node count
        val nodeCount = 18 + rnd.nextInt(10) // 18..27
        nodes.clear()
        edges.clear()

        // Create nodes with varied sizes, colors, motion
        for (i in 0 until nodeCount) {
            val r = (6f + rnd.nextFloat() * 26f) * d // 6..32 dp
            // Keeps the centre at least r from each side, so the circle starts fully inside the
            // view.
            val baseX = r + rnd.nextFloat() * (w - 2f * r)
            val baseY = r + rnd.nextFloat() * (h - 2f * r)
            val color = nodePalette[rnd.nextInt(nodePalette.size)]
            val ax = (2f + rnd.nextFloat() * 10f) * d // amplitude
            val ay = (2f + rnd.nextFloat() * 10f) * d
            // Phases are spread over a full 2π cycle, so the nodes do not move in step.
            val px = rnd.nextFloat() * 6.28318f
            val py = rnd.nextFloat() * 6.28318f
            val wedgeStart = rnd.nextFloat() * 360f
            val wedgeSweep = 60f + rnd.nextFloat() * 120f
            val outlined = rnd.nextBoolean()
            nodes.add(Node(baseX, baseY, r, color, ax, ay, px, py, wedgeStart, wedgeSweep, outlined))
        }

        // Connect each node to its K closest neighbors, skipping links longer than maxDist
        val K = 3
        // For example, a 1080×1920 view allows links of up to 378 px.
        val maxDist = min(w, h) * 0.35f
        for (i in 0 until nodes.size) {
            // find nearest
            val neighbors = nearestIndices(i, K)
            for (j in neighbors) {
                // An edge is created only from the lower index's neighbour list. A pair listed
                // both ways yields one edge, and a pair where only the higher index lists the
                // lower one yields none.
                if (i < j) { // add once
                    val a = nodes[i]
                    val b = nodes[j]
                    val dx = a.bx - b.bx
                    val dy = a.by - b.by
                    val dist = sqrt(dx * dx + dy * dy)
                    if (dist <= maxDist) {
                        val width = (2.2f + rnd.nextFloat() * 4.2f) * d
                        // Closer links are more opaque: distance 0 gives 180, and dist = maxDist
                        // gives 100.
                        val alpha = 180 - (dist / maxDist * 80).toInt()
                        val color = withAlpha(linePalette[rnd.nextInt(linePalette.size)], alpha)
                        val style = when (rnd.nextInt(3)) {
                            0 -> EdgeStyle.BEAM
                            1 -> EdgeStyle.DOUBLE
                            else -> EdgeStyle.CURVE
                        }
                        val seed = rnd.nextFloat() * 6.28318f
                        edges.add(Edge(i, j, width, color, style, seed))
                    }
                }
            }
        }

        initialized = true
        // Draws the new layout even if the animator is not running.
        invalidate()
    }

    /**
     * Returns up to k other node indices, ordered by Manhattan distance from nodes[index]. Fewer
     * than k are returned when there are fewer other nodes. sortBy is stable, so ties keep the
     * lower index first.
     */
    private fun nearestIndices(index: Int, k: Int): List<Int> {
        val n = nodes[index]
        val pairs = ArrayList<Pair<Int, Float>>()
        for (i in 0 until nodes.size) {
            if (i == index) continue
            val m = nodes[i]
            val dx = n.bx - m.bx
            val dy = n.by - m.by
            val d = abs(dx) + abs(dy) // L1 distance
            pairs.add(i to d)
        }
        pairs.sortBy { it.second }
        return pairs.take(k).map { it.first }
    }

    private fun startAnim() {
        // Guards against stacking a second animator if the view is attached again without being
        // detached.
        if (animator != null) return
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 6000
            // The animated 0..1 value is ignored; the animator serves only as an endless per-frame
            // tick.
            repeatMode = ValueAnimator.RESTART
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener {
                t += 0.012f
                if (initialized) invalidate()
            }
            start()
        }
    }

    private fun stopAnim() {
        // The animator is cancelled and dropped, so the next attach builds a new one. t keeps its
        // value, so motion resumes from where it stopped.
        animator?.cancel()
        animator = null
    }

    // Helpers
    private fun withAlpha(color: Int, alpha: Int): Int {
        // Replaces the color's existing alpha completely, clamping the new value to 0..255.
        val a = alpha.coerceIn(0, 255)
        val r = Color.red(color)
        val g = Color.green(color)
        val b = Color.blue(color)
        return Color.argb(a, r, g, b)
    }

    private fun adjustColor(color: Int, factor: Float): Int {
        // Each channel is scaled and clamped. For example, 200 * 1.35 = 270 becomes 255. The
        // result is always opaque.
        val r = (Color.red(color) * factor).toInt().coerceIn(0, 255)
        val g = (Color.green(color) * factor).toInt().coerceIn(0, 255)
        val b = (Color.blue(color) * factor).toInt().coerceIn(0, 255)
        return Color.rgb(r, g, b)
    }
}
