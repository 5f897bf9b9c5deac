/*
 * A click on this preference opens a dialog built in code. It holds a six-column grid of twelve
 * swatches and a button that opens a second twelve-color palette. Every change sets currentColor,
 * then calls updatePreview, updateSummary and notifyChanged. updatePreview always calls the
 * registered callback first. It then updates a visible InteractivePreviewView in MainActivity
 * directly, or otherwise sends local broadcasts. Cancel, back or an outside touch restore the
 * color the dialog opened with. elementType, read from XML or set through setElementType, chooses
 * which preview element is updated.
 */
package com.torrezo.livewallpaperbyha

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.Preference

/**
 * Stores a color as an "#AARRGGBB" string. Swatch taps preview the color live, but only Apply, or
 * a pick from the custom palette, writes it to storage.
 */
class ColorPickerPreference @JvmOverloads constructor(
    context: Context, 
    attrs: AttributeSet? = null, 
    defStyleAttr: Int = androidx.preference.R.attr.preferenceStyle
) : Preference(context, attrs, defStyleAttr) {

    /**
     * Working color. While the dialog is open it can differ from the stored string, because swatch
     * taps do not persist.
     */
    private var currentColor: Int = Color.WHITE
    private var previewCallback: ((Int) -> Unit)? = null
    /**
     * With the preview visible, a value outside these three matches no branch of the direct
     * update, yet updatePreview still returns before sending broadcasts.
     */
    private var elementType: String = "clock" // "clock", "date", or "countdown"

    init {
        // Lets persistString and getPersistedString use shared preferences under this preference's
        // key.
        isPersistent = true
        setOnPreferenceClickListener {
            showColorPickerDialog()
            // Returning true marks the click as handled.
            true
        }

        // Get elementType from attributes
        attrs?.let {
            val typedArray = context.obtainStyledAttributes(it, R.styleable.ColorPickerPreference)
            // A missing attribute leaves the default "clock".
            elementType = typedArray.getString(R.styleable.ColorPickerPreference_elementType) ?: "clock"
            typedArray.recycle()
        }
    }

    override fun onSetInitialValue(defaultValue: Any?) {
        super.onSetInitialValue(defaultValue)
        // The passed defaultValue is not used here. An absent stored value falls back to opaque
        // white.
        val savedColor = getPersistedString("#FFFFFFFF")
        // A malformed stored string, such as "blue#", makes parseColor throw, and the color falls
        // back to white.
        currentColor = try {
            Color.parseColor(savedColor)
        } catch (e: Exception) {
            Color.WHITE
        }
        updateSummary()
    }

    fun setPreviewCallback(callback: (Int) -> Unit) {
        previewCallback = callback
    }

    fun setElementType(type: String) {
        elementType = type
    }

    private fun updateSummary() {
        // %08X prints all 32 bits as eight hex digits. For example, Color.RED, the int -65536,
        // becomes "#FFFF0000", the same format persistString writes and parseColor reads back.
        summary = String.format("#%08X", currentColor)
    }

    private fun showColorPickerDialog() {
        val dialog = AlertDialog.Builder(context).create()
        // Snapshot taken before any swatch tap, so the cancel listener can undo live previews.
        val originalColor = currentColor

        val dialogView = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 48, 48, 48)
        }

        // Title
        val titleText = TextView(context).apply {
            // The preference's own title is used when set.
            text = title ?: "Choose Color"
            textSize = 20f
            setTypeface(null, Typeface.BOLD)
            setPadding(0, 0, 0, 24)
        }
        dialogView.addView(titleText)

        // Predefined colors grid
        val colorGrid = GridLayout(context).apply {
            columnCount = 6
        }

        val colors = intArrayOf(
            Color.WHITE, Color.BLACK, Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW,
            Color.CYAN, Color.MAGENTA, Color.GRAY, Color.LTGRAY, Color.DKGRAY, Color.parseColor("#FFA500")
        )

        colors.forEach { color ->
            val colorView = View(context).apply {
                layoutParams = GridLayout.LayoutParams().apply {
                    width = 120
                    height = 120
                    setMargins(12, 12, 12, 12)
                }
                setBackgroundColor(color)
                setOnClickListener {
                    // A tap only previews the color and updates the summary. The stored value
                    // changes only through Apply or a custom-palette pick.
                    currentColor = color
                    updatePreview()
                    updateSummary()
                    notifyChanged()
                }
            }
            colorGrid.addView(colorView)
        }

        // Add custom color button
        val addButton = Button(context).apply {
            text = "+ Add Custom Color"
            textSize = 12f
            layoutParams = GridLayout.LayoutParams().apply {
                // Spans all six columns, so the button takes its own row below the swatches.
                columnSpec = GridLayout.spec(0, 6)
                setMargins(8, 16, 8, 8)
            }
            setOnClickListener {
                // Open the secondary color palette
                showSimpleColorPicker(context, currentColor) { selectedColor ->
                    currentColor = selectedColor
                    updatePreview()
                    updateSummary()
                    notifyChanged()
                    // Dismissing the dialog runs neither the Apply nor the Cancel handler, so this
                    // pick is persisted here, as Apply would.
                    persistString(String.format("#%08X", currentColor))
                    dialog.dismiss()
                }
            }
        }
        colorGrid.addView(addButton)

        val scrollView = ScrollView(context)
        scrollView.addView(colorGrid)
        dialogView.addView(scrollView)

        // Dialog buttons
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Apply") { _, _ ->
            persistString(String.format("#%08X", currentColor))
            updateSummary()
        }

        // Closing by back or by touching outside skips this handler; the cancel listener below
        // restores the color the same way.
        // Cancel takes the same way out as back or an outside touch: the cancel listener below.
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel") { _, _ -> dialog.cancel() }
        dialog.setOnCancelListener {
            // The stored string was never written by swatch taps, so resetting currentColor, the
            // preview and the summary is enough to undo them.
            currentColor = originalColor
            updatePreview()
            updateSummary()
        }

        dialog.setView(dialogView)
        dialog.show()
    }

    private fun updatePreview() {
        previewCallback?.invoke(currentColor)
        
        // Directly update the preview view when it is visible
        try {
            // A context that is not a MainActivity, or one wrapped in another context, skips the
            // direct update and goes to the broadcasts.
            val activity = context as? Activity
            if (activity is MainActivity) {
                activity.findViewById<InteractivePreviewView>(R.id.interactivePreviewView)?.let { previewView ->
                    if (previewView.visibility == View.VISIBLE) {
                        // Update preview directly with element type
                        when (elementType) {
                            "date" -> previewView.updateDateColor(currentColor)
                            "clock" -> previewView.updateClockColor(currentColor)
                            "countdown" -> previewView.updateCountdownColor(currentColor)
                        }
                        Log.d("ColorPickerPreference", "Directly updated preview: elementType=$elementType, color=$currentColor")
                        // Returning here skips both broadcasts, so each change reaches the preview
                        // view by one route only, besides the callback.
                        return
                    }
                }
            }
        } catch (e: Exception) {
            // Any exception during the direct update falls through to the broadcasts instead of
            // propagating.
            Log.w("ColorPickerPreference", "Could not directly update preview: ${e.message}")
        }
        
        // Fallback: Trigger live preview update by sending broadcast with element type
        val intent = Intent("com.torrezo.livewallpaperbyha.COLOR_CHANGED")
        intent.putExtra("element_type", elementType)
        intent.putExtra("color", currentColor)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        Log.d("ColorPickerPreference", "Sent COLOR_CHANGED broadcast: elementType=$elementType, color=$currentColor")
        
        // Also trigger preview refresh
        val refreshIntent = Intent("com.torrezo.livewallpaperbyha.REFRESH_PREVIEW")
        LocalBroadcastManager.getInstance(context).sendBroadcast(refreshIntent)
        Log.d("ColorPickerPreference", "Sent REFRESH_PREVIEW broadcast")
    }

    // Simple color picker without external library
    private fun showSimpleColorPicker(context: Context, initialColor: Int, onColorSelected: (Int) -> Unit) {
        // Opens on top of the main dialog. A tap calls onColorSelected before closing this dialog,
        // and that callback also closes the main one.
        val dialog = AlertDialog.Builder(context).create()
        
        val grid = GridLayout(context).apply {
            columnCount = 6
            setPadding(40, 40, 40, 40)
        }

        val colors = intArrayOf(
            Color.WHITE, Color.BLACK, Color.GRAY, Color.RED, Color.GREEN, Color.BLUE,
            Color.YELLOW, Color.CYAN, Color.MAGENTA, 
            Color.parseColor("#FF6347"), // Tomato
            Color.parseColor("#4682B4"), // Steel Blue
            Color.parseColor("#32CD32")  // Lime Green
        )

        colors.forEach { color ->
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
            grid.addView(colorView)
        }

        dialog.setView(grid)
        dialog.show()
    }
}
