/*
 * Applies a fixed blue-to-red gradient at 45 degrees to the three sample labels of the gradient
 * picker layout when its start-color button is pressed. It reuses that layout and the same
 * saved-theme handling as GradientColorPickerActivity but keeps no state and saves nothing;
 * applyGradientToTextView supplies the colors and angle, and the TextView.applyGradient extension
 * does the drawing.
 */
package com.torrezo.livewallpaperbyha

import android.graphics.Color
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.PreferenceManager

class GradientTestActivity : AppCompatActivity() {

    private lateinit var tvDatePreview: TextView
    private lateinit var tvClockPreview: TextView
    private lateinit var tvCountdownPreview: TextView
    private lateinit var btnApplyGradient: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyTheme()
        setContentView(R.layout.activity_gradient_color_picker)

        initViews()
        setupListeners()
    }

    /**
     * Same rules as the picker's applyTheme: it must run before setContentView, and unknown theme
     * values change nothing.
     */
    private fun applyTheme() {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val theme = sharedPreferences.getString("app_theme", "system") ?: "system"
        val darkThemeStyle = sharedPreferences.getString("dark_theme_style", "dark_standard") ?: "dark_standard"

        when (theme) {
            "system" -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            "dark" -> {
                if (darkThemeStyle == "dark_standard") {
                    setTheme(R.style.Theme_LiveWallpaperbyHA_StandardDark)
                } else if (darkThemeStyle == "dark_oled") {
                    setTheme(R.style.Theme_LiveWallpaperbyHA_OLEDDark)
                }
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
            "light" -> {
                setTheme(R.style.Theme_LiveWallpaperbyHA_Light)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
        }
    }

    private fun initViews() {
        tvDatePreview = findViewById(R.id.tvDatePreview)
        tvClockPreview = findViewById(R.id.tvClockPreview)
        tvCountdownPreview = findViewById(R.id.tvCountdownPreview)
        // The layout's start-color button is reused as the trigger; no other control in the layout
        // gets a listener here.
        btnApplyGradient = findViewById(R.id.btnStartColor)
    }

    private fun setupListeners() {
        // Applied on a click rather than in onCreate, where the labels would still be 0 by 0 and
        // the extension would fall back to a solid start color.
        btnApplyGradient.setOnClickListener {
            // Apply gradient to all text views
            applyGradientToTextView(tvDatePreview)
            applyGradientToTextView(tvClockPreview)
            applyGradientToTextView(tvCountdownPreview)
        }
    }

    private fun applyGradientToTextView(textView: TextView) {
        // Example gradient from blue to red at 45 degrees
        val startColor = Color.BLUE
        val endColor = Color.RED
        val angle = 45f

        textView.applyGradient(startColor, endColor, angle)
    }
}
