/*
 * Draws a pill-shaped track, a fill proportional to a 0–100 progress value and a centred label
 * over it; each setter stores its value and invalidates so that onDraw repaints.
 */
package com.syrato.freelanguage.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * A progress bar with a text drawn over it.
 */
class TextLoadingView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {
    private var text = ""
    private var progress = 0
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun setText(text: String) {
        this.text = text
        invalidate()
    }

    fun setProgress(progress: Int) {
        // Out-of-range values are clamped, so 130 becomes 100 and the fill never passes the width.
        this.progress = progress.coerceIn(0, 100)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // A corner radius of half the height gives both ends a round shape.
        val radius = height / 2f
        paint.color = Color.parseColor("#E6EEFC")
        canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), radius, radius, paint)
        paint.color = Color.parseColor("#9BBCF7")
        // The fill width is computed in floats: a 300px-wide view at progress 40 fills 120px.
        canvas.drawRoundRect(0f, 0f, width * progress / 100f, height.toFloat(), radius, radius, paint)
        paint.color = Color.parseColor("#1F2329")
        paint.textSize = height * 0.5f
        paint.textAlign = Paint.Align.CENTER
        // Ascent is negative, so subtracting half of descent+ascent lowers the baseline enough to
        // centre the glyphs on height/2.
        canvas.drawText(text, width / 2f, height / 2f - (paint.descent() + paint.ascent()) / 2, paint)
    }
}
