/*
 * Draws four translucent overlapping waves in one color, and setting phase redraws them with
 * shifted control points, so animating phase animates the waves.
 */
package ru.obrotec.tsd.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View

internal class LaunchWave(context: Context, private val color: Int) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = this@LaunchWave.color }
    var phase = 0f
        set(value) { field = value; invalidate() }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // resolveSize with 0 takes the exact size the parent gives and otherwise yields zero, so
        // the view needs an exact or match_parent size.
        setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val width = width.toFloat(); val height = height.toFloat()
        repeat(4) { layer ->
            val offset = layer * 0.14f
            val wave = Path().apply {
                // Each layer starts 0.14 of the height lower, so layer 2 starts at 0.63 of the
                // height.
                moveTo(0f, height * (0.35f + offset))
                cubicTo(width * 0.28f, height * (-0.3f + offset + phase * 0.08f), width * 0.56f, height * (1.15f - offset - phase * 0.06f), width, height * (-0.05f + offset))
                lineTo(width, height); lineTo(0f, height); close()
            }
            // Alpha rises from 18 to 26, 34 and 42 across the layers.
            paint.alpha = 18 + layer * 8
            canvas.drawPath(wave, paint)
        }
    }
}
