package com.zalvono.pssd.old.thirdparty.sectorprogressview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.SweepGradient
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.zalvono.pssd.R

/**
 * A ring on the backup background colour, filled clockwise from the top with the backup gradient.
 */
class BeeCircleProgressView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val ringWidth = 12 * resources.displayMetrics.density
    private val ringBounds = RectF()
    private var percent = 0f

    private val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = ringWidth
        color = ContextCompat.getColor(context, R.color.backup_circle_bg_main)
    }

    private val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = ringWidth
        strokeCap = Paint.Cap.ROUND
    }

    /**
     * @param percent 0 to 100; values outside are clamped.
     */
    fun setPercent(percent: Float) {
        this.percent = percent.coerceIn(0f, 100f)
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        val inset = ringWidth / 2
        ringBounds.set(paddingLeft + inset, paddingTop + inset, w - paddingRight - inset, h - paddingBottom - inset)
        // The sweep starts at 3 o'clock; turned back a quarter so the gradient starts at the top like the arc.
        progressPaint.shader = SweepGradient(
            ringBounds.centerX(), ringBounds.centerY(),
            ContextCompat.getColor(context, R.color.backup_circle_start),
            ContextCompat.getColor(context, R.color.backup_circle_end)
        ).apply { setLocalMatrix(Matrix().apply { setRotate(-90f, ringBounds.centerX(), ringBounds.centerY()) }) }
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawArc(ringBounds, 0f, 360f, false, backgroundPaint)
        canvas.drawArc(ringBounds, -90f, 360f * percent / 100f, false, progressPaint)
    }
}
