package com.torrezo.livewallpaperbyha

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.SweepGradient
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin

class InteractivePreviewView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : ViewGroup(context, attrs, defStyle) {
    
    /**
     * Kept in memory only, for the life of this view. The order here is the display order in the
     * picker.
     */
    private val customColors = mutableListOf<Int>()

    private fun onPredefinedColorClick(
        color: Int,
        element: InteractivePreviewView.ClockElement,
        preview: InteractivePreviewView,
        it: View
    ) {
        showColorPickerDialogUpdateElementColorImmediately(element, preview, color)
    }

    private fun onCustomColorClick(
        color: Int,
        element: InteractivePreviewView.ClockElement,
        preview: InteractivePreviewView,
        it: View
    ) {
        showColorPickerDialogUpdateElementColorImmediately(element, preview, color)
    }

    private fun onNewCustomColorSelected(
        preview: InteractivePreviewView,
        dialog: AlertDialog,
        element: InteractivePreviewView.ClockElement,
        selectedColor: Int
    ) {
        // The element is updated before the colour is stored and the dialog is rebuilt.
        showColorPickerDialogUpdateElementColorImmediately(element, preview, selectedColor)
        preview.addCustomColor(selectedColor)
        dialog.dismiss()
        // The grids are built from customColors when the dialog is created. The colour is added
        // first, then the old dialog is closed and a new one is opened so the new swatch appears.
        preview.showColorPickerDialog(element) // Regenerate to show new color
    }

    internal fun updateGradientImmediately(preview: InteractivePreviewView) {
        // Ensure gradient updates immediately with multiple refresh attempts
        preview.post {
            // Posted, so the redraw happens after the current event finishes rather than during
            // it.
            preview.invalidate()
        }
        // Additional forced refresh to ensure changes appear immediately
        preview.postDelayed({
            // A second redraw 50 ms later, after the first posted one.
            preview.invalidate()
        }, 50)
    }

    private fun updateColorModeVisibility(
        solidColorPicker: ScrollView,
        gradientSwitch: Switch,
        gradientOptionsLayout: LinearLayout
    ) {
            // Exactly one of the solid picker and the gradient options is visible at a time,
            // decided by the switch.
            solidColorPicker.visibility = if (gradientSwitch.isChecked) View.GONE else View.VISIBLE
            gradientOptionsLayout.visibility = if (gradientSwitch.isChecked) View.VISIBLE else View.GONE
        }

    private fun onGradientSwitchChanged(
        element: InteractivePreviewView.ClockElement,
        preview: InteractivePreviewView,
        solidColorPicker: ScrollView,
        gradientSwitch: Switch,
        gradientOptionsLayout: LinearLayout,
        button: CompoundButton,
        isChecked: Boolean
    ) {
            // The flag is set before the redraws are posted so that onDraw reads the new mode.
            element.useGradient = isChecked
            updateColorModeVisibility(solidColorPicker, gradientSwitch, gradientOptionsLayout)
            // Apply immediately with multiple refresh strategies
            preview.post {
                preview.invalidate()
            }
            // Additional forced refresh to ensure gradient appears immediately
            preview.postDelayed({
                preview.invalidate()
            }, 50)
        }

    private fun restoreOriginalColors(
        element: InteractivePreviewView.ClockElement,
        originalState: InteractivePreviewView.ClockElement,
        preview: InteractivePreviewView,
        di: DialogInterface,
        i: Int
    ) {
            // Restore the original color state
            element.color = originalState.color
            // Every colour field is copied back, including the gradient ones, so cancelling also
            // undoes a solid/gradient switch. This only restores anything if originalState is a
            // different object from element.
            element.useGradient = originalState.useGradient
            element.startColor = originalState.startColor
            element.endColor = originalState.endColor
            element.gradientAngle = originalState.gradientAngle
            // The same two-step redraw as updateGradientImmediately: once on the next frame and
            // again 50 ms later.
            preview.post {
                preview.invalidate()
            }
            preview.postDelayed({
                preview.invalidate()
            }, 50)
        }
    
    private fun showSimpleColorPicker(context: Context, initialColor: Int, onColorSelected: (Int) -> Unit) {
        val dialog = AlertDialog.Builder(context).create()
        
        // Create the main container using regular LinearLayout
        val dialogView = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 48, 48, 48)
        }
        
        // Title
        val titleText = TextView(context).apply {
            text = "Create Custom Color"
            textSize = 20f
            setTypeface(null, android.graphics.Typeface.BOLD)
            setPadding(0, 0, 0, 24)
        }
        dialogView.addView(titleText)
        
        // Color preview
        val colorPreview = View(context).apply {
            // Sizes are raw pixels, not dp, so the swatch looks smaller on dense screens.
            layoutParams = LinearLayout.LayoutParams(200, 100).apply {
                setMargins(0, 0, 0, 16)
            }
            setBackgroundColor(initialColor)
        }
        dialogView.addView(colorPreview)
        
        // HSV values
        val hsv = FloatArray(3)
        Color.colorToHSV(initialColor, hsv)
        var currentHue = hsv[0]
        var currentSaturation = hsv[1]
        var currentValue = hsv[2]
        var currentAlpha = Color.alpha(initialColor)

        // Redraws the preview swatch from the current HSV and alpha values
        fun updateColorPreview() {
            // Called on every slider change to keep the swatch in step with the current values.
            val newColor = Color.HSVToColor(currentAlpha, floatArrayOf(currentHue, currentSaturation, currentValue))
            colorPreview.setBackgroundColor(newColor)
        }
        
        // Hue slider
        val hueLabel = TextView(context).apply {
            text = "Hue: ${currentHue.toInt()}°"
            textSize = 16f
            setPadding(0, 16, 0, 8)
        }
        dialogView.addView(hueLabel)
        
        val hueSeekBar = SeekBar(context).apply {
            // Hue spans 0..360 degrees. A hue of 360 gives the same colour as 0.
            max = 360
            progress = currentHue.toInt()
        }
        dialogView.addView(hueSeekBar)
        
        // Saturation slider
        val saturationLabel = TextView(context).apply {
            text = "Saturation: ${(currentSaturation * 100).toInt()}%"
            textSize = 16f
            setPadding(0, 16, 0, 8)
        }
        dialogView.addView(saturationLabel)
        
        val saturationSeekBar = SeekBar(context).apply {
            max = 100
            // Saturation and brightness are stored as 0..1 and shown on 0..100 sliders. toInt
            // truncates rather than rounds.
            progress = (currentSaturation * 100).toInt()
        }
        dialogView.addView(saturationSeekBar)
        
        // Value (brightness) slider
        val brightnessLabel = TextView(context).apply {
            text = "Brightness: ${(currentValue * 100).toInt()}%"
            textSize = 16f
            setPadding(0, 16, 0, 8)
        }
        dialogView.addView(brightnessLabel)
        
        val brightnessSeekBar = SeekBar(context).apply {
            max = 100
            progress = (currentValue * 100).toInt()
        }
        dialogView.addView(brightnessSeekBar)

        // Alpha (opacity) slider
        val alphaLabel = TextView(context).apply {
            // Integer division truncates: alpha 128 shows as 50%, and only 255 shows 100%.
            text = "Opacity: ${currentAlpha * 100 / 255}%"
            textSize = 16f
            setPadding(0, 16, 0, 8)
        }
        dialogView.addView(alphaLabel)

        val alphaSeekBar = SeekBar(context).apply {
            max = 255 // Alpha range is 0-255
            progress = currentAlpha
        }
        dialogView.addView(alphaSeekBar)
        
        // Color wheel for picking hue and saturation directly
        val colorWheelView = createColorWheelView(context, currentHue, currentSaturation, currentValue) { hue, sat, value ->
            currentHue = hue
            currentSaturation = sat
            currentValue = value
            // Setting progress fires the slider listeners whenever the value changes. Those
            // listeners overwrite the current values with whole slider steps, so a hue of 123.7
            // ends up as 123.
            hueSeekBar.progress = hue.toInt()
            saturationSeekBar.progress = (sat * 100).toInt()
            brightnessSeekBar.progress = (value * 100).toInt()
            hueLabel.text = "Hue: ${hue.toInt()}°"
            saturationLabel.text = "Saturation: ${(sat * 100).toInt()}%"
            brightnessLabel.text = "Brightness: ${(value * 100).toInt()}%"
            updateColorPreview()
        }
        dialogView.addView(colorWheelView)
        
        // Hex color input for precise color entry
        val hexLabel = TextView(context).apply {
            text = "Hex Color:"
            textSize = 16f
            setPadding(0, 16, 0, 8)
        }
        dialogView.addView(hexLabel)

        val hexInput = EditText(context).apply {
            // %08X prints the signed Int as eight hex digits with alpha first, so opaque red shows
            // as #FFFF0000. The text is set before the TextWatcher is attached, so this does not
            // trigger a parse.
            setText(String.format("#%08X", Color.HSVToColor(currentAlpha, floatArrayOf(currentHue, currentSaturation, currentValue)))) // Show AARRGGBB
            hint = "#AARRGGBB"
            inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            setPadding(16, 16, 16, 16)
        }
        dialogView.addView(hexInput)

        // Seek bar listeners to update colorPreview immediately
        hueSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                currentHue = progress.toFloat()
                updateColorPreview()
                hueLabel.text = "Hue: $progress°"
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        saturationSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                currentSaturation = progress / 100f
                updateColorPreview()
                saturationLabel.text = "Saturation: $progress%"
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        brightnessSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                currentValue = progress / 100f
                updateColorPreview()
                brightnessLabel.text = "Brightness: $progress%"
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })

        alphaSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                currentAlpha = progress
                updateColorPreview()
                alphaLabel.text = "Opacity: ${(currentAlpha * 100 / 255)}%"
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
        
        // Updates the color preview and writes the color into the hex input
        val updateColorPreviewAndHex = {
            val newColor = Color.HSVToColor(currentAlpha, floatArrayOf(currentHue, currentSaturation, currentValue))
            colorPreview.setBackgroundColor(newColor)
            hexInput.setText(String.format("#%08X", newColor)) // Update hex input with AARRGGBB
        }

        // Hex input listener to update sliders
        hexInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                try {
                    // parseColor accepts #RRGGBB and #AARRGGBB. Half-typed text throws
                    // IllegalArgumentException, which is caught below, so the last valid colour
                    // stays in effect.
                    val parsedColor = Color.parseColor(s.toString())
                    val alpha = Color.alpha(parsedColor)
                    val hsv = FloatArray(3)
                    Color.colorToHSV(parsedColor, hsv)
                    currentHue = hsv[0]
                    currentSaturation = hsv[1]
                    currentValue = hsv[2]
                    currentAlpha = alpha

                    // Update sliders
                    hueSeekBar.progress = currentHue.toInt()
                    saturationSeekBar.progress = (currentSaturation * 100).toInt()
                    brightnessSeekBar.progress = (currentValue * 100).toInt()
                    alphaSeekBar.progress = currentAlpha

                    updateColorPreview()
                } catch (_: IllegalArgumentException) {
                    // Ignore invalid hex codes during typing
                }
            }
        })
        
        // Buttons
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Use Color") { _, _ ->
            val finalColor = Color.HSVToColor(currentAlpha, floatArrayOf(currentHue, currentSaturation, currentValue))
            // The colour is rebuilt from the current HSV and alpha when the button is pressed, so
            // whichever control changed last wins.
            onColorSelected(finalColor)
        }
        // Cancel needs no rollback because nothing is passed to onColorSelected until "Use Color".
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel") { _, _ -> }
        
        // Put in scroll view
        val scrollView = ScrollView(context).apply {
            addView(dialogView)
        }
        dialog.setView(scrollView)
        dialog.show()
    }
    
    private fun createColorWheelView(context: Context, initialHue: Float, initialSaturation: Float, initialValue: Float, onColorChanged: (Float, Float, Float) -> Unit): View {
        // Hue follows the angle around the center, saturation the distance from it
        return object : View(context) {
            private val wheelPaint = Paint(Paint.ANTI_ALIAS_FLAG)
            private val markerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = 4f
                color = Color.BLACK
            }
            private var selectedHue = initialHue
            private var selectedSaturation = initialSaturation
            private val selectedValue = initialValue

            init {
                // In pixels. The vertical LinearLayout gives this child its full width but only
                // wrap-content height, so this sets the height and radius is at most 200.
                minimumHeight = 400
            }

            override fun onDraw(canvas: Canvas) {
                super.onDraw(canvas)
                val centerX = width / 2f
                val centerY = height / 2f
                val radius = min(centerX, centerY)
                // Nothing is drawn while the view has no size, for example before its first
                // layout.
                if (radius <= 0f) return

                // Seven stops at 0, 60, …, 300 and back to 0 (6 * 60 % 360 = 0), so the sweep ends
                // on the same red it starts with and the wheel has no seam at 3 o'clock.
                val hueColors = IntArray(7) { index ->
                    Color.HSVToColor(floatArrayOf((index * 60 % 360).toFloat(), 1f, selectedValue))
                }
                wheelPaint.shader = SweepGradient(centerX, centerY, hueColors, null)
                canvas.drawCircle(centerX, centerY, radius, wheelPaint)

                val centerColor = Color.HSVToColor(floatArrayOf(0f, 0f, selectedValue))
                // This layer runs from the unsaturated colour at the centre to the same colour at
                // zero alpha at the rim, so the hue sweep shows through more with distance. That
                // matches saturation = distance / radius in the touch handler.
                wheelPaint.shader = RadialGradient(
                    centerX, centerY, radius,
                    centerColor, centerColor and 0x00FFFFFF,
                    Shader.TileMode.CLAMP
                )
                canvas.drawCircle(centerX, centerY, radius, wheelPaint)

                // The angle is measured the way onTouchEvent measures it: 0° at 3 o'clock, growing
                // clockwise because screen y points down. This keeps the marker under the finger.
                val angle = Math.toRadians(selectedHue.toDouble())
                val markerX = centerX + cos(angle).toFloat() * selectedSaturation * radius
                val markerY = centerY + sin(angle).toFloat() * selectedSaturation * radius
                canvas.drawCircle(markerX, markerY, 12f, markerPaint)
            }

            override fun onTouchEvent(event: MotionEvent): Boolean {
                // Only down and move pick a colour. Up, cancel and other actions get the default
                // handling.
                if (event.action != MotionEvent.ACTION_DOWN && event.action != MotionEvent.ACTION_MOVE) {
                    return super.onTouchEvent(event)
                }
                // Keep the surrounding scroll view from taking over the drag
                parent?.requestDisallowInterceptTouchEvent(true)
                val centerX = width / 2f
                val centerY = height / 2f
                val radius = min(centerX, centerY)
                // Before layout the size is zero, and the touch is consumed without dividing by a
                // zero radius.
                if (radius <= 0f) return true

                val dx = event.x - centerX
                val dy = event.y - centerY
                // atan2 returns -180..180. Negative angles are shifted into 0..360, so a touch
                // straight above the centre gives -90 and is stored as 270.
                var angle = Math.toDegrees(atan2(dy, dx).toDouble()).toFloat()
                if (angle < 0f) angle += 360f
                selectedHue = angle
                // Touches in the corners outside the circle are clamped to the rim. With radius
                // 200 and a distance of 250, saturation is 1.
                selectedSaturation = (hypot(dx, dy) / radius).coerceIn(0f, 1f)
                // The wheel always reports the brightness it was created with, because
                // selectedValue is never reassigned.
                onColorChanged(selectedHue, selectedSaturation, selectedValue)
                invalidate()
                return true
            }
        }
    }
    
    private fun showColorPickerWithCustom(context: Context, initialColor: Int, onColorSelected: (Int) -> Unit) {
        val dialog = AlertDialog.Builder(context).create()
        val scrollView = ScrollView(context)
        val mainLayout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(40, 40, 40, 40)
        }

        // Predefined colors title
        val predefinedTitle = TextView(context).apply {
            text = "Predefined Colors"
            textSize = 16f
            setTypeface(null, android.graphics.Typeface.BOLD)
            setPadding(0, 0, 0, 16)
        }
        mainLayout.addView(predefinedTitle)

        // Predefined colors grid
        val colorsGrid = GridLayout(context).apply {
            // Six columns, so the twelve predefined colours fill two rows.
            columnCount = 6
        }
        val predefinedColors = arrayOf(
            Color.WHITE, Color.BLACK, Color.GRAY, Color.RED, Color.GREEN, Color.BLUE,
            Color.YELLOW, Color.CYAN, Color.MAGENTA, Color.parseColor("#FF6347"),
            Color.parseColor("#4682B4"), Color.parseColor("#32CD32")
        )
        predefinedColors.forEach { color ->
            val colorView = View(context).apply {
                layoutParams = GridLayout.LayoutParams().apply {
                    width = 120
                    height = 120
                    setMargins(12, 12, 12, 12)
                }
                setBackgroundColor(color)
                // A tap applies the colour and closes at once, with no confirm button.
                setOnClickListener {
                    onColorSelected(color)
                    dialog.dismiss()
                }
            }
            colorsGrid.addView(colorView)
        }
        mainLayout.addView(colorsGrid)

        // Custom colors section
        if (customColors.isNotEmpty()) {
            val customTitle = TextView(context).apply {
                text = "Custom Colors"
                textSize = 16f
                setTypeface(null, android.graphics.Typeface.BOLD)
                setPadding(0, 24, 0, 16)
            }
            mainLayout.addView(customTitle)

            val customGrid = GridLayout(context).apply {
                columnCount = 6
            }

            customColors.forEach { color ->
                val colorView = View(context).apply {
                    layoutParams = GridLayout.LayoutParams().apply {
                        width = 120
                        height = 120
                        setMargins(12, 12, 12, 12)
                    }
                    setBackgroundColor(color)
                    setOnClickListener {
                        onColorSelected(color)
                        dialog.dismiss()
                    }
                }
                customGrid.addView(colorView)
            }

            mainLayout.addView(customGrid)
        }

        scrollView.addView(mainLayout)

        dialog.setView(scrollView)

        dialog.show()

    }
}
