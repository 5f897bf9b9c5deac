/*
 * Draws a hue and saturation wheel and lets the user pick a color by touch, reporting hue in
 * degrees and saturation from 0 to 1 through the callback. onSizeChanged sets the center and
 * radius and then places the selector from the initial hue and saturation. onDraw layers a hue
 * sweep gradient, then a white-to-transparent radial gradient for saturation, then the selector
 * dot. Touches inside the circle move the selector and report the new color, always with the value
 * given at construction.
 */
package com.torrezo.livewallpaperbyha

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.SweepGradient
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class ColorWheelView(
    private val initialHue: Float,
    private val initialSaturation: Float,
    context: Context,
    private val onColorChanged: (hue: Float, saturation: Float, value: Float) -> Unit,
    private val initialValue: Float
) : View(context) {

    private val wheelPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val selectorPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 6f
    }
    private val selectorFillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        style = Paint.Style.FILL
    }

    private var centerX = 0f
    private var centerY = 0f
    private var radius = 0f

    private var selectorX = 0f
    private var selectorY = 0f

    init {
        layoutParams = LinearLayout.LayoutParams(400, 400).apply {
            setMargins(0, 16, 0, 16)
        }
        // This runs before layout, while center and radius are still zero, so the selector sits at
        // the origin until onSizeChanged places it again.
        updateSelectorPosition(initialHue, initialSaturation)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        centerX = w / 2f
        centerY = h / 2f
        // Leaves a 20px inset inside the smaller side, so a 400x400 view gives a radius of 180.
        radius = (minOf(w, h) / 2f) - 20f
        updateSelectorPosition(initialHue, initialSaturation)
    }

    private fun updateSelectorPosition(hue: Float, saturation: Float) {
        // Hue 0 sits at 3 o'clock, where the sweep gradient draws red. With screen y pointing
        // down, hue 90 lands below the centre.
        val angleRad = Math.toRadians(hue.toDouble())
        // Saturation scales the distance from the center: 0 puts the selector on the center and 1
        // puts it on the rim.
        val distance = radius * saturation
        selectorX = centerX + (distance * cos(angleRad)).toFloat()
        selectorY = centerY + (distance * sin(angleRad)).toFloat()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val colors = intArrayOf(
            Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN,
            Color.BLUE, Color.MAGENTA, Color.RED
        )

        // The stops are about 1/6 apart, so each listed color spans about 60 degrees, and red at
        // both 0 and 1 closes the loop.
        val hueShader = SweepGradient(centerX, centerY, colors,
            floatArrayOf(0f, 0.17f, 0.33f, 0.5f, 0.67f, 0.83f, 1f))
        wheelPaint.shader = hueShader
        canvas.drawCircle(centerX, centerY, radius, wheelPaint)

        // White fading out toward the rim makes the middle look less saturated, which matches
        // saturation = distance / radius in onTouchEvent.
        val saturationShader = RadialGradient(centerX, centerY, radius,
            intArrayOf(Color.WHITE, Color.TRANSPARENT), floatArrayOf(0f, 1f), Shader.TileMode.CLAMP)
        val saturationPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        saturationPaint.shader = saturationShader
        canvas.drawCircle(centerX, centerY, radius, saturationPaint)

        canvas.drawCircle(selectorX, selectorY, 12f, selectorFillPaint)
        canvas.drawCircle(selectorX, selectorY, 12f, selectorPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.x
        val y = event.y

        when (event.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                val dx = x - centerX
                val dy = y - centerY
                val distance = sqrt((dx * dx + dy * dy).toDouble()).toFloat()

                // A touch outside the circle is still consumed but changes nothing.
                if (distance <= radius) {
                    val angle = atan2(dy.toDouble(), dx.toDouble())
                    // atan2 gives -180..180. Adding 360 keeps the value positive before the
                    // modulo. For example, a touch straight up gives -90 + 360 = 270, and one at
                    // 3 o'clock, on the drawn red, gives 0.
                    val hue = ((Math.toDegrees(angle) + 360) % 360).toFloat()
                    // coerceIn keeps the ratio within 0..1 even if rounding pushes distance past
                    // the radius.
                    val saturation = (distance / radius).coerceIn(0f, 1f)

                    selectorX = x
                    selectorY = y

                    // Value is always the constructor's initialValue, so the wheel never changes
                    // brightness.
                    onColorChanged(hue, saturation, initialValue)
                    invalidate()
                }
                return true
            }
        }
        // Other actions, such as ACTION_UP, fall through to the default View handling.
        return super.onTouchEvent(event)
    }
}
