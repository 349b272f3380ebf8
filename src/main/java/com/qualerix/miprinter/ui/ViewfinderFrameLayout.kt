/*
 * Draws a decorated frame on top of the layout's children: after they render, dispatchDraw strokes
 * a hairline rectangle, eight bracket lines, an optional rounded count badge and an animated ring
 * of dots with a fading "+1". Two ValueAnimators drive snapPhase and sparklePhase. Each update
 * stores the value and calls invalidate, so the next dispatchDraw reads it. applyTheme and
 * setQueuedCount change paint colors or the count and then invalidate. Both animators are
 * ended at their final phases when the view leaves its window.
 */
package com.qualerix.miprinter.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Viewfinder overlay: hairline border + corner brackets that snap when
 * triggered, a sparkle burst near the badge, and a `×N` queue-count badge in
 * the top-right corner. Tinted from the active [QualerixHudTheme].
 */
class ViewfinderFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Pixels per dp, multiplied into every size and offset below so the frame keeps its
     * proportions across screen densities.
     */
    private val density = resources.displayMetrics.density

    private var accentColor = Color.parseColor("#78F7AA")
    private var dimColor = Color.parseColor("#358A58")
    private var badgeFillColor = Color.parseColor("#082414")

    /**
     * Zero or any negative value hides the badge, since it is drawn only when the count is above
     * zero.
     */
    private var queuedCount = 0

    /** snapPhase runs 1f → 0f (corner inset); sparklePhase runs 0.01f → 1f (burst and fade out). */
    private var snapPhase = 0f
    private var sparklePhase = 0f

    /**
     * Held so a new trigger or a detach can stop an animation that is still running.
     */
    private var snapAnimator: ValueAnimator? = null
    private var sparkleAnimator: ValueAnimator? = null

    private val bracketPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = accentColor
        strokeWidth = 2f * density
        strokeCap = Paint.Cap.ROUND
    }
    private val hairlinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = dimColor
        strokeWidth = 1f * density
    }
    private val badgeBgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = badgeFillColor
    }
    private val badgeTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = accentColor
        textSize = 12f * density
        typeface = Typeface.DEFAULT_BOLD
        textAlign = Paint.Align.CENTER
    }
    private val sparklePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = accentColor
    }

    private val badgeRect = RectF()

    init {
        // Clears the ViewGroup default that marks this layout as having no drawing of its own.
        setWillNotDraw(false)
    }

    /** Re-tints bracket/hairline/badge/sparkle colors from the active theme. */
    fun applyTheme(theme: QualerixHudTheme) {
        accentColor = theme.accentBright
        dimColor = theme.accentDim
        badgeFillColor = theme.focusFill
        bracketPaint.color = accentColor
        hairlinePaint.color = dimColor
        badgeBgPaint.color = badgeFillColor
        badgeTextPaint.color = theme.textPrimary
        // Full-color themes give the sparkle the warning color; other themes reuse the accent.
        sparklePaint.color = if (theme.isFullColor) theme.statusWarn else accentColor
        invalidate()
    }

    fun setQueuedCount(count: Int) {
        // A repeated count returns early and skips a redundant redraw.
        if (queuedCount == count) return
        queuedCount = count
        invalidate()
    }

    /** Corner brackets start further inward and settle back toward the edge. */
    fun triggerFocusSnap() {
        // Cancelling first stops two animators from writing snapPhase at once, so a repeated
        // trigger restarts the snap from 1.
        snapAnimator?.cancel()
        snapAnimator = ValueAnimator.ofFloat(1f, 0f).apply {
            duration = 240L
            interpolator = DecelerateInterpolator()
            addUpdateListener {
                snapPhase = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    /** A quick sparkle bursts near the badge. */
    fun triggerQueueSparkle() {
        sparkleAnimator?.cancel()
        // Starting at 0.01 rather than 0 keeps the first frame inside the draw range checked in
        // dispatchDraw.
        sparkleAnimator = ValueAnimator.ofFloat(0.01f, 1f).apply {
            duration = 520L
            interpolator = DecelerateInterpolator()
            addUpdateListener {
                sparklePhase = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Ends the animators at their final phases, so nothing stays frozen mid-animation and a view
        // that is no longer attached is not invalidated again.
        snapAnimator?.end()
        sparkleAnimator?.end()
    }

    override fun dispatchDraw(canvas: Canvas) {
        // Children are drawn first, so everything below paints over them.
        super.dispatchDraw(canvas)

        val w = width.toFloat()
        val h = height.toFloat()
        // A zero size, as before the first layout, draws nothing.
        if (w <= 0f || h <= 0f) return

        // --- Corner brackets with snap ---
        // snapPhase 1 → brackets sit 3.5dp further inward; 0 → 2dp from the edge.
        val inset = (2f * density) + snapPhase * 3.5f * density
        // With density 2 at snapPhase 1, inset is 4 + 7 = 11px and arm is 15 × 2 = 30px; at 0 they
        // settle to 4px and 24px.
        val arm = (12f + snapPhase * 3f) * density  // arms are longer while snapping

        // Hairline frame 2dp inside the view edges.
        canvas.drawRect(2f * density, 2f * density, w - 2f * density, h - 2f * density, hairlinePaint)

        // Each corner gets two lines from the same point, one horizontal and one vertical, forming
        // an L that points outward.
        canvas.drawLine(inset, inset, inset + arm, inset, bracketPaint)
        canvas.drawLine(inset, inset, inset, inset + arm, bracketPaint)
        canvas.drawLine(w - inset - arm, inset, w - inset, inset, bracketPaint)
        canvas.drawLine(w - inset, inset, w - inset, inset + arm, bracketPaint)
        canvas.drawLine(inset, h - inset, inset + arm, h - inset, bracketPaint)
        canvas.drawLine(inset, h - inset - arm, inset, h - inset, bracketPaint)
        canvas.drawLine(w - inset - arm, h - inset, w - inset, h - inset, bracketPaint)
        canvas.drawLine(w - inset, h - inset - arm, w - inset, h - inset, bracketPaint)

        // --- Queue-count badge ---
        if (queuedCount > 0) {
            val badgeText = "×$queuedCount"
            val badgeW = 30f * density
            val badgeH = 20f * density
            val right = w - 8f * density
            val top = 8f * density
            badgeRect.set(right - badgeW, top, right, top + badgeH)
            canvas.drawRoundRect(badgeRect, 10f * density, 10f * density, badgeBgPaint)
            canvas.drawRoundRect(badgeRect, 10f * density, 10f * density, bracketPaint)
            // Ascent is negative and descent positive, so subtracting half their sum moves the
            // baseline until the glyphs sit centered on the badge's midline.
            val textY = badgeRect.centerY() - (badgeTextPaint.descent() + badgeTextPaint.ascent()) / 2f
            canvas.drawText(badgeText, badgeRect.centerX(), textY, badgeTextPaint)
        }

        // --- Sparkle burst near the badge ---
        if (sparklePhase in 0.01f..0.99f) {
            // sparklePhase stays 0 until the first trigger, and the animation ends at 1, so the
            // burst draws only while a sparkle is in progress.
            val cx = w - 22f * density
            val cy = 18f * density
            // Opacity falls as the phase grows; at sparklePhase 0.5 it is (0.5 × 255).toInt() =
            // 127.
            val alpha = ((1f - sparklePhase) * 255).toInt().coerceIn(0, 255)
            sparklePaint.alpha = alpha
            val rays = 6
            val radius = (6f + sparklePhase * 18f) * density
            for (i in 0 until rays) {
                // Six rays are spaced 60 degrees apart, and the whole ring is turned by a fixed
                // 0.35 radians.
                val angle = (i * 2.0 * PI / rays) + 0.35
                val px = cx + cos(angle).toFloat() * radius
                val py = cy + sin(angle).toFloat() * radius
                // Each dot shrinks from 2.2dp toward 1.1dp while the ring grows from 6dp toward
                // 24dp.
                canvas.drawCircle(px, py, (2.2f - sparklePhase * 1.1f) * density, sparklePaint)
            }
            // A tiny "+1" lifts off the badge.
            badgeTextPaint.alpha = alpha
            canvas.drawText("+1", cx, cy - sparklePhase * 12f * density, badgeTextPaint)
            // Both paints are shared with later frames and the badge text, so full opacity is
            // restored here; otherwise the next badge would draw faded.
            badgeTextPaint.alpha = 255
            sparklePaint.alpha = 255
        }
    }
}
