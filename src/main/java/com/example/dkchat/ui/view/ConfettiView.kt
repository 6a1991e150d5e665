/*
 * Draws a one-shot burst of 500 particles that shoot upward from the bottom centre of the view,
 * arc under gravity, spin and fade over four seconds. startExplosion builds the particles and
 * starts a ValueAnimator. On every frame the animator calls updateParticles to step their state
 * and then invalidate, so onDraw paints the current positions. The particle list, both Paints and
 * the Path are shared by these steps and reused across frames. The view stays GONE until an
 * explosion starts and goes back to GONE, with its particles cleared, when the animator ends.
 */
package com.example.dkchat.ui.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import java.util.Random
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class ConfettiView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Filled by startExplosion, changed in place each frame and emptied when the animation ends.
     */
    private val particles = mutableListOf<Particle>()
    private val colors = listOf(
        Color.parseColor("#FFD700"), // Gold
        Color.parseColor("#FF69B4"), // Hot pink
        Color.parseColor("#00BFFF"), // Deep sky blue
        Color.parseColor("#32CD32"), // Lime green
        Color.parseColor("#FF4500"), // Orange red
        Color.parseColor("#9370DB"), // Medium purple
        Color.parseColor("#00CED1"), // Dark turquoise
        Color.parseColor("#FF1493"), // Deep pink
        Color.parseColor("#1E90FF"), // Dodger Blue
        Color.parseColor("#7B68EE"), // Medium slate blue
        Color.parseColor("#00FF7F"), // Spring green
        Color.parseColor("#FF6347")  // Tomato
    )
    private val random = Random()

    // Emoji characters we will reuse
    private val emojis = listOf("😄", "🌸", "✌️", "🎉")
    /**
     * Centre alignment makes drawText's x the middle of the glyph, so each emoji spins around the
     * particle's origin.
     */
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    /**
     * Shared by triangles and stars; it is reset before each use so outlines don't pile up.
     */
    private val path = Path()
    /**
     * Kept so a later startExplosion can cancel an animation that is still running.
     */
    private var animator: ValueAnimator? = null

    init {
        visibility = GONE
    }

    fun startExplosion() {
        particles.clear()
        var width = width.toFloat()
        var height = height.toFloat()
        // Before layout, width and height are 0, so the screen size stands in for them.
        if (width == 0f || height == 0f) {
            width = resources.displayMetrics.widthPixels.toFloat()
            height = resources.displayMetrics.heightPixels.toFloat()
        }
        val centerX = width / 2
        // Particles start on the bottom edge.
        val centerY = height
        val particleCount = 500

        val shapes = ParticleShape.values()
        repeat(particleCount) {
            val startX = centerX + (random.nextFloat() * dp(20) - dp(10))
            val startY = centerY
            // The initial speed is 20 to 55 dp, moved once per frame.
            val speed = dp(20) + random.nextFloat() * dp(35)
            // In screen coordinates y grows downward, so 270° points straight up; ±50° fans the
            // burst across 220° to 320°. For example, 270° gives vx = 0 and vy = -speed.
            val angle = Math.toRadians(270.0 + (random.nextDouble() * 100 - 50))
            // Each shape is equally likely, so about a fifth of the particles are emoji.
            val shape = shapes[random.nextInt(shapes.size)]
            val emojiChar = if (shape == ParticleShape.EMOJI) emojis[random.nextInt(emojis.size)] else null
            val particle = Particle(
                x = startX,
                y = startY,
                vx = (speed * cos(angle)).toFloat(),
                vy = (speed * sin(angle)).toFloat(),
                color = colors[random.nextInt(colors.size)],
                size = dp(6) + random.nextFloat() * dp(12),
                rotation = random.nextFloat() * 360,
                rotationSpeed = random.nextFloat() * 10 - 5,
                shape = shape,
                emoji = emojiChar,
                alphaDecay = 0.005f + (random.nextFloat() * 0.01f) // slightly random fade speed
            )
            particles.add(particle)
        }

        visibility = VISIBLE
        // Detach the old end listener so cancelling it keeps the new particles and visibility.
        animator?.removeAllListeners()
        animator?.cancel()
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            // The animated value is never read; the animator only supplies frame callbacks for
            // 4000 ms.
            duration = 4000
            interpolator = LinearInterpolator()
            addUpdateListener {
                // Each step applies fixed deltas per callback, not per elapsed time, so the motion
                // speed follows the frame rate.
                updateParticles()
                invalidate()
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    visibility = GONE
                    particles.clear()
                }
            })
            start()
        }
    }

    private fun updateParticles() {
        // Each step adds gravity to vy, then damps both velocity components by 5%. For example, vy
        // = -40 becomes (-40 + 0.15) × 0.95 ≈ -37.86, in dp units.
        val gravity = dp(0.15f)
        for (p in particles) {
            p.x += p.vx
            p.y += p.vy
            p.vy += gravity
            p.vx *= 0.95f
            p.vy *= 0.95f
            p.rotation += p.rotationSpeed
            // Alpha falls by 0.005 to 0.015 per step, so a particle fades out after about 67 to
            // 200 frames. It then stays at 0 and is skipped in onDraw.
            p.alpha -= p.alphaDecay
            if (p.alpha < 0f) p.alpha = 0f
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        for (p in particles) {
            if (p.alpha <= 0f) continue
            // Save and restore keep each particle's translate and rotate from stacking onto the
            // next particle.
            canvas.save()
            canvas.translate(p.x, p.y)
            canvas.rotate(p.rotation)

            val size = p.size
            val half = size / 2

            if (p.shape == ParticleShape.EMOJI && p.emoji != null) {
                textPaint.textSize = p.size * 1.5f // scale up emoji a bit
                textPaint.alpha = (p.alpha * 255).toInt()
                // center the text
                val textOffset = (textPaint.fontMetrics.ascent + textPaint.fontMetrics.descent) / 2
                canvas.drawText(p.emoji, 0f, -textOffset, textPaint)
            } else {
                paint.color = p.color
                // Alpha is set after color because setting the color also overwrites alpha with
                // the color's own alpha.
                paint.alpha = (p.alpha * 255).toInt()
                when (p.shape) {
                    ParticleShape.CIRCLE -> canvas.drawCircle(0f, 0f, half, paint)
                    ParticleShape.SQUARE -> canvas.drawRect(-half, -half, half, half, paint)
                    ParticleShape.TRIANGLE -> {
                        path.reset()
                        // An equilateral triangle's height is side × √3 / 2, split evenly above
                        // and below the origin. For example, a size of 12 gives a height of about
                        // 10.39.
                        val height = (size * sqrt(3.0) / 2).toFloat()
                        path.moveTo(0f, -height / 2)
                        path.lineTo(-half, height / 2)
                        path.lineTo(half, height / 2)
                        path.close()
                        canvas.drawPath(path, paint)
                    }
                    ParticleShape.STAR -> {
                        path.reset()
                        drawStarPath(path, p.size)
                        canvas.drawPath(path, paint)
                    }
                    // Required for an exhaustive when; startExplosion always gives EMOJI particles
                    // a string, so this branch draws nothing.
                    ParticleShape.EMOJI -> { /* handled above */ }
                }
            }

            canvas.restore()
        }
    }

    /**
     * Alternates between the outer and inner radius every 36°, starting at the top tip (-90°). The
     * inner radius is half the outer, so a size of 20 puts the tips at 10 and the notches at 5.
     */
    private fun drawStarPath(path: Path, size: Float) {
        val outerRadius = size / 2
        val innerRadius = outerRadius / 2
        val points = 5
        val angle = Math.PI / points
        var r = -PI / 2
        path.moveTo((outerRadius * cos(r)).toFloat(), (outerRadius * sin(r)).toFloat())
        for (i in 0 until points) {
            r += angle
            path.lineTo((innerRadius * cos(r)).toFloat(), (innerRadius * sin(r)).toFloat())
            r += angle
            path.lineTo((outerRadius * cos(r)).toFloat(), (outerRadius * sin(r)).toFloat())
        }
        path.close()
    }

    /**
     * Converts dp to pixels with the display density; for example, dp(10) at density 2.75 is 27.5
     * px.
     */
    private fun dp(value: Int) = value * resources.displayMetrics.density
    private fun dp(value: Float) = value * resources.displayMetrics.density

    /**
     * Position, velocity, rotation and alpha change every frame, while the colour, size, shape,
     * emoji and decay stay fixed.
     */
    private class Particle(
        var x: Float,
        var y: Float,
        var vx: Float,
        var vy: Float,
        val color: Int,
        val size: Float,
        var rotation: Float,
        val rotationSpeed: Float,
        var alpha: Float = 1f,
        val shape: ParticleShape,
        val emoji: String? = null, // used for EMOJI shape
        val alphaDecay: Float = 0.005f
    )

    /**
     * Each particle picks one value uniformly, and a new value also needs a branch in onDraw's
     * when.
     */
    enum class ParticleShape {
        CIRCLE,
        SQUARE,
        TRIANGLE,
        STAR,
        EMOJI
    }
}
