package com.torrezo.livewallpaperbyha

import android.content.BroadcastReceiver
import android.content.Context
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.TextureView
import android.view.ViewGroup
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.media3.exoplayer.ExoPlayer
import android.content.SharedPreferences
import java.util.Locale

class InteractivePreviewView : ViewGroup {
    private lateinit var paint: Paint
    private lateinit var prefs: SharedPreferences
    private lateinit var appLocale: Locale

    // Countdown timer
    private lateinit var countdownHandler: Handler
    private lateinit var countdownRunnable: Runnable

    // Animation loop
    private lateinit var animationHandler: Handler
    private lateinit var animationRunnable: Runnable

    private lateinit var clockElement: ClockElement
    private lateinit var dateElement: ClockElement
    private lateinit var countdownElement: ClockElement

    private var exoPlayer: ExoPlayer? = null

    private var textureView: TextureView? = null
    private var isVideoBackground: Boolean = false
    private lateinit var colorChangeReceiver: BroadcastReceiver
    private lateinit var sensorManager: SensorManager
    private var rotationSensor: Sensor? = null
    private lateinit var sensorEventListener: SensorEventListener

    private var setWallpaperClickListener: OnSetWallpaperClickListener? = null
    private var settingsClickListener: OnSettingsClickListener? = null

    // Interface for handling set wallpaper button click
    interface OnSetWallpaperClickListener {
        fun onSetWallpaperClicked()
    }

    // Interface for handling settings button click
    interface OnSettingsClickListener {
        fun onSettingsClicked()
    }

    /**
     * Hit box is centred on the element's anchor point and used only when no outline rect has been
     * stored yet.
     */
    private fun isPointInElement(touchX: Float, touchY: Float, element: ClockElement): Boolean {
        // Use stored outline rect if available, otherwise calculate based on text bounds
        element.outlineRect?.let { rect ->
            return rect.contains(touchX, touchY)
        }

        // Fallback: calculate text bounds for hit detection
        val screenWidth = width.toFloat()
        val screenHeight = height.toFloat()

        // Calculate text position
        val textX = screenWidth * (element.x / 100.0f)
        val textY = screenHeight * (element.y / 100.0f)

        // Set up paint for text measurement
        paint.textSize = element.size / 1000.0f * screenWidth

        // Handle multi-line text
        val lines = element.text.split("\n")
        // Line height spans the font's top to bottom metrics, not the glyph bounds, so every line
        // takes the same height.
        val lineHeight = paint.fontMetrics.bottom - paint.fontMetrics.top
        val totalHeight = lines.size * lineHeight

        // Find maximum line width
        var maxWidth = 0f
        for (line in lines) {
            val bounds = Rect()
            paint.getTextBounds(line, 0, line.length, bounds)
            maxWidth = maxOf(maxWidth, bounds.width().toFloat())
        }

        // Calculate bounds with padding
        val padding = 15f
        val left = textX - maxWidth / 2 - padding
        val top = textY - totalHeight / 2 - padding
        val right = textX + maxWidth / 2 + padding
        val bottom = textY + totalHeight / 2 + padding

        return touchX >= left && touchX <= right && touchY >= top && touchY <= bottom
    }

    /**
     * Returns false until an outline rect exists. The handle sits on the rect's bottom-right
     * corner.
     */
    private fun isPointInResizeHandle(touchX: Float, touchY: Float, element: ClockElement): Boolean {
        element.outlineRect?.let { rect ->
            // Scale the touch area with screen width, within fixed limits
            val scaleFactor = (width / 1080f).coerceIn(0.8f, 2.0f)
            val handleRadius = (60f * scaleFactor).coerceIn(50f, 100f)
            val handleCenterX = rect.right
            val handleCenterY = rect.bottom

            // The hit area is a square of side 2 * handleRadius, not a circle.
            return touchX >= handleCenterX - handleRadius && touchX <= handleCenterX + handleRadius &&
                    touchY >= handleCenterY - handleRadius && touchY <= handleCenterY + handleRadius
        }
        return false
    }

    /**
     * Compares by identity. Passing null deselects all three elements.
     */
    private fun selectElement(selectedElement: ClockElement?) {
        // Mark only the given element as selected
        clockElement.isSelected = selectedElement === clockElement
        dateElement.isSelected = selectedElement === dateElement
        countdownElement.isSelected = selectedElement === countdownElement

        // Trigger repaint after several main-loop passes
        Handler(Looper.getMainLooper()).post {
            Handler(Looper.getMainLooper()).post {
                Handler(Looper.getMainLooper()).post {
                    invalidate()
                }
            }
        }
    }

    private fun getTypefaceFromFontValue(fontValue: String): Typeface {
        // Custom fonts fall back to the closest generic family when tryCreateTypeface returns
        // null. Unlisted values are tried as custom fonts first.
        return when (fontValue) {
            // Custom font files
            "source-code-pro" -> tryCreateTypeface("source-code-pro") ?: Typeface.MONOSPACE
            "noto-serif" -> tryCreateTypeface("noto-serif") ?: Typeface.SERIF
            "coming-soon" -> tryCreateTypeface("coming-soon") ?: Typeface.DEFAULT
            "roboto-medium" -> tryCreateTypeface("roboto-medium") ?: Typeface.DEFAULT
            "roboto-slab" -> tryCreateTypeface("roboto-slab") ?: Typeface.DEFAULT
            "roboto-thin" -> tryCreateTypeface("roboto-thin") ?: Typeface.DEFAULT
            "roboto" -> tryCreateTypeface("roboto") ?: Typeface.DEFAULT
            "droid-sans-mono" -> tryCreateTypeface("droid-sans-mono") ?: Typeface.MONOSPACE
            "droid-serif" -> tryCreateTypeface("droid-serif") ?: Typeface.SERIF
            "droid-sans" -> tryCreateTypeface("droid-sans") ?: Typeface.SANS_SERIF
            "cutive-mono" -> tryCreateTypeface("cutive-mono") ?: Typeface.MONOSPACE
            "roboto-black" -> tryCreateTypeface("roboto-black") ?: Typeface.DEFAULT
            "roboto-light" -> tryCreateTypeface("roboto-light") ?: Typeface.DEFAULT
            "dancing-script" -> tryCreateTypeface("dancing-script") ?: Typeface.create("cursive", Typeface.NORMAL)
            "noto-sans" -> tryCreateTypeface("noto-sans") ?: Typeface.SANS_SERIF

            // System fonts
            "sans-serif" -> Typeface.create("sans-serif", Typeface.NORMAL)
            "monospace" -> Typeface.create("monospace", Typeface.NORMAL)
            "casual" -> Typeface.create("casual", Typeface.NORMAL)
            "sans-serif-condensed-light" -> Typeface.create("sans-serif-condensed-light", Typeface.NORMAL)
            "fantasy" -> Typeface.create("fantasy", Typeface.NORMAL)
            "default-bold" -> Typeface.DEFAULT_BOLD
            "sans-serif-medium" -> Typeface.create("sans-serif-medium", Typeface.NORMAL)
            "sans-serif-thin" -> Typeface.create("sans-serif-thin", Typeface.NORMAL)
            "monospace-medium" -> Typeface.create("monospace-medium", Typeface.NORMAL)
            "serif" -> Typeface.create("serif", Typeface.NORMAL)
            "sans-serif-smallcaps" -> Typeface.create("sans-serif-smallcaps", Typeface.NORMAL)
            "sans-serif-condensed-medium" -> Typeface.create("sans-serif-condensed-medium", Typeface.NORMAL)
            "sans-serif-black" -> Typeface.create("sans-serif-black", Typeface.NORMAL)
            "sans-serif-light" -> Typeface.create("sans-serif-light", Typeface.NORMAL)
            "serif-medium" -> Typeface.create("serif-medium", Typeface.NORMAL)
            "sans-serif-condensed" -> Typeface.create("sans-serif-condensed", Typeface.NORMAL)
            "cursive" -> Typeface.create("cursive", Typeface.NORMAL)
            "serif-black" -> Typeface.create("serif-black", Typeface.NORMAL)
            "serif-light" -> Typeface.create("serif-light", Typeface.NORMAL)
            "monospace-black" -> Typeface.create("monospace-black", Typeface.NORMAL)
            "monospace-light" -> Typeface.create("monospace-light", Typeface.NORMAL)
            "default" -> Typeface.DEFAULT

            // Fallback: try as custom font first, then system default
            else -> tryCreateTypeface(fontValue) ?: Typeface.DEFAULT
        }
    }

    private fun startCountdownUpdates() {
        val countdownEnabled = prefs.getBoolean("countdown_enabled", false)
        if (countdownEnabled) {
            // Start countdown updates
            countdownHandler.removeCallbacks(countdownRunnable)
            countdownHandler.post(countdownRunnable)
        }
    }

    private fun stopCountdownUpdates() {
        countdownHandler.removeCallbacks(countdownRunnable)
    }

    private fun startAnimationLoop() {
        // Removing before posting prevents a second copy of the loop from running in parallel.
        animationHandler.removeCallbacks(animationRunnable)
        animationHandler.post(animationRunnable)
    }

    private fun stopAnimationLoop() {
        animationHandler.removeCallbacks(animationRunnable)
    }

    private fun startSensorListener() {
        // Does nothing on devices without a game rotation vector sensor.
        rotationSensor?.let { sensor ->
            sensorManager.registerListener(sensorEventListener, sensor, SensorManager.SENSOR_DELAY_GAME)
            Log.d("InteractivePreviewView", "Sensor listener started")
        }
    }

    private fun stopSensorListener() {
        sensorManager.unregisterListener(sensorEventListener)
        Log.d("InteractivePreviewView", "Sensor listener stopped")
    }

    private fun initializeSensorSystem() {
        sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // May be null. Callers check rotationSensor before registering.
        rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR)

        Log.d("InteractivePreviewView", "Sensor system initialized: ${rotationSensor != null}")
    }

    // Lifecycle callbacks that control video playback
    fun onResume() {
        Log.d("InteractivePreviewView", "onResume called")
        // Only video backgrounds need playback control, so this does nothing for other
        // backgrounds.
        if (isVideoBackground) {
            exoPlayer?.play()
            Log.d("InteractivePreviewView", "Video playback started in onResume")
        }
    }

    fun onPause() {
        Log.d("InteractivePreviewView", "onPause called")
        if (isVideoBackground) {
            exoPlayer?.pause()
            Log.d("InteractivePreviewView", "Video playback paused in onPause")
        }
    }

    fun onDestroy() {
        Log.d("InteractivePreviewView", "onDestroy called")
        // Both this method and onDetachedFromWindow release the player. Nulling the fields makes
        // the second call a no-op.
        exoPlayer?.let {
            it.release()
            exoPlayer = null
            Log.d("InteractivePreviewView", "ExoPlayer released in onDestroy")
        }
        textureView?.let {
            removeView(it)
            textureView = null
            Log.d("InteractivePreviewView", "TextureView removed in onDestroy")
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopCountdownUpdates()

        // Unregister broadcast receiver
        LocalBroadcastManager.getInstance(context).unregisterReceiver(colorChangeReceiver)
        Log.d("InteractivePreviewView", "Unregistered color change broadcast receiver")

        // Clean up ExoPlayer resources
        exoPlayer?.let {
            it.release()
            exoPlayer = null
            Log.d("InteractivePreviewView", "ExoPlayer released in onDetachedFromWindow")
        }
        textureView?.let {
            removeView(it)
            textureView = null
            Log.d("InteractivePreviewView", "TextureView removed in onDetachedFromWindow")
        }
    }

    fun refreshPreferences() {
        Log.d("InteractivePreviewView", "Refreshing preferences...")

        // Reload all preferences
        loadAppLocale()
        loadPreferences()
        loadWeatherPreferences()
        updateTimeText()
        updateCountdownText()

        // Force redraw
        invalidate()
        Log.d("InteractivePreviewView", "Preferences refreshed, view invalidated")

        // Restart countdown updates if needed
        stopCountdownUpdates()
        startCountdownUpdates()

        // Also force layout
        requestLayout()
        Log.d("InteractivePreviewView", "Layout requested for complete redraw")
    }

    private fun loadAppLocale() {
        val languageCode = prefs.getString("app_language", "system")
        // "system", unknown codes and a stored null all map to the device default.
        appLocale = when (languageCode) {
            "en" -> Locale.ENGLISH
            "de" -> Locale.GERMAN
            "hu" -> Locale("hu", "HU")
            "system" -> Locale.getDefault()
            else -> Locale.getDefault()
        }
    }

    private fun handleSetWallpaperAction() {
        // The call yields Unit when a listener is set, so the fallback runs only when the listener
        // is null.
        setWallpaperClickListener?.onSetWallpaperClicked()
            ?: run {
                // Fallback to Toast if no listener is set
                Toast.makeText(context, "Set as Wallpaper clicked", Toast.LENGTH_SHORT).show()
                Log.d("InteractivePreviewView", "Set as Wallpaper button clicked (no listener)")
            }
    }

    private fun handleSettingsAction() {
        settingsClickListener?.onSettingsClicked()
            ?: run {
                // Fallback to theme chooser
                showThemeChooserDialog()
            }
    }
}
