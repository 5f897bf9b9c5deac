/*
 * Lets the user choose a two-color gradient and its angle, shows it on a preview box and as the
 * text fill of three sample wallpaper labels, and keeps the choice in the default shared
 * preferences. onCreate applies the saved theme, binds the views, loads the saved values and only
 * then attaches listeners. Every color pick, angle drag or switch toggle updates startColor,
 * endColor, gradientAngle or isAnimating and redraws both previews from those fields. While
 * animating, a main-thread Handler turns the angle one degree every 50 ms until stopped.
 */
package com.torrezo.livewallpaperbyha

import android.app.AlertDialog
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.view.doOnLayout
import androidx.preference.PreferenceManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.cos
import kotlin.math.sin

class GradientColorPickerActivity : AppCompatActivity() {

    private lateinit var btnStartColor: Button
    private lateinit var btnEndColor: Button
    private lateinit var seekBarAngle: SeekBar
    private lateinit var tvAngleValue: TextView
    private lateinit var switchAnimate: Switch
    private lateinit var viewGradientPreview: View

    // Wallpaper element displays
    private lateinit var tvDatePreview: TextView
    private lateinit var tvClockPreview: TextView
    private lateinit var tvCountdownPreview: TextView

    private var startColor = Color.BLUE
    private var endColor = Color.RED
    private var gradientAngle = 0
    private var isAnimating = false

    /**
     * Built without a looper argument, so it posts to the looper of the thread that creates the
     * activity, the main thread, where the views may be touched.
     */
    private var animationHandler = Handler()
    private val animationRunnable = object : Runnable {
        override fun run() {
            // The flag ends the self-reposting chain; each step adds one degree and wraps with %
            // 360, so 359 becomes 0.
            if (isAnimating) {
                // Increase angle for animation
                gradientAngle = (gradientAngle + 1) % 360
                updateGradientPreview()
                updateUIElements()
                // At 50 ms per step, a full turn of 360 degrees takes about 18 seconds.
                animationHandler.postDelayed(this, 50) // Animation speed
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        applyTheme()
        setContentView(R.layout.activity_gradient_color_picker)

        // Order matters: loadPreferences fills the views found by initViews, and it runs before
        // setupListeners so setting the saved progress and switch state triggers no listener or
        // save.
        initViews()
        loadPreferences()
        setupListeners()
        updateTimeText()
        updateGradientPreview()
        // The texts have no size before the first layout, and their gradients are made from it.
        findViewById<View>(android.R.id.content).doOnLayout { updateUIElements() }
    }

    private fun applyTheme() {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val theme = sharedPreferences.getString("app_theme", "system") ?: "system"
        val darkThemeStyle = sharedPreferences.getString("dark_theme_style", "dark_standard") ?: "dark_standard"

        // An app_theme value other than the three matches nothing and changes neither theme nor
        // night mode; a dark style other than the two known ones still turns night mode on but
        // sets no theme.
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
        btnStartColor = findViewById(R.id.btnStartColor)
        btnEndColor = findViewById(R.id.btnEndColor)
        seekBarAngle = findViewById(R.id.seekBarAngle)
        tvAngleValue = findViewById(R.id.tvAngleValue)
        switchAnimate = findViewById(R.id.switchAnimate)
        viewGradientPreview = findViewById(R.id.viewGradientPreview)

        // Initialize wallpaper element displays
        tvDatePreview = findViewById(R.id.tvDatePreview)
        tvClockPreview = findViewById(R.id.tvClockPreview)
        tvCountdownPreview = findViewById(R.id.tvCountdownPreview)
    }

    private fun loadPreferences() {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)

        // Load saved values
        startColor = sharedPreferences.getInt("gradient_start_color", Color.BLUE)
        endColor = sharedPreferences.getInt("gradient_end_color", Color.RED)
        gradientAngle = sharedPreferences.getInt("gradient_angle", 0)
        isAnimating = sharedPreferences.getBoolean("gradient_animate", false)

        // Set current values to UI
        updateColorButtonBackground(btnStartColor, startColor)
        updateColorButtonBackground(btnEndColor, endColor)
        seekBarAngle.progress = gradientAngle
        tvAngleValue.text = "$gradientAngle°"
        switchAnimate.isChecked = isAnimating

        // Start animation if it was enabled
        if (isAnimating) {
            startGradientAnimation()
        }
    }

    private fun setupListeners() {
        btnStartColor.setOnClickListener {
            showColorPickerDialog(true)
        }

        btnEndColor.setOnClickListener {
            showColorPickerDialog(false)
        }

        seekBarAngle.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // The angle and label follow every progress change, but the previews are redrawn only
            // for changes made by the user; during animation a drag sets the angle the next step
            // continues from.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                gradientAngle = progress
                tvAngleValue.text = "$progress°"
                if (fromUser) {
                    updateGradientPreview()
                    updateUIElements()
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            // Saving when the drag ends writes once per gesture rather than once per progress
            // step.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // Save new angle value
                savePreferences()
            }
        })

        switchAnimate.setOnCheckedChangeListener { _, isChecked ->
            isAnimating = isChecked
            if (isChecked) {
                startGradientAnimation()
            } else {
                stopGradientAnimation()
            }
            savePreferences()
        }
    }

    private fun updateTimeText() {
        // HH gives a 24-hour clock, so half past two in the afternoon shows as 14:30; the second
        // pattern spells out weekday and month in the device locale.
        val dateFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
        val dateFormat2 = SimpleDateFormat("EEEE, MMMM d", Locale.getDefault())
        tvClockPreview.text = dateFormat.format(Date())
        tvDatePreview.text = dateFormat2.format(Date())
        tvCountdownPreview.text = "00:05:30" // Example countdown
    }

    private fun showColorPickerDialog(isStartColor: Boolean) {
        // Predefined colors
        val colors = intArrayOf(
            Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA,
            Color.WHITE, Color.BLACK, Color.GRAY, Color.LTGRAY, Color.DKGRAY, Color.TRANSPARENT
        )
        // Indexed in parallel with colors by the dialog's which, so both arrays must keep the same
        // length and order: which = 3 picks Color.YELLOW, shown as Yellow.
        val colorNames = arrayOf(
            "Red", "Green", "Blue", "Yellow", "Cyan", "Magenta",
            "White", "Black", "Gray", "Light Gray", "Dark Gray", "Transparent"
        )

        val builder = AlertDialog.Builder(this)
        builder.setTitle("Select ${if (isStartColor) "Start" else "End"} Color")
        builder.setItems(colorNames) { _, which ->
            val selectedColor = colors[which]
            if (isStartColor) {
                startColor = selectedColor
                updateColorButtonBackground(btnStartColor, startColor)
            } else {
                endColor = selectedColor
                updateColorButtonBackground(btnEndColor, endColor)
            }
            updateGradientPreview()
            updateUIElements()
            savePreferences()
        }
        builder.setNegativeButton("Cancel", null)
        builder.show()
    }

    private fun updateColorButtonBackground(button: Button, color: Int) {
        // A new drawable replaces the button's whole background; the 8 corner radius and 2 stroke
        // width are raw pixels, not dp.
        val drawable = GradientDrawable().apply {
            setColor(color)
            cornerRadius = 8f
            setStroke(2, Color.GRAY)
        }
        button.background = drawable
    }

    private fun updateGradientPreview() {
        // Convert angle to gradient orientation
        val gradientOrientation = getGradientOrientation(gradientAngle)

        val gradientDrawable = GradientDrawable(
            gradientOrientation,
            intArrayOf(startColor, endColor)
        )

        viewGradientPreview.background = gradientDrawable
    }

    /**
     * Snaps the angle to four directions for the preview box only: 90 gives LEFT_RIGHT, 180 gives
     * BOTTOM_TOP and 350 falls to else like 0, giving TOP_BOTTOM, whereas the text shaders use the
     * exact angle, with 0 running left to right.
     */
    private fun getGradientOrientation(angle: Int): GradientDrawable.Orientation {
        return when {
            angle < 46 -> GradientDrawable.Orientation.TOP_BOTTOM // 0-45°
            angle < 136 -> GradientDrawable.Orientation.LEFT_RIGHT // 46-135°
            angle < 226 -> GradientDrawable.Orientation.BOTTOM_TOP // 136-225°
            angle < 316 -> GradientDrawable.Orientation.RIGHT_LEFT // 226-315°
            else -> GradientDrawable.Orientation.TOP_BOTTOM // 316° and above
        }
    }

    private fun updateUIElements() {
        // Update text colors with gradient
        applyGradientToTextView(tvDatePreview)
        applyGradientToTextView(tvClockPreview)
        applyGradientToTextView(tvCountdownPreview)
    }

    /**
     * Uses the view's size at call time, which is 0 by 0 before the first layout; the shader is in
     * the view's own pixel coordinates and changes only when this runs again.
     */
    private fun applyGradientToTextView(textView: TextView) {
        val gradient = createLinearGradient(startColor, endColor, gradientAngle.toFloat(),
            textView.width, textView.height)
        textView.paint.shader = gradient
        textView.invalidate()
    }

    /**
     * Calls from this activity resolve to this member rather than the top-level function of the
     * same name in GradientUtils, so that function's zero-size check does not apply here.
     */
    private fun createLinearGradient(startColor: Int, endColor: Int, angle: Float, width: Int, height: Int): Shader {
        val angleRad = Math.toRadians(angle.toDouble())
        val centerX = width / 2f
        val centerY = height / 2f
        // The line runs through the centre along (cos, sin), each half scaled by half the width or
        // height; y grows downward, so 90 degrees runs top to bottom. For 200 by 100 at 45
        // degrees, dx and dy are about 0.707, giving start (29.3, 14.6) and end (170.7, 85.4).
        val dx = cos(angleRad).toFloat()
        val dy = sin(angleRad).toFloat()

        val startX = centerX - dx * width / 2
        val startY = centerY - dy * height / 2
        val endX = centerX + dx * width / 2
        val endY = centerY + dy * height / 2

        return LinearGradient(startX, startY, endX, endY, startColor, endColor, Shader.TileMode.CLAMP)
    }

    private fun startGradientAnimation() {
        isAnimating = true
        // Removing any pending run first keeps a single chain, so calling this twice does not
        // double the speed.
        animationHandler.removeCallbacks(animationRunnable)
        animationHandler.post(animationRunnable)
    }

    private fun stopGradientAnimation() {
        isAnimating = false
        animationHandler.removeCallbacks(animationRunnable)
    }

    private fun savePreferences() {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = sharedPreferences.edit()

        // All four values are written on every save, so any change also stores the others as they
        // are, including an angle the animation has moved.
        editor.putInt("gradient_start_color", startColor)
        editor.putInt("gradient_end_color", endColor)
        editor.putInt("gradient_angle", gradientAngle)
        editor.putBoolean("gradient_animate", isAnimating)

        editor.apply()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the repeating posts so the handler no longer calls into the destroyed activity.
        stopGradientAnimation()
    }
}
