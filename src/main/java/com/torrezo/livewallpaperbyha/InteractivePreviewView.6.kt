package com.torrezo.livewallpaperbyha

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * A ViewGroup that paints its own buttons straight onto the canvas; the pressed flags below only
 * pick the darker fill when those buttons are drawn.
 */
class InteractivePreviewView(context: Context) : ViewGroup(context) {
    
    /**
     * Each flag swaps its button fill from light grey to dark grey on the next draw.
     */
    private var isColorButtonPressed = false
    private var isFontButtonPressed = false
    private var isTransparencyButtonPressed = false
    
    private fun drawColorButton(canvas: Canvas, rect: RectF, element: ClockElement) {
        // Button background
        val buttonPaint = Paint()
        buttonPaint.style = Paint.Style.FILL
        buttonPaint.color = if (isColorButtonPressed) 0xFF444444.toInt() else 0xFFCCCCCC.toInt()
        
        // Button border
        val borderPaint = Paint()
        borderPaint.style = Paint.Style.STROKE
        borderPaint.color = Color.BLACK
        borderPaint.strokeWidth = 3f
        
        // The fill goes down first so the border stroke stays on top of it.
        canvas.drawRoundRect(rect, 16f, 16f, buttonPaint)
        canvas.drawRoundRect(rect, 16f, 16f, borderPaint)
        
        // Draw color circle preview
        val circleRadius = rect.width() * 0.35f
        val circleX = rect.centerX()
        val circleY = rect.centerY()
        
        val circleRect = RectF(
            circleX - circleRadius, circleY - circleRadius,
            circleX + circleRadius, circleY + circleRadius
        )
        
        val circlePaint = Paint()
        if (element.useGradient) {
            // Draw gradient preview
            val gradient = LinearGradient(
                circleRect.left, circleRect.top,
                circleRect.right, circleRect.bottom,
                element.startColor, element.endColor,
                Shader.TileMode.CLAMP
            )
            circlePaint.shader = gradient
        } else {
            // A shader set on a Paint overrides its color, so it is cleared before the solid color
            // can show.
            circlePaint.shader = null
            circlePaint.color = element.color
        }
        canvas.drawCircle(circleX, circleY, circleRadius, circlePaint)
    }
    
    private fun drawFontButton(canvas: Canvas, rect: RectF) {
        // Button background
        val buttonPaint = Paint()
        buttonPaint.style = Paint.Style.FILL
        buttonPaint.color = if (isFontButtonPressed) 0xFF444444.toInt() else 0xFFCCCCCC.toInt()
        
        val borderPaint = Paint()
        borderPaint.style = Paint.Style.STROKE
        borderPaint.color = Color.BLACK
        borderPaint.strokeWidth = 3f
        
        canvas.drawRoundRect(rect, 16f, 16f, buttonPaint)
        canvas.drawRoundRect(rect, 16f, 16f, borderPaint)
        
        // Draw "Aa" text for font button
        val textPaint = Paint()
        textPaint.color = Color.BLACK
        textPaint.textSize = rect.width() * 0.35f
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.typeface = Typeface.DEFAULT_BOLD
        
        // drawText places the baseline at y, so the text is pushed down by a quarter of its size
        // to sit near the middle. With width 100 the text size is 35 and the baseline is 8.75 px
        // below center.
        canvas.drawText("Aa", rect.centerX(), rect.centerY() + textPaint.textSize * 0.25f, textPaint)
    }
    
    private fun drawTransparencyButton(canvas: Canvas, rect: RectF, element: ClockElement) {
        // Button background
        val buttonPaint = Paint()
        buttonPaint.style = Paint.Style.FILL
        buttonPaint.color = if (isTransparencyButtonPressed) 0xFF444444.toInt() else 0xFFCCCCCC.toInt()
        
        val borderPaint = Paint()
        borderPaint.style = Paint.Style.STROKE
        borderPaint.color = Color.BLACK
        borderPaint.strokeWidth = 3f
        
        canvas.drawRoundRect(rect, 16f, 16f, buttonPaint)
        canvas.drawRoundRect(rect, 16f, 16f, borderPaint)
        
        // Draw transparency icon
        val iconSize = rect.width() * 0.6f
        val iconX = rect.centerX() - iconSize / 2f
        val iconY = rect.centerY() - iconSize / 2f
        
        // Draw checkerboard pattern
        val checkSize = iconSize / 4f
        val checkPaint = Paint()
        checkPaint.style = Paint.Style.FILL
        
        for (i in 0 until 4) {
            for (j in 0 until 4) {
                val x = iconX + i * checkSize
                val y = iconY + j * checkSize
                // Cells whose i + j is even are white and the rest are grey, so neighbours always
                // differ.
                checkPaint.color = if ((i + j) % 2 == 0) Color.WHITE else Color.GRAY
                canvas.drawRect(x, y, x + checkSize, y + checkSize, checkPaint)
            }
        }
        
        // Draw color overlay
        val colorRect = RectF(iconX, iconY, iconX + iconSize, iconY + iconSize)
        val colorPaint = Paint()
        colorPaint.style = Paint.Style.FILL
        // Alpha is set after color because setColor also overwrites alpha with the color's own
        // alpha bits. Reversing these two lines would lose element.alpha.
        colorPaint.color = element.color
        colorPaint.alpha = element.alpha
        canvas.drawRect(colorRect, colorPaint)
        
        // Draw border around transparency icon
        val iconBorderPaint = Paint()
        iconBorderPaint.style = Paint.Style.STROKE
        iconBorderPaint.color = Color.BLACK
        iconBorderPaint.strokeWidth = 2f
        canvas.drawRect(colorRect, iconBorderPaint)
    }
    
    /**
     * Draws a diagonal shaft centered on (x, y), with two short strokes at each end. With size 100
     * the shaft is 60 long, each half-length of 30 projects about 21.2 on each axis, and the end
     * strokes are offset about 17.7 on each axis.
     */
    private fun drawResizeArrow(canvas: Canvas, x: Float, y: Float, size: Float) {
        val paint = Paint()
        paint.color = 0xFFFFFF00.toInt() // Yellow arrow
        paint.strokeWidth = 4f
        paint.style = Paint.Style.STROKE
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeJoin = Paint.Join.ROUND
        paint.isAntiAlias = true
        
        val arrowLength = size * 0.6f
        val halfArrow = arrowLength / 2f
        val arrowSize = size * 0.25f
        
        // Main diagonal line (bottom-left to top-right)
        val startX = x - halfArrow * 0.707f  // cos(45°) ≈ 0.707
        val startY = y + halfArrow * 0.707f
        val endX = x + halfArrow * 0.707f
        val endY = y - halfArrow * 0.707f
        canvas.drawLine(startX, startY, endX, endY, paint)
        
        // Arrow head at end
        val headX = endX
        val headY = endY
        val headOffset = arrowSize * 0.707f
        
        // Two lines forming arrow head
        canvas.drawLine(headX, headY, headX - headOffset, headY + headOffset, paint)
        canvas.drawLine(headX, headY, headX - headOffset, headY - headOffset, paint)
        
        // Arrow tail at start
        val tailX = startX
        val tailY = startY
        val tailOffset = arrowSize * 0.707f
        
        canvas.drawLine(tailX, tailY, tailX + tailOffset, tailY - tailOffset, paint)
        canvas.drawLine(tailX, tailY, tailX + tailOffset, tailY + tailOffset, paint)
    }
    
    // === MAIN ACTION BUTTONS (Wallpaper + Settings) ===
    
    private var setWallpaperButtonRect = RectF()
    private var settingsButtonRect = RectF()
    private var isSetWallpaperButtonPressed = false
    private var isSettingsButtonPressed = false
    
    /**
     * Both rects are rebuilt on every draw from the current canvas size and stored in fields, so
     * they always match the last frame drawn. With a 1080×1920 canvas and buttonSize 100, the
     * buttons are 120 px and land at (40, 1740, 160, 1860) and (920, 1740, 1040, 1860).
     */
    private fun drawMainActionButtons(canvas: Canvas) {
        val canvasWidth = canvas.width.toFloat()
        val canvasHeight = canvas.height.toFloat()
        val margin = 40f
        val bottomMargin = 60f
        
        // Set Wallpaper button (bottom left)
        val setWallpaperSize = buttonSize * 1.2f
        setWallpaperButtonRect = RectF(
            margin,
            canvasHeight - setWallpaperSize - bottomMargin,
            margin + setWallpaperSize,
            canvasHeight - bottomMargin
        )
        
        drawSetWallpaperButton(canvas, setWallpaperButtonRect)
        
        // Settings button (bottom right)
        val settingsSize = buttonSize * 1.2f
        settingsButtonRect = RectF(
            canvasWidth - settingsSize - margin,
            canvasHeight - settingsSize - bottomMargin,
            canvasWidth - margin,
            canvasHeight - bottomMargin
        )
        
        drawSettingsButton(canvas, settingsButtonRect)
    }
    
    private fun drawSetWallpaperButton(canvas: Canvas, rect: RectF) {
        // Button background, darker green when pressed
        val buttonPaint = Paint()
        buttonPaint.style = Paint.Style.FILL
        buttonPaint.color = Color.parseColor(if (isSetWallpaperButtonPressed) "#4CAF50" else "#66BB6A")
        
        val borderPaint = Paint()
        borderPaint.style = Paint.Style.STROKE
        borderPaint.color = Color.WHITE
        borderPaint.strokeWidth = 3f
        
        canvas.drawRoundRect(rect, 20f, 20f, buttonPaint)
        canvas.drawRoundRect(rect, 20f, 20f, borderPaint)
        
        // Draw wallpaper icon
        val iconPaint = Paint()
        iconPaint.color = Color.WHITE
        iconPaint.strokeWidth = 6f
        iconPaint.style = Paint.Style.STROKE
        iconPaint.strokeCap = Paint.Cap.ROUND
        iconPaint.strokeJoin = Paint.Join.ROUND
        
        val iconSize = rect.width() * 0.3f
        val centerX = rect.centerX()
        val centerY = rect.centerY()
        
        // Draw checkmark
        val checkX1 = centerX - iconSize * 0.5f
        val checkY1 = centerY
        val checkX2 = centerX - iconSize * 0.1f
        val checkY2 = centerY + iconSize * 0.3f
        val checkX3 = centerX + iconSize * 0.4f
        val checkY3 = centerY - iconSize * 0.2f
        
        canvas.drawLine(checkX1, checkY1, checkX2, checkY2, iconPaint)
        canvas.drawLine(checkX2, checkY2, checkX3, checkY3, iconPaint)
        
        // Draw "Set" text
        val textPaint = Paint()
        textPaint.color = Color.WHITE
        textPaint.textSize = rect.width() * 0.2f
        textPaint.textAlign = Paint.Align.CENTER
        textPaint.typeface = Typeface.DEFAULT_BOLD
        
        // The baseline sits 0.6·iconSize below center, which puts the label under the checkmark's
        // lowest point at 0.3·iconSize.
        canvas.drawText("Set", centerX, centerY + iconSize * 0.6f, textPaint)
    }
    
    private fun drawSettingsButton(canvas: Canvas, rect: RectF) {
        // Button background, darker blue when pressed
        val buttonPaint = Paint()
        buttonPaint.style = Paint.Style.FILL
        buttonPaint.color = Color.parseColor(if (isSettingsButtonPressed) "#2196F3" else "#42A5F5")
        
        val borderPaint = Paint()
        borderPaint.style = Paint.Style.STROKE
        borderPaint.color = Color.WHITE
        borderPaint.strokeWidth = 3f
        
        canvas.drawRoundRect(rect, 20f, 20f, buttonPaint)
        canvas.drawRoundRect(rect, 20f, 20f, borderPaint)
        
        // Draw settings gear icon
        val iconPaint = Paint()
        iconPaint.color = Color.WHITE
        iconPaint.style = Paint.Style.FILL
        
        val centerX = rect.centerX()
        val centerY = rect.centerY()
        val iconSize = rect.width() * 0.25f
        
        // Draw gear teeth
        for (i in 0 until 8) {
            // Angles are converted to radians. For example, i = 2 gives 90°, which is PI/2.
            val angle = i * 45f * PI / 180f
            val x1 = cos(angle).toFloat() * iconSize + centerX
            val y1 = sin(angle).toFloat() * iconSize + centerY
            val x2 = cos(angle).toFloat() * (iconSize * 1.4f) + centerX
            val y2 = sin(angle).toFloat() * (iconSize * 1.4f) + centerY
            
            canvas.drawLine(x1, y1, x2, y2, iconPaint)
        }
        
        // Draw center circle
        canvas.drawCircle(centerX, centerY, iconSize * 0.6f, iconPaint)
    }
    
    // === COLOR PICKER DIALOG ===
    
    private fun showColorPickerDialog(element: ClockElement) {
        // The element is edited in place for a live preview. Apply persists it, and Cancel copies
        // the snapshot fields back.
        val context = context
        val dialog = android.app.AlertDialog.Builder(context).create()
        
        // Store original element state for cancel functionality
        val originalState = element.copy()
        
        fun updateGradientImmediately() {
            // Update clock display with new gradient settings
            invalidate()
        }
        
        // This writes both element.color and the view's paint, and clears the paint's shader. The
        // redraw is queued twice, once now and once 50 ms later; both calls only redraw.
        fun updateElementColorImmediately(color: Int) {
            // Update element color immediately for live preview
            element.color = color
            paint.shader = null
            paint.color = color
            // Force immediate redraw for live preview
            post {
                invalidate()
            }
            // Also trigger a delayed invalidate to ensure it works
            postDelayed({
                invalidate()
            }, 50)
        }
        
        fun updateVisibility(
            solidColorLayout: ScrollView,
            useGradientSwitch: Switch,
            gradientLayout: LinearLayout
        ) {
            if (useGradientSwitch.isChecked) {
                solidColorLayout.visibility = View.GONE
                gradientLayout.visibility = View.VISIBLE
            } else {
                solidColorLayout.visibility = View.VISIBLE
                gradientLayout.visibility = View.GONE
            }
        }
        
        // Create layout
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        layout.setPadding(48, 48, 48, 48)
        
        // Title
        val titleText = TextView(context)
        titleText.text = "Choose Color or Gradient"
        titleText.textSize = 20f
        titleText.setTypeface(null, Typeface.BOLD)
        titleText.setPadding(0, 0, 0, 24)
        layout.addView(titleText)
        
        // Gradient toggle
        val useGradientSwitch = Switch(context)
        useGradientSwitch.text = "Use Color Gradient"
        useGradientSwitch.isChecked = element.useGradient
        useGradientSwitch.textSize = 16f
        useGradientSwitch.setPadding(0, 16, 0, 32)
        layout.addView(useGradientSwitch)
        
        // Solid color picker with predefined colors
        val solidColorLayout = ScrollView(context)
        
        val colorGrid = GridLayout(context)
        // Six columns hold the twelve predefined colors in exactly two rows.
        colorGrid.columnCount = 6
        
        val predefinedColors = arrayOf(
            Color.WHITE, Color.BLACK, Color.RED, Color.GREEN, Color.BLUE,
            Color.YELLOW, Color.CYAN, Color.MAGENTA, Color.GRAY,
            Color.LTGRAY, Color.DKGRAY, Color.parseColor("#FFA500") // Orange
        )
        
        // Add predefined colors
        for (color in predefinedColors) {
            val colorButton = View(context)
            val params = GridLayout.LayoutParams()
            // Swatch sizes and margins are raw pixels, not dp.
            params.width = 120
            params.height = 120
            params.setMargins(12, 12, 12, 12)
            colorButton.layoutParams = params
            colorButton.setBackgroundColor(color)
            
            colorButton.setOnClickListener {
                updateElementColorImmediately(color)
            }
            
            colorGrid.addView(colorButton)
        }
        
        // Add custom colors section if any exist
        if (customColors.isNotEmpty()) {
            // Add separator label
            val customLabel = TextView(context)
            customLabel.text = "Custom Colors"
            customLabel.textSize = 14f
            customLabel.setTypeface(null, Typeface.BOLD)
            customLabel.setPadding(0, 16, 0, 8)
            val labelParams = GridLayout.LayoutParams()
            // Spanning all six columns forces the label onto its own row, so custom swatches start
            // on a fresh line.
            labelParams.columnSpec = GridLayout.spec(0, 6) // Span all columns
            customLabel.layoutParams = labelParams
            colorGrid.addView(customLabel)
            
            // Add custom colors
            for (color in customColors) {
                val colorButton = View(context)
                val params = GridLayout.LayoutParams()
                params.width = 120
                params.height = 120
                params.setMargins(12, 12, 12, 12)
                colorButton.layoutParams = params
                colorButton.setBackgroundColor(color)
                
                colorButton.setOnClickListener {
                    updateElementColorImmediately(color)
                }
                
                colorGrid.addView(colorButton)
            }
        }
        
        // Add custom color button
        val customColorButton = Button(context)
        customColorButton.text = "+ Create Custom Color"
        customColorButton.textSize = 12f
        val customButtonParams = GridLayout.LayoutParams()
        customButtonParams.columnSpec = GridLayout.spec(0, 6) // Span all columns
        customButtonParams.setMargins(8, 16, 8, 8)
        customColorButton.layoutParams = customButtonParams
        customColorButton.setOnClickListener {
            // dismiss() runs neither the Apply nor the Cancel handler. The picked color stays on
            // the element.
            showSimpleColorPicker(context, element.color) { selectedColor ->
                updateElementColorImmediately(selectedColor)
                dialog.dismiss()
            }
        }
        colorGrid.addView(customColorButton)
        
        solidColorLayout.addView(colorGrid)
        layout.addView(solidColorLayout)
        
        // Clear custom colors button (only if there are custom colors)
        if (customColors.isNotEmpty()) {
            val clearCustomButton = Button(context)
            clearCustomButton.text = "Clear All Custom"
            clearCustomButton.textSize = 11f
            clearCustomButton.setBackgroundColor(Color.parseColor("#FF6B6B"))
            clearCustomButton.setTextColor(Color.WHITE)
            val clearButtonParams = GridLayout.LayoutParams()
            clearButtonParams.columnSpec = GridLayout.spec(0, 6) // Span all columns
            clearButtonParams.setMargins(8, 8, 8, 16)
            clearCustomButton.layoutParams = clearButtonParams
            clearCustomButton.setOnClickListener {
                android.app.AlertDialog.Builder(context)
                    .setTitle("Clear Custom Colors")
                    .setMessage("Are you sure you want to delete all custom colors? This cannot be undone.")
                    .setPositiveButton("Clear") { _, _ ->
                        clearCustomColors()
                        dialog.dismiss()
                        // The dialog is reopened so the grid is rebuilt without the custom
                        // section. The new dialog takes its own snapshot, so its Cancel restores
                        // the state at reopening, not the state at the first open.
                        showColorPickerDialog(element) // Refresh the dialog
                    }
                    .setNegativeButton("Cancel", null)
                    .show()
            }
            colorGrid.addView(clearCustomButton)
        }
        
        // Gradient colors
        val gradientLayout = LinearLayout(context)
        gradientLayout.orientation = LinearLayout.VERTICAL
        
        // Start color picker
        val startColorPreview = View(context)
        // Both previews are 100×100 px and are updated by the picker callbacks whenever their
        // color changes.
        startColorPreview.layoutParams = LinearLayout.LayoutParams(100, 100)
        startColorPreview.setBackgroundColor(element.startColor)
        
        val startColorButton = Button(context)
        startColorButton.text = "Start Color"
        startColorButton.setOnClickListener { _ ->
            showColorPickerWithCustom(context, element.startColor) { color ->
                element.startColor = color
                startColorPreview.setBackgroundColor(color)
                
                // Update gradient immediately
                updateGradientImmediately()
            }
        }
        
        val startColorLayout = LinearLayout(context)
        startColorLayout.addView(startColorPreview)
        startColorLayout.addView(startColorButton)
        gradientLayout.addView(startColorLayout)
        
        // End color picker
        val endColorPreview = View(context)
        endColorPreview.layoutParams = LinearLayout.LayoutParams(100, 100)
        endColorPreview.setBackgroundColor(element.endColor)
        
        val endColorButton = Button(context)
        endColorButton.text = "End Color"
        endColorButton.setOnClickListener {
            showColorPickerWithCustom(context, element.endColor) { color ->
                element.endColor = color
                endColorPreview.setBackgroundColor(color)
                
                // Update gradient immediately
                updateGradientImmediately()
            }
        }
        
        val endColorLayout = LinearLayout(context)
        endColorLayout.addView(endColorPreview)
        endColorLayout.addView(endColorButton)
        gradientLayout.addView(endColorLayout)
        
        // Angle slider
        val angleLabel = TextView(context)
        angleLabel.text = "Angle: ${element.gradientAngle.toInt()}°"
        
        val angleSlider = SeekBar(context)
        // Progress runs from 0 to 360. toInt truncates the stored angle, so 45.7 shows as 45.
        angleSlider.max = 360
        // Progress is set before the listener is attached, so opening the dialog doesn't write a
        // truncated angle back into the element.
        angleSlider.progress = element.gradientAngle.toInt()
        angleSlider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                element.gradientAngle = progress.toFloat()
                angleLabel.text = "Angle: ${progress}°"
                invalidate()
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
        
        gradientLayout.addView(angleLabel)
        gradientLayout.addView(angleSlider)
        
        layout.addView(gradientLayout)
        
        // Toggle listener
        useGradientSwitch.setOnCheckedChangeListener { _, isChecked ->
            element.useGradient = isChecked
            updateVisibility(solidColorLayout, useGradientSwitch, gradientLayout)
            invalidate()
        }
        
        // Initial visibility
        updateVisibility(solidColorLayout, useGradientSwitch, gradientLayout)
        
        // Buttons
        dialog.setButton(android.app.AlertDialog.BUTTON_POSITIVE, "Apply") { _, _ ->
            // Save current state
            saveElementPreferences()
        }
        // Only these five fields are restored. Closing the dialog with back or an outside touch
        // does not run this handler.
        dialog.setButton(android.app.AlertDialog.BUTTON_NEGATIVE, "Cancel") { _, _ ->
            // Custom cancel behavior - restore original state
            element.color = originalState.color
            element.useGradient = originalState.useGradient
            element.startColor = originalState.startColor
            element.endColor = originalState.endColor
            element.gradientAngle = originalState.gradientAngle
            invalidate()
        }
        
        dialog.setView(layout)
        dialog.show()
    }
}
