package com.torrezo.livewallpaperbyha

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatDelegate

/**
 * Hosts the pop-up editors for a ClockElement's font and alpha, and for the app theme, reading and
 * writing the SharedPreferences passed in.
 */
class InteractivePreviewView @JvmOverloads constructor(
    context: Context,
    private val prefs: SharedPreferences,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ViewGroup(context, attrs, defStyleAttr) {

    // Font item class for the font chooser
    private data class FontItem(
        val displayName: String,
        val value: String,
        val typeface: Typeface
    )

    /**
     * Saves and redraws as soon as a row is tapped. There is no separate Apply step, and Cancel
     * leaves element.font as it was.
     */
    private fun showFontChooserDialog(element: ClockElement) {
        val context = context

        // Fixed list of font families offered in the chooser
        val fontList = listOf(
            FontItem("Sans Serif", "sans-serif", Typeface.create("sans-serif", Typeface.NORMAL)),
            FontItem("Sans Serif Light", "sans-serif-light", Typeface.create("sans-serif-light", Typeface.NORMAL)),
            FontItem("Sans Serif Medium", "sans-serif-medium", Typeface.create("sans-serif-medium", Typeface.NORMAL)),
            FontItem("Sans Serif Black", "sans-serif-black", Typeface.create("sans-serif-black", Typeface.NORMAL)),
            FontItem("Sans Serif Condensed", "sans-serif-condensed", Typeface.create("sans-serif-condensed", Typeface.NORMAL)),
            FontItem("Sans Serif Condensed Light", "sans-serif-condensed-light", Typeface.create("sans-serif-condensed-light", Typeface.NORMAL)),
            FontItem("Sans Serif Condensed Medium", "sans-serif-condensed-medium", Typeface.create("sans-serif-condensed-medium", Typeface.NORMAL)),
            FontItem("Sans Serif SmallCaps", "sans-serif-smallcaps", Typeface.create("sans-serif-smallcaps", Typeface.NORMAL)),
            FontItem("Serif", "serif", Typeface.create("serif", Typeface.NORMAL)),
            FontItem("Serif Light", "serif-light", Typeface.create("serif-light", Typeface.NORMAL)),
            FontItem("Serif Medium", "serif-medium", Typeface.create("serif-medium", Typeface.NORMAL)),
            FontItem("Serif Black", "serif-black", Typeface.create("serif-black", Typeface.NORMAL)),
            FontItem("Monospace", "monospace", Typeface.create("monospace", Typeface.NORMAL)),
            FontItem("Monospace Light", "monospace-light", Typeface.create("monospace-light", Typeface.NORMAL)),
            FontItem("Monospace Medium", "monospace-medium", Typeface.create("monospace-medium", Typeface.NORMAL)),
            FontItem("Monospace Black", "monospace-black", Typeface.create("monospace-black", Typeface.NORMAL)),
            FontItem("Casual", "casual", Typeface.create("casual", Typeface.NORMAL)),
            FontItem("Cursive", "cursive", Typeface.create("cursive", Typeface.NORMAL)),
            FontItem("Fantasy", "fantasy", Typeface.create("fantasy", Typeface.NORMAL)),
            FontItem("Default", "default", Typeface.DEFAULT),
            FontItem("Default Bold", "default-bold", Typeface.defaultFromStyle(Typeface.BOLD)),
            FontItem("Default Italic", "default-italic", Typeface.defaultFromStyle(Typeface.ITALIC)),
            FontItem("Default Bold Italic", "default-bold-italic", Typeface.defaultFromStyle(Typeface.BOLD_ITALIC))
        )

        /**
         * Read once, so every row and both containers use the same theme decision.
         */
        val isDarkTheme = isDarkThemeEnabled()

        /**
         * Created before the rows so each row's click lambda can dismiss this dialog.
         */
        val dialog = AlertDialog.Builder(context)
            .setTitle("Choose Font")
            .create()

        // Create a ScrollView to contain all buttons
        val scrollView = ScrollView(context)

        // Set ScrollView background for dark theme
        if (isDarkTheme) {
            scrollView.setBackgroundColor(Color.parseColor("#1E1E1E"))
        }

        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        /**
         * Padding and sizes set in code here are raw pixels, not dp.
         */
        layout.setPadding(32, 32, 32, 32)

        // Set dark theme background
        if (isDarkTheme) {
            layout.setBackgroundColor(Color.parseColor("#1E1E1E"))
        }

        // Get the currently selected font
        val currentFont = element.font

        // Create buttons for each font
        fontList.forEach { fontItem ->
            val fontButton = createFontButton(context, fontItem, currentFont == fontItem.value, isDarkTheme) { selectedFont ->
                element.font = selectedFont.value
                // Persist before the redraw so the saved value and the preview agree.
                saveElementPreferences()
                // Ensure the view is invalidated to update the preview
                Handler(Looper.getMainLooper()).post {
                    invalidate()
                }
                dialog.dismiss()
            }
            layout.addView(fontButton)
        }

        scrollView.addView(layout)
        dialog.setView(scrollView)
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel") { _, _ ->
            dialog.dismiss()
        }

        dialog.show()
    }

    // Helper method to check if dark theme is enabled
    private fun isDarkThemeEnabled(): Boolean {
        // A missing key or a null value counts as "system". Any unrecognised string falls to
        // light.
        val appTheme = prefs.getString("app_theme", "system") ?: "system"
        return when (appTheme) {
            "dark" -> true
            "light" -> false
            "system" -> {
                // Check system theme
                val nightMode = context.resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK
                nightMode == android.content.res.Configuration.UI_MODE_NIGHT_YES
            }
            else -> false
        }
    }

    // Helper method to check if a typeface can be created
    private fun tryCreateTypeface(fontFamily: String): Typeface? {
        return try {
            Typeface.create(fontFamily, Typeface.NORMAL)
        } catch (e: Exception) {
            null
        }
    }

    // Helper method to create font buttons with preview
    private fun createFontButton(
        context: Context,
        fontItem: FontItem,
        isSelected: Boolean,
        isDarkTheme: Boolean,
        onFontSelected: (FontItem) -> Unit
    ): View {
        val buttonLayout = LinearLayout(context)
        buttonLayout.orientation = LinearLayout.HORIZONTAL
        buttonLayout.setPadding(24, 20, 24, 20)

        // Apply background with selection indicator
        buttonLayout.background = if (isSelected) {
            if (isDarkTheme) {
                ColorDrawable(Color.parseColor("#2E2E2E"))
            } else {
                ColorDrawable(Color.parseColor("#E3F2FD"))
            }
        } else {
            ColorDrawable(Color.TRANSPARENT)
        }

        // Add ripple effect
        val typedValue = TypedValue()
        context.theme.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true)
        buttonLayout.setBackgroundResource(typedValue.resourceId)
        buttonLayout.isClickable = true
        buttonLayout.setOnClickListener { onFontSelected(fontItem) }

        // Font preview text
        val previewText = TextView(context)
        previewText.text = fontItem.displayName
        previewText.textSize = 18f
        previewText.typeface = fontItem.typeface

        // Apply theme-appropriate text color
        previewText.setTextColor(if (isSelected) {
            Color.parseColor(if (isDarkTheme) "#64B5F6" else "#1976D2") // Brighter blue for dark theme
        } else {
            Color.parseColor(if (isDarkTheme) "#E0E0E0" else "#212121") // Light text for dark theme
        })

        // Zero width with weight 1 makes the text take all remaining width, which pushes the check
        // mark to the row's right edge.
        previewText.layoutParams = LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1.0f
        )

        // Add sample text preview beside font name
        val sampleText = "\n12:34 • Sample Text"
        // Must come before the SpannableString is built, because the spans index into the appended
        // text.
        previewText.append(sampleText)

        // Style the additional text differently
        val spannableString = SpannableString(previewText.text)
        // The span runs from the end of the name to the end of the text, which includes the
        // leading newline. For "Serif" (5 chars) plus the 20-char sample, it covers 5..25.
        spannableString.setSpan(
            RelativeSizeSpan(0.8f),
            fontItem.displayName.length,
            previewText.text.length,
            android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        spannableString.setSpan(
            // Lighter gray for dark theme
            ForegroundColorSpan(if (isDarkTheme) Color.parseColor("#B0B0B0") else Color.GRAY),
            fontItem.displayName.length,
            previewText.text.length,
            android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // Replaces the plain text with the styled copy. Without this the spans are never shown.
        previewText.text = spannableString

        buttonLayout.addView(previewText)

        // Selection indicator
        if (isSelected) {
            val checkMark = TextView(context)
            checkMark.text = "✓"
            checkMark.textSize = 20f
            checkMark.setTextColor(Color.parseColor(if (isDarkTheme) "#81C784" else "#4CAF50")) // Brighter green for dark theme
            checkMark.setPadding(16, 0, 0, 0)
            buttonLayout.addView(checkMark)
        }

        return buttonLayout
    }

    /**
     * Colours come from the saved theme, not the choice made in the dialog, so switching options
     * does not recolour the dialog. Nothing is written until Apply.
     */
    private fun showThemeChooserDialog() {
        val context = context

        // Get current theme settings
        val currentAppTheme = prefs.getString("app_theme", "system") ?: "system"
        val currentDarkThemeStyle = prefs.getString("dark_theme_style", "dark_standard") ?: "dark_standard"

        val dialogBuilder = AlertDialog.Builder(context)
        val dialog = dialogBuilder.create()

        // Determine dialog background color based on current theme
        val backgroundColor = when {
            currentAppTheme == "dark" && currentDarkThemeStyle == "dark_oled" -> {
                Color.parseColor("#000000") // Pure black for OLED
            }
            currentAppTheme == "dark" -> {
                Color.parseColor("#1E1E1E") // Regular dark background
            }
            else -> {
                Color.WHITE // Light background for light theme
            }
        }

        // Create a custom dialog container
        val dialogContainer = FrameLayout(context)
        dialogContainer.setBackgroundColor(backgroundColor)
        dialogContainer.setPadding(48, 48, 48, 48)

        // Create main layout
        val mainLayout = LinearLayout(context)
        mainLayout.orientation = LinearLayout.VERTICAL
        mainLayout.setPadding(0, 0, 0, 0)
        dialogContainer.addView(mainLayout)

        // Set text color based on background
        val textColor = if (currentAppTheme == "dark") Color.WHITE else Color.BLACK

        // Title
        val titleView = TextView(context)
        titleView.text = "Choose App Theme"
        titleView.textSize = 20f
        titleView.setTypeface(null, Typeface.BOLD)
        titleView.setPadding(0, 0, 0, 24)
        titleView.setTextColor(textColor)
        mainLayout.addView(titleView)

        // Theme options
        val themeOptions = resources.getStringArray(R.array.theme_names)
        // Parallel to theme_names. Entry i's value is themeValues[i], so both arrays must have the
        // same length and order.
        val themeValues = resources.getStringArray(R.array.theme_values)

        // Track selected theme and dark theme style
        var selectedTheme = currentAppTheme
        var selectedDarkThemeStyle = currentDarkThemeStyle

        // Create theme selection group
        val themeGroup = RadioGroup(context)

        // Set radio button text color based on background
        val radioTextColor = if (currentAppTheme == "dark") Color.WHITE else Color.BLACK

        themeOptions.forEachIndexed { index, option ->
            val radioButton = RadioButton(context)
            radioButton.text = option
            // The id is the array index, so checkedId in the listener indexes themeValues
            // directly.
            radioButton.id = index
            // Set before the group listener exists, so the initial check does not trigger it.
            radioButton.isChecked = themeValues[index] == currentAppTheme
            radioButton.textSize = 16f
            radioButton.setPadding(0, 16, 0, 16)
            radioButton.setTextColor(radioTextColor)
            themeGroup.addView(radioButton)
        }

        mainLayout.addView(themeGroup)

        // Create a container for dark theme style options
        val darkThemeStyleContainer = LinearLayout(context)
        darkThemeStyleContainer.orientation = LinearLayout.VERTICAL
        darkThemeStyleContainer.setPadding(32, 16, 0, 16)

        // Set up listener to update UI when theme is selected
        themeGroup.setOnCheckedChangeListener { _, checkedId ->
            selectedTheme = themeValues[checkedId]
            updateDarkThemeStyleVisibility(selectedTheme, darkThemeStyleContainer)
        }

        // Add dark theme style section title
        val darkThemeStyleTitle = TextView(context)
        darkThemeStyleTitle.text = "Dark Theme Style"
        darkThemeStyleTitle.textSize = 16f
        darkThemeStyleTitle.setTypeface(null, Typeface.BOLD)
        darkThemeStyleTitle.setPadding(0, 0, 0, 8)
        darkThemeStyleTitle.setTextColor(radioTextColor)
        darkThemeStyleContainer.addView(darkThemeStyleTitle)

        // Dark theme style options
        val darkThemeStyleOptions = resources.getStringArray(R.array.dark_theme_styles_entries)
        // Parallel to dark_theme_styles_entries, indexed by the radio id in the same way as the
        // theme arrays.
        val darkThemeStyleValues = resources.getStringArray(R.array.dark_theme_styles_values)

        // Create dark theme style radio group
        val darkThemeStyleGroup = RadioGroup(context)
        darkThemeStyleOptions.forEachIndexed { index, option ->
            val radioButton = RadioButton(context)
            radioButton.text = option
            radioButton.id = index
            radioButton.isChecked = darkThemeStyleValues[index] == currentDarkThemeStyle
            radioButton.textSize = 14f
            radioButton.setPadding(0, 8, 0, 8)
            radioButton.setTextColor(radioTextColor)
            darkThemeStyleGroup.addView(radioButton)
        }

        // Set up dark theme style selection listener
        darkThemeStyleGroup.setOnCheckedChangeListener { _, checkedId ->
            selectedDarkThemeStyle = darkThemeStyleValues[checkedId]
        }

        darkThemeStyleContainer.addView(darkThemeStyleGroup)
        mainLayout.addView(darkThemeStyleContainer)

        // Initially set visibility based on current theme
        updateDarkThemeStyleVisibility(selectedTheme, darkThemeStyleContainer)

        // Set up dialog buttons
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Apply") { _, _ ->
            val editor = prefs.edit()
            // If no radio is ever changed, this writes back the theme that was already saved.
            editor.putString("app_theme", selectedTheme)

            // Save dark theme style only when dark theme is selected
            if (selectedTheme == "dark") {
                // For any other theme the previously saved style is kept unchanged.
                editor.putString("dark_theme_style", selectedDarkThemeStyle)
            }

            editor.apply()

            // Apply theme changes
            applyThemeChange(selectedTheme, selectedDarkThemeStyle)

            // Shown after the preferences are queued and the night mode is set.
            Toast.makeText(context, "Theme applied. Restart may be required for full effect.", Toast.LENGTH_SHORT).show()
        }
        // Discards selectedTheme and selectedDarkThemeStyle, since prefs are written only in
        // Apply.
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel") { _, _ -> }

        dialog.setView(dialogContainer)
        dialog.show()
    }

    // Helper method to update dark theme style visibility based on selected theme
    private fun updateDarkThemeStyleVisibility(selectedTheme: String, darkThemeStyleContainer: LinearLayout) {
        // Show dark theme options only when dark theme is selected
        val isVisible = selectedTheme == "dark"
        // GONE also removes the section's space from the layout, so the dialog shrinks when it is
        // hidden.
        darkThemeStyleContainer.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    // Helper method to apply theme changes
    private fun applyThemeChange(theme: String, darkThemeStyle: String) {
        // Any value other than these three leaves the current default night mode unchanged.
        when (theme) {
            "system" -> {
                AppCompatDelegate.setDefaultNightMode(
                    AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
                )
            }
            "dark" -> {
                AppCompatDelegate.setDefaultNightMode(
                    AppCompatDelegate.MODE_NIGHT_YES
                )
            }
            "light" -> {
                AppCompatDelegate.setDefaultNightMode(
                    AppCompatDelegate.MODE_NIGHT_NO
                )
            }
        }
    }

    /**
     * Shows a dialog with a transparency slider and quick presets
     */
    private fun showTransparencySliderDialog(element: ClockElement) {
        val context = context
        val dialogBuilder = AlertDialog.Builder(context)
        val dialog = dialogBuilder.create()

        // Store current alpha for preview
        val originalAlpha = element.alpha

        val mainLayout = LinearLayout(context)
        mainLayout.orientation = LinearLayout.VERTICAL
        mainLayout.setPadding(48, 48, 48, 48)

        // Title
        val titleView = TextView(context)
        titleView.text = "Adjust Transparency"
        titleView.textSize = 20f
        titleView.setTypeface(null, Typeface.BOLD)
        titleView.setPadding(0, 0, 0, 24)
        mainLayout.addView(titleView)

        // Create preview view
        val previewView = View(context)
        previewView.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            100
        ).apply {
            setMargins(0, 0, 0, 24)
        }

        previewView.setBackgroundColor(element.color)
        // Maps the 0–255 alpha to View.alpha's 0–1 range, e.g. 128 / 255f ≈ 0.502.
        previewView.alpha = element.alpha / 255f

        mainLayout.addView(previewView)

        // Transparency slider
        var currentAlpha = element.alpha

        // Use a TextView for percentage display
        val percentageView = TextView(context)
        // Integer division truncates the percentage, e.g. 128 * 100 / 255 = 50, and 229 gives 89.
        percentageView.text = "Transparency: ${(element.alpha * 100 / 255)}%"
        percentageView.textSize = 16f
        percentageView.setPadding(0, 16, 0, 8)
        mainLayout.addView(percentageView)

        val slider = SeekBar(context).apply {
            // 255 matches the alpha range, so progress maps one-to-one to element.alpha.
            max = 255
            // Set before the listener is attached, so this initial value does not run the
            // callback.
            progress = element.alpha

            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                // fromUser is ignored, so a preset setting progress also drives this preview.
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    currentAlpha = progress
                    val percentage = (progress * 100) / 255
                    percentageView.text = "Transparency: $percentage%"

                    // Live preview
                    previewView.alpha = progress / 255f
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {}
                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })
        }
        mainLayout.addView(slider)

        // Preset buttons
        val presetsLabel = TextView(context)
        presetsLabel.text = "Quick Presets:"
        presetsLabel.textSize = 16f
        presetsLabel.setPadding(0, 24, 0, 16)
        mainLayout.addView(presetsLabel)

        val presetsLayout = LinearLayout(context)
        presetsLayout.orientation = LinearLayout.HORIZONTAL
        presetsLayout.gravity = Gravity.CENTER

        // Each value is roughly its label's share of 255, rounded, e.g. 0.75 × 255 = 191.25 → 191
        // and 0.5 × 255 = 127.5 → 128.
        val presets = listOf(
            "Opaque" to 255,
            "90%" to 229,
            "75%" to 191,
            "50%" to 128,
            "25%" to 64,
            "10%" to 26
        )

        presets.forEach { (label, value) ->
            val presetButton = Button(context).apply {
                text = label
                textSize = 12f
                setPadding(16, 8, 16, 8)
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1.0f
                ).apply {
                    setMargins(4, 0, 4, 0)
                }

                setOnClickListener {
                    currentAlpha = value
                    // When value differs from the current progress, this also runs
                    // onProgressChanged. The lines that follow cover the case where it equals the
                    // current progress and no callback fires.
                    slider.progress = value
                    percentageView.text = "Transparency: ${(value * 100 / 255)}%"
                    previewView.alpha = value / 255f
                }
            }
            presetsLayout.addView(presetButton)
        }
        mainLayout.addView(presetsLayout)

        // Set up dialog buttons
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Apply") { _, _ ->
            element.alpha = currentAlpha
            // Persist the new alpha before the redraws are queued.
            saveElementPreferences()
            post { 
                invalidate()
            }
            // Add a small delay to ensure the alpha change is visible
            postDelayed({
                // A second redraw 50 ms later, in addition to the posted one.
                invalidate()
            }, 50)
        }

        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel") { _, _ ->
            // Reset to original alpha
            element.alpha = originalAlpha
        }

        dialog.setView(mainLayout)
        dialog.show()
    }
}
