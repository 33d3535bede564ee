/*
 * Draws a row of four rounded PIN cells whose look depends on two properties. digits fills that
 * many cells with a dot and gives the next cell an accent border and a vertical cursor. error
 * turns every border to a fixed colour and hides the cursor. Each setter calls invalidate, so a
 * change to either is redrawn.
 */
package ru.obrotec.tsd.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

class PinCellsView(
    context: Context,
    private val surface: Int,
    private val border: Int,
    private val accent: Int
) : View(context) {
    var digits: Int = 0
        set(value) {
            // Clamped to 0..4 because exactly four cells are drawn; at 4 every cell holds a dot
            // and no cursor or accent border appears.
            field = value.coerceIn(0, 4)
            invalidate()
        }
    var error = false
        set(value) {
            field = value
            invalidate()
        }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val gap = 8f * resources.displayMetrics.density
        // Three gaps sit between four cells, e.g. a width of 344 px at density 2 gives gaps of 16
        // and cells of (344-48)/4 = 74.
        val cell = (width - gap * 3f) / 4f
        val radius = 12f * resources.displayMetrics.density
        repeat(4) { index ->
            val left = index * (cell + gap)
            val right = left + cell
            paint.style = Paint.Style.FILL
            paint.color = surface
            canvas.drawRoundRect(left, 1f, right, height - 1f, radius, radius, paint)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = resources.displayMetrics.density
            paint.color = when {
                error -> 0xFFDB2F39.toInt()
                index == digits && digits < 4 -> accent
                else -> border
            }
            canvas.drawRoundRect(left + 1f, 1f, right - 1f, height - 1f, radius, radius, paint)

            if (index < digits) {
                paint.style = Paint.Style.FILL
                paint.color = accent
                canvas.drawCircle((left + right) / 2f, height / 2f, 4f * resources.displayMetrics.density, paint)
            } else if (index == digits && !error) {
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 1.5f * resources.displayMetrics.density
                paint.color = accent
                val x = (left + right) / 2f
                canvas.drawLine(x, height * 0.37f, x, height * 0.63f, paint)
            }
        }
    }
}
