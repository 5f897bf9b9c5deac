package com.torrezo.livewallpaperbyha

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.Log
import android.view.ViewGroup
import kotlin.random.Random

class InteractivePreviewView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ViewGroup(context, attrs, defStyleAttr) {

    data class Raindrop(
        var rect: RectF,
        var alpha: Int,
        var state: RaindropState,
        var animationStartTime: Long,
        var animationDuration: Long
    )

    data class ClockElement(
        var x: Float,
        var y: Float,
        var size: Float,
        var color: Int,
        var font: String,
        var text: String,
        var isSelected: Boolean = false,
        var outlineRect: RectF? = null,
        var useGradient: Boolean = false,
        var startColor: Int = Color.BLUE,
        var endColor: Int = Color.RED,
        var gradientAngle: Float = 0f,
        var alpha: Int = 255
    )

    // A csepp állapotai
    enum class RaindropState {
        VISIBLE,
        FADING_IN,
        FADING_OUT
    }

    private var weatherCondition: String? = null

    private var weatherEnabled: Boolean = false
    private val paint = android.graphics.Paint()

    private var raindropBitmap: Bitmap? = null
    private var snowEffectBitmaps: Array<Bitmap?>? = null
    private var cloudsEffectBitmaps: Array<Bitmap?>? = null
    private var sunEffectBitmaps: Array<Bitmap?>? = null
    private var mistEffectBitmaps: Array<Bitmap?>? = null

    // Draw weather effects in preview
    private fun drawWeatherEffectsForPreview(canvas: Canvas) {
        // Read once so the log, the config lookup and the fallback all use the same value.
        val weatherType = weatherCondition
        Log.d("InteractivePreviewView", "Drawing weather effects for preview: $weatherType, enabled: $weatherEnabled")

        if (!weatherEnabled) {
            Log.d("InteractivePreviewView", "Weather effects are disabled, skipping rendering")
            return
        }

        // Any exception from building the config or rendering falls through to the simple effect,
        // so something is still drawn for the same weather type.
        try {
            // Get weather config for the current weather type
            val weatherConfig = WeatherConfigFactory.getConfig(weatherType)

            val effectType = weatherConfig.effectType
            val particleCount = weatherConfig.particleCount
            val intensity = weatherConfig.intensity

            Log.d("InteractivePreviewView", "Created weather config: $effectType, particles: $particleCount, intensity: $intensity")

            // Create unified weather effect
            val weatherEffect = UnifiedWeatherEffect(
                context,
                canvas,
                canvas.width.toFloat(),
                canvas.height.toFloat(),
                weatherConfig
            )

            weatherEffect.render(canvas)

        } catch (e: Exception) {
            Log.e("InteractivePreviewView", "Error rendering unified weather effect: ${e.message}", e)
            // Fallback to simple effects if unified effect fails
            drawSimpleWeatherEffect(canvas, weatherType)
        }

        // Visual debugging indicator for weather effects
        val paint = android.graphics.Paint().apply {
            color = android.graphics.Color.argb(128, 255, 0, 0) // Red semi-transparent
            textSize = 20f
            style = android.graphics.Paint.Style.FILL
            isAntiAlias = true
        }
        // Drawn after either the unified or the fallback path, but never when effects are
        // disabled, because of the early return.
        canvas.drawText("Weather: $weatherType", 10f, 30f, paint)
    }

    private fun drawSimpleWeatherEffect(canvas: Canvas, weatherType: String?) {
        Log.d("InteractivePreviewView", "Drawing simple fallback weather effect for: $weatherType")

        val paint = android.graphics.Paint().apply {
            isAntiAlias = true
            style = android.graphics.Paint.Style.FILL
        }

        // Matching is exact and case-sensitive, and null falls to the else branch.
        when (weatherType) {
            "Rain" -> {
                paint.color = android.graphics.Color.argb(150, 100, 150, 255)
                paint.strokeWidth = 3f

                val particleCount = 20
                val width = canvas.width.toFloat()
                val height = canvas.height.toFloat()

                for (i in 0 until particleCount) {
                    // Positions are random on every call, so particles jump to new places on each
                    // redraw.
                    val startX = kotlin.random.Random.nextFloat() * width
                    val startY = kotlin.random.Random.nextFloat() * height
                    val length = 20f + kotlin.random.Random.nextFloat() * 30f

                    canvas.drawLine(startX, startY, startX, startY + length, paint)
                }
            }
            "Snow" -> {
                paint.color = android.graphics.Color.argb(200, 255, 255, 255)

                val particleCount = 15
                val width = canvas.width.toFloat()
                val height = canvas.height.toFloat()

                for (i in 0 until particleCount) {
                    val x = kotlin.random.Random.nextFloat() * width
                    val y = kotlin.random.Random.nextFloat() * height
                    val size = 2f + kotlin.random.Random.nextFloat() * 4f

                    canvas.drawCircle(x, y, size, paint)
                }
            }
            "Clear" -> {
                paint.color = android.graphics.Color.argb(100, 255, 255, 0)
                // Sun sits at 80% of the width and 20% of the height, with a fixed radius of 30
                // px.
                val centerX = canvas.width * 0.8f
                val centerY = canvas.height * 0.2f
                canvas.drawCircle(centerX, centerY, 30f, paint)
            }
            else -> {
                paint.color = android.graphics.Color.argb(100, 200, 200, 200)
                val particleCount = 10
                val width = canvas.width.toFloat()
                val height = canvas.height.toFloat()

                for (i in 0 until particleCount) {
                    val x = kotlin.random.Random.nextFloat() * width
                    val y = kotlin.random.Random.nextFloat() * height
                    canvas.drawCircle(x, y, 2f, paint)
                }
            }
        }
    }

    private fun drawRainPreview(canvas: Canvas) {
        // Without a loaded bitmap, no rain is drawn.
        val bitmap = raindropBitmap ?: return

        val paint = Paint().apply {
            isAntiAlias = true
        }

        val numDrops = 12
        val width = canvas.width.toFloat()
        val height = canvas.height.toFloat()

        for (i in 0 until numDrops) {
            // Distribute drops across the width with some randomness
            val x = (width / numDrops) * i + Random.nextFloat() * 50
            val y = Random.nextFloat() * height

            val dropWidth = 60f + Random.nextFloat() * 40f
            // Drops are twice as tall as wide, giving 60–100 by 120–200 px.
            val dropHeight = dropWidth * 2f

            val dropRect = RectF(x, y, x + dropWidth, y + dropHeight)

            paint.alpha = 200 // Make rain slightly transparent
            canvas.drawBitmap(bitmap, null, dropRect, paint)
        }
    }

    private fun drawLayeredWeatherPreview(canvas: Canvas, weatherType: String?) {
        // Unknown or null types fall back to the sun layers. If the chosen array is null, nothing
        // is drawn.
        val layers = when (weatherType) {
            "Clouds" -> cloudsEffectBitmaps
            "Snow" -> snowEffectBitmaps
            "Clear" -> sunEffectBitmaps
            "Mist", "Fog", "Haze" -> mistEffectBitmaps
            else -> sunEffectBitmaps
        } ?: return

        val paint = android.graphics.Paint().apply {
            isAntiAlias = true
            alpha = 220
        }

        // Only the background layer is drawn in the preview
        val bgLayer = layers[0] // Background layer
        // The array must hold at least one element, because index 0 is read without a check. A
        // null entry is skipped.
        if (bgLayer != null) {
            val bgScale = 1.0f
            val bgWidth = (canvas.width * bgScale).toInt()
            // Keeps the bitmap's aspect ratio, and a zero-width bitmap is treated as square. A
            // 540×270 bitmap on a 1080-wide canvas becomes 1080×540.
            val bgHeight = (bgWidth * (if (bgLayer.width > 0) bgLayer.height.toFloat() / bgLayer.width else 1f)).toInt()
            // Centres horizontally, and with a scale of 1.0 this is always 0.
            val bgX = (canvas.width - bgWidth) / 2
            // Top edge at a quarter of the height, so 600 on a 2400-tall canvas. A tall layer may
            // extend below the bottom.
            val bgY = canvas.height / 4 // Position in upper portion

            val bgRect = android.graphics.Rect(bgX, bgY, bgX + bgWidth, bgY + bgHeight)
            canvas.drawBitmap(bgLayer, null, bgRect, paint)
        }
    }

    interface OnSetWallpaperClickListener {
        fun onSetWallpaperClicked()
    }

    interface OnSettingsClickListener {
        fun onSettingsClicked()
    }

    private data class FontItem(
        val displayName: String,
        val value: String,
        val typeface: Typeface?
    )


}
