package com.torrezo.livewallpaperbyha

import android.content.SharedPreferences
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.MotionEvent
import android.view.ViewGroup
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * ViewGroup that paints a wallpaper preview over its children and lets the user drag, resize and
 * restyle the clock, date and countdown elements. Element positions are percentages of the view
 * and sizes are parts per thousand of its width.
 */
class InteractivePreviewView : ViewGroup {

    companion object {
        private const val TAG = "InteractivePreviewView"
        private const val RESIZE_HANDLE_SIZE = 50f
        private const val ELEMENT_PADDING = 20f
        private const val BUTTON_MARGIN = 30f
    }

    // Clock elements
    private lateinit var clockElement: ClockElement
    private lateinit var dateElement: ClockElement
    private lateinit var countdownElement: ClockElement
    private lateinit var paint: Paint
    private lateinit var outlinePaint: Paint
    private lateinit var resizeHandlePaint: Paint
    private lateinit var resizeHandleBorderPaint: Paint
    private lateinit var prefs: SharedPreferences

    // Content positioning
    private var lastTouchX = 0f
    private var lastTouchY = 0f
    private var isDragging = false
    private var isResizing = false

    // Button properties
    private var buttonSize = 160f
    private lateinit var colorButtonRect: RectF
    private lateinit var fontButtonRect: RectF
    private lateinit var transparencyButtonRect: RectF
    private lateinit var setWallpaperButtonRect: RectF
    private lateinit var settingsButtonRect: RectF
    private var isColorButtonPressed = false
    private var isFontButtonPressed = false
    private var isTransparencyButtonPressed = false
    private var isSetWallpaperButtonPressed = false
    private var isSettingsButtonPressed = false

    // Media type tracking
    private var isVideoBackground = false

    private var weatherEnabled = false

    /**
     * super.dispatchDraw runs first, so the children lie underneath and everything drawn here
     * paints over them.
     */
    override fun dispatchDraw(canvas: Canvas) {
        Log.d(TAG, "=== dispatchDraw called ===")
        super.dispatchDraw(canvas)

        val canvasWidth = canvas.width.toFloat()
        val canvasHeight = canvas.height.toFloat()

        // Calculate button areas dynamically based on screen size
        val minButtonSize = 100f
        val maxButtonSize = 200f
        // Buttons are 15% of the canvas width, kept within 100..200 px. For example, 1080 gives
        // 162, 600 gives 100 and 1440 gives 200.
        buttonSize = (canvasWidth * 0.15f).coerceIn(minButtonSize, maxButtonSize)
        // 1080 px wide is scale 1.0, kept within 0.8..2.0. At 1440 px the scale is 1.333, so the
        // margin is 40 and the handle is about 66.7.
        val scaleFactor = (canvasWidth / 1080f).coerceIn(0.8f, 2.0f)
        val buttonMargin = (BUTTON_MARGIN * scaleFactor).coerceIn(20f, 50f)
        val handleSize = (RESIZE_HANDLE_SIZE * scaleFactor).coerceIn(40f, 80f)
        val handleTouchSize = (60f * scaleFactor).coerceIn(50f, 100f)

        // Text is refreshed on every frame before any element is measured, so sizes and outlines
        // match what is drawn.
        updateTimeText()
        updateCountdownText()

        // Only draw the background layers, time text, date, and weather UI if we're not showing a video background.
        if (!isVideoBackground) {
            // Paint order matters. Later layers cover earlier ones, so the foreground and third
            // layer land over the clock elements.
            drawBackgroundLayer(canvas)
            if (weatherEnabled) {
                drawWeatherEffectsForPreview(canvas)
            }
            drawImageBackgroundUI(canvas)
            drawForegroundLayerWithParallax(canvas)
            drawThirdLayer(canvas)
        }

        // Note: Element visuals (selection outlines, resize handles, etc.) are handled by drawClockElement when elements are visible

        // Draw main action buttons (set wallpaper and settings)
        drawMainActionButtons(canvas)
    }

    private fun drawVideoBackgroundUI(canvas: Canvas) {
        // Draw clock elements if they're visible
        if (prefs.getBoolean("clock_enabled", true)) {
            drawClockElement(canvas, clockElement)
        }
        if (prefs.getBoolean("date_enabled", true)) {
            drawClockElement(canvas, dateElement)
        }
        // An empty countdown is not drawn, so it gets no outline or controls either.
        if (prefs.getBoolean("countdown_enabled", false) && countdownElement.text.isNotEmpty()) {
            drawClockElement(canvas, countdownElement)
        }
        // Draw weather overlay so the user sees weather effects in preview.
        if (weatherEnabled) {
            drawWeatherEffectsForPreview(canvas)
        }
    }

    private fun drawImageBackgroundUI(canvas: Canvas) {
        // For image backgrounds, draw clock elements, then weather effects
        if (prefs.getBoolean("clock_enabled", true)) {
            drawClockElement(canvas, clockElement)
        }
        if (prefs.getBoolean("date_enabled", true)) {
            drawClockElement(canvas, dateElement)
        }
        if (prefs.getBoolean("countdown_enabled", false) && countdownElement.text.isNotEmpty()) {
            drawClockElement(canvas, countdownElement)
        }

        // Draw weather effects on top of image background
        if (weatherEnabled) {
            drawWeatherEffectsForPreview(canvas)
        }
    }

    /**
     * Endpoints sit on either side of the view centre along the angle. Angle 0 runs from (0, h/2)
     * to (w, h/2), and 90 runs from top to bottom because canvas y grows downward. dx scales with
     * half the width and dy with half the height, so on a non-square view 45 degrees does not give
     * a true diagonal.
     */
    private fun createLinearGradient(startColor: Int, endColor: Int, angle: Float, viewWidth: Float, viewHeight: Float): Shader {
        val angleRad = Math.toRadians(angle.toDouble())
        val centerX = viewWidth / 2f
        val centerY = viewHeight / 2f
        val dx = cos(angleRad).toFloat()
        val dy = sin(angleRad).toFloat()
        val halfWidth = viewWidth / 2f
        val halfHeight = viewHeight / 2f
        val x0 = centerX - dx * halfWidth
        val y0 = centerY - dy * halfHeight
        val x1 = centerX + dx * halfWidth
        val y1 = centerY + dy * halfHeight
        return LinearGradient(x0, y0, x1, y1, startColor, endColor, Shader.TileMode.CLAMP)
    }

    private fun drawClockElement(canvas: Canvas, element: ClockElement) {
        // Use view dimensions consistently
        val previewWidth = canvas.width.toFloat()
        val previewHeight = canvas.height.toFloat()

        // Calculate position based on percentages
        val x = previewWidth * (element.x / 100f)
        val y = previewHeight * (element.y / 100f)

        // Set text properties (always use px for consistency)
        paint.textSize = previewWidth * (element.size / 1000f)
        paint.typeface = getTypefaceFromFontValue(element.font)

        // Measure text
        val text = element.text
        // Each "\n" starts a new line. Empty text gives one empty line of width 0, and the block
        // still takes one line of height.
        val lines = text.split("\n")
        val fontMetrics = paint.fontMetrics
        val lineHeight = fontMetrics.descent - fontMetrics.ascent
        val totalTextHeight = lines.size * lineHeight
        var maxWidth = 0f
        for (line in lines) {
            maxWidth = maxOf(maxWidth, paint.measureText(line))
        }
        // The block is centred on (x, y). Its width is the widest line and its height is the
        // number of lines times the line height.
        val contentRect = RectF(
            x - maxWidth / 2,
            y - totalTextHeight / 2,
            x + maxWidth / 2,
            y + totalTextHeight / 2
        )
        // Draw centered text for each line
        for ((i, line) in lines.withIndex()) {
            val lineY = contentRect.top + i * lineHeight + lineHeight - fontMetrics.descent
            val lineRect = RectF(
                x - paint.measureText(line) / 2,
                lineY - lineHeight + fontMetrics.ascent,
                x + paint.measureText(line) / 2,
                lineY
            )
            // Set color or gradient for this line
            paint.shader = null
            if (element.useGradient) {
                val textWidth = paint.measureText(line)
                val textHeight = fontMetrics.descent - fontMetrics.ascent
                val gradientAngle = Math.toRadians(element.gradientAngle.toDouble())
                val centerX = x
                val centerY = lineY
                val dx = cos(gradientAngle).toFloat()
                val dy = sin(gradientAngle).toFloat()
                val halfWidth = textWidth / 2f
                // The gradient spans one line's width and is centred on its baseline, not on the
                // whole block.
                val halfHeight = textHeight / 2f
                val x0 = centerX - dx * halfWidth
                val y0 = centerY - dy * halfHeight
                val x1 = centerX + dx * halfWidth
                val y1 = centerY + dy * halfHeight
                // element.alpha replaces the alpha of both colours, and the RGB parts are kept.
                val startColorWithAlpha = Color.argb(element.alpha, Color.red(element.startColor), Color.green(element.startColor), Color.blue(element.startColor))
                val endColorWithAlpha = Color.argb(element.alpha, Color.red(element.endColor), Color.green(element.endColor), Color.blue(element.endColor))
                paint.shader = LinearGradient(x0, y0, x1, y1, startColorWithAlpha, endColorWithAlpha, Shader.TileMode.CLAMP)
                // The gradient colours already carry the alpha. A lower paint alpha would fade
                // them a second time.
                paint.alpha = 255 // Alpha is already in the colors
            } else {
                val colorWithAlpha = Color.argb(
                    element.alpha,
                    Color.red(element.color),
                    Color.green(element.color),
                    Color.blue(element.color)
                )
                // Setting the colour also sets the paint's alpha from element.alpha.
                paint.color = colorWithAlpha
            }
            canvas.drawText(line, x, lineY, paint)
        }
        paint.alpha = 255 // Reset alpha

        // Draw element outline and UI if selected
        if (element.isSelected) {
            // Calculate the bounds for all lines
            val left = contentRect.left
            val right = contentRect.right
            val top = contentRect.top
            val bottom = contentRect.bottom

            // The outline is padded 20 px on each side, and the resize handle is centred on its
            // bottom-right corner.
            val outlineRect = RectF(
                left - ELEMENT_PADDING,
                top - ELEMENT_PADDING,
                right + ELEMENT_PADDING,
                bottom + ELEMENT_PADDING
            )

            // Draw selection outline around ALL lines
            canvas.drawRect(outlineRect, outlinePaint)

            // Store outline rect for resize handle detection
            element.outlineRect = outlineRect

            // Calculate button margin and handle size scaled to the screen width
            val scaleFactor = (canvas.width / 1080f).coerceIn(0.8f, 2.0f)
            val buttonMargin = (BUTTON_MARGIN * scaleFactor).coerceIn(20f, 50f)
            val handleSize = (RESIZE_HANDLE_SIZE * scaleFactor).coerceIn(40f, 80f)

            // DRAW CENTER HORIZONTAL AND VERTICAL LINES FOR ALIGNMENT
            val centerX = canvas.width / 2f
            val centerY = canvas.height / 2f

            // Set up paint for center alignment lines
            val centerLinePaint = Paint().apply {
                color = Color.argb(200, 0, 255, 255)
                strokeWidth = 3f
                pathEffect = DashPathEffect(floatArrayOf(15f, 10f), 0f)
            }

            // Always draw vertical line through center of screen
            canvas.drawLine(centerX, 0f, centerX, canvas.height.toFloat(), centerLinePaint)

            // Always draw horizontal line through center of screen
            canvas.drawLine(0f, centerY, canvas.width.toFloat(), centerY, centerLinePaint)

            // Determine if text box is in top half or bottom half to position buttons accordingly
            val isInTopHalf = (outlineRect.top + outlineRect.bottom) / 2f < centerY

            if (isInTopHalf) {
                // Text is in top half, show buttons BELOW the text rectangle
                val buttonRowY = outlineRect.bottom + buttonMargin
                // The row is three buttons plus two 15 px gaps, centred on the outline. With 162
                // px buttons the row is 516 px wide, starting 258 px left of centre.
                val buttonSpacing = 15f // Small gap between buttons
                val totalWidth = buttonSize * 3 + buttonSpacing * 2
                val buttonRowX = outlineRect.centerX() - totalWidth / 2
                
                // Position all three buttons in a horizontal row
                colorButtonRect = RectF(
                    buttonRowX,
                    buttonRowY,
                    buttonRowX + buttonSize,
                    buttonRowY + buttonSize
                )
                drawColorButton(canvas, colorButtonRect, element)
                
                transparencyButtonRect = RectF(
                    buttonRowX + buttonSize + buttonSpacing,
                    buttonRowY,
                    buttonRowX + buttonSize + buttonSpacing + buttonSize,
                    buttonRowY + buttonSize
                )
                drawTransparencyButton(canvas, transparencyButtonRect, element)
                
                fontButtonRect = RectF(
                    buttonRowX + buttonSize * 2 + buttonSpacing * 2,
                    buttonRowY,
                    buttonRowX + buttonSize * 2 + buttonSpacing * 2 + buttonSize,
                    buttonRowY + buttonSize
                )
                drawFontButton(canvas, fontButtonRect)
            } else {
                // Text is in bottom half, show buttons ABOVE the text rectangle
                val buttonRowY = outlineRect.top - buttonMargin - buttonSize
                val buttonSpacing = 15f // Small gap between buttons
                val totalWidth = buttonSize * 3 + buttonSpacing * 2
                val buttonRowX = outlineRect.centerX() - totalWidth / 2
                
                // Position all three buttons in a horizontal row
                colorButtonRect = RectF(
                    buttonRowX,
                    buttonRowY,
                    buttonRowX + buttonSize,
                    buttonRowY + buttonSize
                )
                drawColorButton(canvas, colorButtonRect, element)
                
                transparencyButtonRect = RectF(
                    buttonRowX + buttonSize + buttonSpacing,
                    buttonRowY,
                    buttonRowX + buttonSize + buttonSpacing + buttonSize,
                    buttonRowY + buttonSize
                )
                drawTransparencyButton(canvas, transparencyButtonRect, element)
                
                fontButtonRect = RectF(
                    buttonRowX + buttonSize * 2 + buttonSpacing * 2,
                    buttonRowY,
                    buttonRowX + buttonSize * 2 + buttonSpacing * 2 + buttonSize,
                    buttonRowY + buttonSize
                )
                drawFontButton(canvas, fontButtonRect)
            }

            // Draw resize handle at bottom-right corner
            val resizeHandleX = outlineRect.right
            val resizeHandleY = outlineRect.bottom
            // The handle grows 20% while a resize is in progress. For example, 50 becomes 60, with
            // a radius of 30.
            val pulseScale = if (isResizing) 1.2f else 1.0f
            val animatedHandleSize = handleSize * pulseScale

            // Draw handle border
            canvas.drawCircle(resizeHandleX, resizeHandleY, animatedHandleSize / 2, resizeHandleBorderPaint)

            // Draw handle fill
            canvas.drawCircle(resizeHandleX, resizeHandleY, animatedHandleSize / 2, resizeHandlePaint)

            // Draw resize arrow icon
            drawResizeArrow(canvas, resizeHandleX, resizeHandleY, animatedHandleSize * 0.7f)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.x
        val y = event.y

        // Only down, move and up are handled here. Every other action falls through to super.
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Check if click is on SET WALLPAPER button
                if (setWallpaperButtonRect.contains(x, y)) {
                    isSetWallpaperButtonPressed = true
                    // Redraws are posted to the main looper rather than requested inline.
                    Handler(Looper.getMainLooper()).post { invalidate() }
                    handleSetWallpaperAction()
                    return true
                }

                // Check if click is on settings button
                if (settingsButtonRect.contains(x, y)) {
                    isSettingsButtonPressed = true
                    Handler(Looper.getMainLooper()).post { invalidate() }
                    handleSettingsAction()
                    return true
                }

                // Check visibility flags
                val clockEnabled = prefs.getBoolean("clock_enabled", true)
                val dateEnabled = prefs.getBoolean("date_enabled", true)
                val countdownEnabled = prefs.getBoolean("countdown_enabled", false)

                // Check if color button is pressed for any visible element
                if (clockEnabled && clockElement.isSelected && colorButtonRect.contains(x, y)) {
                    isColorButtonPressed = true
                    Handler(Looper.getMainLooper()).post { invalidate() }
                    showColorPickerDialog(clockElement)
                    return true
                }

                // Check if transparency button is pressed for clock element
                if (clockEnabled && clockElement.isSelected && transparencyButtonRect.contains(x, y)) {
                    isTransparencyButtonPressed = true
                    Handler(Looper.getMainLooper()).post { invalidate() }
                    showTransparencySliderDialog(clockElement)
                    return true
                }

                // Check if the click is on a font button
                if (clockEnabled && clockElement.isSelected && fontButtonRect.contains(x, y)) {
                    isFontButtonPressed = true
                    Handler(Looper.getMainLooper()).post { invalidate() }
                    showFontChooserDialog(clockElement)
                    return true
                }

                if (dateEnabled && dateElement.isSelected && colorButtonRect.contains(x, y)) {
                    isColorButtonPressed = true
                    Handler(Looper.getMainLooper()).post { invalidate() }
                    showColorPickerDialog(dateElement)
                    return true
                }

                // Check if transparency button is pressed for date element
                if (dateEnabled && dateElement.isSelected && transparencyButtonRect.contains(x, y)) {
                    isTransparencyButtonPressed = true
                    Handler(Looper.getMainLooper()).post { invalidate() }
                    showTransparencySliderDialog(dateElement)
                    return true
                }

                if (dateEnabled && dateElement.isSelected && fontButtonRect.contains(x, y)) {
                    isFontButtonPressed = true
                    Handler(Looper.getMainLooper()).post { invalidate() }
                    showFontChooserDialog(dateElement)
                    return true
                }

                // Check countdown element buttons
                if (countdownEnabled && countdownElement.isSelected && colorButtonRect.contains(x, y)) {
                    isColorButtonPressed = true
                    Handler(Looper.getMainLooper()).post { invalidate() }
                    showColorPickerDialog(countdownElement)
                    return true
                }

                if (countdownEnabled && countdownElement.isSelected && transparencyButtonRect.contains(x, y)) {
                    isTransparencyButtonPressed = true
                    Handler(Looper.getMainLooper()).post { invalidate() }
                    showTransparencySliderDialog(countdownElement)
                    return true
                }

                if (countdownEnabled && countdownElement.isSelected && fontButtonRect.contains(x, y)) {
                    isFontButtonPressed = true
                    Handler(Looper.getMainLooper()).post { invalidate() }
                    showFontChooserDialog(countdownElement)
                    return true
                }

                // Check if the user is touching a resize handle
                if (clockEnabled && clockElement.isSelected) {
                    if (isPointInResizeHandle(x, y, clockElement)) {
                        isResizing = true
                        lastTouchX = x
                        lastTouchY = y
                        return true
                    }
                }
                if (dateEnabled && dateElement.isSelected) {
                    if (isPointInResizeHandle(x, y, dateElement)) {
                        isResizing = true
                        lastTouchX = x
                        lastTouchY = y
                        return true
                    }
                }
                if (countdownEnabled && countdownElement.isSelected) {
                    if (isPointInResizeHandle(x, y, countdownElement)) {
                        isResizing = true
                        lastTouchX = x
                        lastTouchY = y
                        return true
                    }
                }

                // Check for a tap on the currently visible elements
                if (clockEnabled && isPointInElement(x, y, clockElement)) {
                    // The handle area is excluded here too, so a body hit that also overlaps the
                    // handle never starts a drag.
                    if (!isPointInResizeHandle(x, y, clockElement)) {
                        selectElement(clockElement)
                        lastTouchX = x
                        lastTouchY = y
                        isDragging = true
                        return true
                    }
                }

                if (dateEnabled && isPointInElement(x, y, dateElement)) {
                    if (!isPointInResizeHandle(x, y, dateElement)) {
                        selectElement(dateElement)
                        lastTouchX = x
                        lastTouchY = y
                        isDragging = true
                        return true
                    }
                }

                if (countdownEnabled && isPointInElement(x, y, countdownElement)) {
                    if (!isPointInResizeHandle(x, y, countdownElement)) {
                        selectElement(countdownElement)
                        lastTouchX = x
                        lastTouchY = y
                        isDragging = true
                        return true
                    }
                }

                // If tapped outside an element, deselect all and return false
                clockElement.isSelected = false
                dateElement.isSelected = false
                countdownElement.isSelected = false
                Handler(Looper.getMainLooper()).post { invalidate() }
                return false
            }

            MotionEvent.ACTION_UP -> {
                // Reset button press states
                isColorButtonPressed = false
                isFontButtonPressed = false
                isSetWallpaperButtonPressed = false
                isSettingsButtonPressed = false
                Handler(Looper.getMainLooper()).post { invalidate() }

                // Preferences are saved only after a drag or resize, not after a plain button
                // press.
                if (isDragging || isResizing) {
                    saveElementPreferences()
                    isDragging = false
                    isResizing = false
                    return true
                }
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                if (isDragging && !isResizing) {
                    // Find which visible element is selected and move it
                    val selectedElement = when {
                        clockElement.isSelected -> clockElement
                        dateElement.isSelected -> dateElement
                        else -> countdownElement // Fallback to countdown if needed
                    }

                    // Calculate movement in percentage
                    val deltaX = x - lastTouchX
                    val deltaY = y - lastTouchY

                    // Convert to percentage (0-100 scale)
                    val deltaXPercent = deltaX / width * 100f
                    val deltaYPercent = deltaY / height * 100f

                    // Update position (clamp to 0-100)
                    selectedElement.x = (selectedElement.x + deltaXPercent).coerceIn(0f, 100f)
                    selectedElement.y = (selectedElement.y + deltaYPercent).coerceIn(0f, 100f)

                    // Update last touch position
                    lastTouchX = x
                    lastTouchY = y

                    // Redraw
                    Handler(Looper.getMainLooper()).post { invalidate() }
                    return true
                } else if (isResizing) {
                    // Find which visible element is selected and resize it
                    val selectedElement = when {
                        clockElement.isSelected -> clockElement
                        dateElement.isSelected -> dateElement
                        else -> countdownElement // Fallback to countdown if needed
                    }

                    // Calculate resize based on drag direction
                    val deltaX = x - lastTouchX
                    val deltaY = y - lastTouchY
                    // The magnitude is the drag distance and the sign comes from deltaX + deltaY.
                    // Down or right grows the element, up or left shrinks it. (30, 40) gives +50,
                    // and (10, −20) gives about −22.4.
                    val resizeAmount = sqrt(deltaX * deltaX + deltaY * deltaY) * (if (deltaX + deltaY > 0) 1 else -1)

                    // Apply resize with scaling factor (0.5 makes resizing less sensitive)
                    val newSize = selectedElement.size + (resizeAmount * 0.5f)

                    // Clamp size to limits (in parts per thousand of the width)
                    selectedElement.size = newSize.coerceIn(30f, 800f)

                    // Update last touch position
                    lastTouchX = x
                    lastTouchY = y

                    // Redraw
                    Handler(Looper.getMainLooper()).post { invalidate() }
                    return true
                }
            }
        }

        // Moves with no drag or resize in progress, and any other action, go to the default
        // handling.
        return super.onTouchEvent(event)
    }
}
