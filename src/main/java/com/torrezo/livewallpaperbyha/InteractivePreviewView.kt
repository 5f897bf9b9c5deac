/*
 * Shows an editable preview of a layered live wallpaper. A static background, a tilt-driven
 * parallax foreground and a static third layer are drawn center-cropped; for a video file, a muted
 * looping video plays in a child TextureView instead. Clock, date and countdown text elements are
 * drawn on top at positions stored as percentages of the view. Touches select, drag and resize
 * those elements and open dialogs for color or gradient, transparency, font and app theme, and
 * element settings are read from and written back to the default SharedPreferences. Becoming
 * visible starts a one-second countdown ticker (when enabled), a 16 ms invalidate loop and the
 * rotation sensor, and hiding stops them. Each frame refreshes the text and recomputes the button
 * rectangles that the next touch is tested against.
 */
package com.torrezo.livewallpaperbyha

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.SurfaceTexture
import android.graphics.SweepGradient
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputType
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.edit
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random


class InteractivePreviewView @JvmOverloads constructor(

        context: Context,

        attrs: AttributeSet? = null,

        defStyleAttr: Int = 0

) : ViewGroup(context, attrs, defStyleAttr) {



    /**
     * Gates the weather overlay in dispatchDraw and drawWeatherEffectsForPreview;
     * loadWeatherPreferences assigns it.
     */
    private var weatherEnabled = false



    /**
     * Only one listener is held, so a later call replaces the earlier one. onTouchEvent calls it
     * from ACTION_DOWN on the set-wallpaper button; while it is null, handleSetWallpaperAction
     * shows a toast instead.
     */
    fun setOnSetWallpaperClickListener(listener: OnSetWallpaperClickListener) {

        this.setWallpaperClickListener = listener

    }



    /**
     * With no listener set, a tap on the settings button opens the built-in theme chooser through
     * handleSettingsAction.
     */
    fun setOnSettingsClickListener(listener: OnSettingsClickListener) {

        this.settingsClickListener = listener

    }

    /**
     * Sets the solid color and stores it as an #AARRGGBB string (Color.RED becomes "#FFFF0000"),
     * the same form loadPreferences parses back. The redraw is posted to the main looper instead
     * of being called directly. If the clock uses a gradient, the new solid color is stored but
     * the gradient keeps drawing.
     */
    fun updateClockColor(color: Int) {

        clockElement.color = color

        prefs.edit().putString("clock_color", String.format("#%08X", color)).apply()

        Handler(Looper.getMainLooper()).post { invalidate() }

        Log.d(TAG, "Externally updated clock color to: $color")

    }



    /**
     * Same flow as updateClockColor, applied to the date element and its date_color key.
     */
    fun updateDateColor(color: Int) {

        dateElement.color = color

        prefs.edit().putString("date_color", String.format("#%08X", color)).apply()

        Handler(Looper.getMainLooper()).post { invalidate() }

        Log.d(TAG, "Externally updated date color to: $color")

    }



    /**
     * Same flow as updateClockColor, applied to the countdown element and its countdown_color key.
     */
    fun updateCountdownColor(color: Int) {

        countdownElement.color = color

        prefs.edit().putString("countdown_color", String.format("#%08X", color)).apply()

        Handler(Looper.getMainLooper()).post { invalidate() }

        Log.d(TAG, "Externally updated countdown color to: $color")

    }



    /**
     * Implemented by the host; its single method runs synchronously inside touch-down handling.
     */
    interface OnSetWallpaperClickListener {

        fun onSetWallpaperClicked()

    }



    /**
     * Implemented by the host; when none is registered, the view falls back to showColorless theme
     * handling in showThemeChooserDialog.
     */
    interface OnSettingsClickListener {

        fun onSettingsClicked()

    }



    // Listeners

    private var setWallpaperClickListener: OnSetWallpaperClickListener? = null

    private var settingsClickListener: OnSettingsClickListener? = null



    // Touch state

    private var isDragging = false

    /**
     * Set on ACTION_DOWN inside a resize handle and cleared on ACTION_UP. While true,
     * drawClockElement enlarges the handle by 1.2 and ACTION_MOVE resizes instead of dragging.
     */
    private var isResizing = false

    /**
     * Last pointer position in view pixels. ACTION_MOVE works from the delta since the previous
     * event and then overwrites these, so movement accumulates step by step instead of from the
     * gesture start.
     */
    private var lastTouchX = 0f

    private var lastTouchY = 0f

    /**
     * The pressed flags only change button fill colors: the small element buttons turn dark gray
     * and the main buttons take their darker shade.
     */
    private var isColorButtonPressed = false

    private var isFontButtonPressed = false

    private var isTransparencyButtonPressed = false

    private var isSetWallpaperButtonPressed = false

    private var isSettingsButtonPressed = false



    // Weather effect animation state

    private var effectTime = 0f

    private var effectPulse = 0f

    private var raindropsInitialized = false



    // Media

    private var textureView: TextureView? = null

    /**
     * Non-null only while a video background is set up. setWallpaperBackgroundFromFile creates it,
     * and the image path, both layer setters, onDestroy and onDetachedFromWindow release it and
     * null it so no second release is attempted.
     */
    private var exoPlayer: ExoPlayer? = null

    /**
     * When true, dispatchDraw skips the bitmap layers, text elements and weather, and paints only
     * the main buttons over the TextureView child.
     */
    private var isVideoBackground = false

    /**
     * Decoded layers drawn center-cropped by dispatchDraw; a null layer is skipped.
     */
    private var backgroundBitmap: Bitmap? = null

    private var foregroundBitmap: Bitmap? = null

    private var thirdLayerBitmap: Bitmap? = null

    private var raindropBitmap: Bitmap? = null



    // Paint objects

    private val paint: Paint = Paint().apply {

        isAntiAlias = true

        // Centered alignment makes the x passed to drawText the horizontal middle of the line,
        // which drawClockElement relies on when it passes the element's center x.
        textAlign = Paint.Align.CENTER

    }

    /**
     * Yellow stroke for the selection box drawn around a selected element.
     */
    private val outlinePaint: Paint = Paint().apply {

        isAntiAlias = true

        style = Paint.Style.STROKE

        strokeWidth = 4f

        color = Color.YELLOW

    }

    /**
     * The handle circle is stroked with the black border paint first and then filled yellow at the
     * same radius, so the fill covers the inner half of the border stroke.
     */
    private val resizeHandlePaint: Paint = Paint().apply {

        isAntiAlias = true

        color = Color.YELLOW

        style = Paint.Style.FILL

    }

    private val resizeHandleBorderPaint: Paint = Paint().apply {

        isAntiAlias = true

        color = Color.BLACK

        style = Paint.Style.STROKE

        strokeWidth = 2f

    }



    /**
     * Single default SharedPreferences store shared by element, countdown, weather, theme and
     * custom-color keys; it is read during drawing and touch handling as well as at load time.
     */
    private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * Locale for the SimpleDateFormat instances in updateTimeText; loadAppLocale replaces it.
     */
    private var appLocale: Locale = Locale.getDefault()

    // Countdown updates

    private val countdownHandler = Handler(Looper.getMainLooper())

    /**
     * Each run refreshes the countdown text, posts a redraw and re-posts itself one second later,
     * so the chain continues until countdownHandler.removeCallbacks removes it.
     */
    private val countdownRunnable = object : Runnable {

        override fun run() {

            updateCountdownText()

            Handler(Looper.getMainLooper()).post { invalidate() }

            countdownHandler.postDelayed(this, 1000)

        }

    }



    // Animation loop

    private val animationHandler = Handler(Looper.getMainLooper())

    /**
     * Re-posts itself every 16 ms, about 60 frames per second. Each invalidate runs dispatchDraw,
     * which advances the parallax smoothing and refreshes the clock text.
     */
    private val animationRunnable = object : Runnable {

        override fun run() {

            invalidate()

            animationHandler.postDelayed(this, 16)

        }

    }



    // Sensor-based parallax

    private lateinit var sensorManager: SensorManager

    /**
     * Null on devices without a game rotation vector sensor; startSensorListener then registers
     * nothing, and the parallax targets stay at 0.
     */
    private var rotationSensor: Sensor? = null

    /**
     * Fraction of the remaining gap to the target closed per frame. With a target of 100 px and an
     * offset of 0, successive frames give 8, 15.36, 22.13 px.
     */
    private val smoothingFactor = 0.08f

    /**
     * Scales tilt in radians to pixels: a roll of 0.2 rad gives a target x offset of -15 px before
     * clamping.
     */
    private val xParallaxMultiplier = 75f

    private val yParallaxMultiplier = 75f



    // Parallax

    private var xOffset = 0f

    private var yOffset = 0f

    /**
     * Written by the sensor listener and eased toward by drawForegroundLayerWithParallax on every
     * frame.
     */
    private var targetXOffset = 0f

    private var targetYOffset = 0f

    /**
     * Reused buffers for every sensor event. getOrientation writes azimuth, pitch and roll in
     * radians into indices 0, 1 and 2.
     */
    private val rotationMatrix = FloatArray(9)

    private val orientationAngles = FloatArray(3)

    /**
     * Canvas size from the last parallax draw, used by the sensor listener to clamp targets; the
     * 1080x1920 values apply only until the first draw.
     */
    private var lastCanvasWidth = 1080f

    private var lastCanvasHeight = 1920f



    // Color change receiver

    private val colorChangeReceiver = object : BroadcastReceiver() {

        // Handles COLOR_CHANGED sent through LocalBroadcastManager. A missing color extra defaults
        // to white, and each applied color is persisted in the same #AARRGGBB form as the update
        // methods use.
        override fun onReceive(context: Context?, intent: Intent?) {

            if (intent?.action == "com.torrezo.livewallpaperbyha.COLOR_CHANGED") {

                val elementType = intent.getStringExtra("element_type")

                val color = intent.getIntExtra("color", Color.WHITE)

                Log.d(TAG, "Received color change broadcast: elementType=$elementType, color=$color")

                // An unknown or missing element_type changes no element, but the redraw below is
                // still posted.
                when (elementType) {

                    "clock" -> {

                        clockElement.color = color

                        prefs.edit().putString("clock_color", String.format("#%08X", color)).apply()

                        Log.d(TAG, "Updated clock color to: $color")

                    }

                    "date" -> {

                        dateElement.color = color

                        prefs.edit().putString("date_color", String.format("#%08X", color)).apply()

                        Log.d(TAG, "Updated date color to: $color")

                    }

                    "countdown" -> {

                        countdownElement.color = color

                        prefs.edit().putString("countdown_color", String.format("#%08X", color)).apply()

                        Log.d(TAG, "Updated countdown color to: $color")

                    }

                }

                // The redraw is posted to the main looper after the new color is stored.
                Handler(Looper.getMainLooper()).post {

                    invalidate()

                    Log.d(TAG, "Invalidated view for color change")

                }

            }

        }

    }



    /**
     * Three slots per weather kind; loadWeatherEffectBitmaps fills slot 0 and sets slots 1 and 2
     * to null.
     */
    private var rainEffectBitmaps: Array<Bitmap?> = arrayOfNulls(3)

    private var snowEffectBitmaps: Array<Bitmap?> = arrayOfNulls(3)

    private var cloudsEffectBitmaps: Array<Bitmap?> = arrayOfNulls(3)

    private var sunEffectBitmaps: Array<Bitmap?> = arrayOfNulls(3)

    private var thunderEffectBitmaps: Array<Bitmap?> = arrayOfNulls(3)

    private var mistEffectBitmaps: Array<Bitmap?> = arrayOfNulls(3)



    /**
     * Gson-parsed forecast from the weather_forecast_json preference; null when the JSON is absent
     * or parsing failed.
     */
    private var forecast: ForecastResponse? = null

    /**
     * Condition name such as "Clear", "Rain" or "Snow" that the weather drawers map to an effect.
     */
    private var weatherCondition: String = "Clear"

    private val gson = Gson()

    private val raindrops = mutableListOf<Raindrop>()

    private val raindropPaint: Paint = Paint().apply { isAntiAlias = true }



    // Touch and button layout

    private val touchSlop = 10f

    /**
     * Recomputed on every dispatchDraw as 15% of the canvas width, clamped to 100..200 px. Element
     * buttons use it directly and the two main buttons use 1.2 times it.
     */
    private var buttonSize = 120f

    private val buttonMargin = 30f

    /**
     * Rebuilt only while drawing: the element button rects in drawClockElement and the main ones
     * in drawMainActionButtons. Until the first draw they are empty RectF instances whose
     * contains() returns false, so touches cannot hit them.
     */
    private var colorButtonRect = RectF()

    private var fontButtonRect = RectF()

    private var transparencyButtonRect = RectF()

    private var setWallpaperButtonRect = RectF()

    private var settingsButtonRect = RectF()

    private val handleSize = 50f

    private val minSizePercent = 5f

    /**
     * Base half-width of the square touch area around a resize handle; isPointInResizeHandle
     * scales it with the view width.
     */
    private val handleTouchSize = 60f



    /**
     * Oldest first, capped at maxCustomColors, persisted under the keys custom_color_0 through
     * custom_color_9.
     */
    private val customColors = mutableListOf<Int>()

    private val maxCustomColors = 10



    // Clock elements

    private var clockElement = ClockElement(50f, 25f, 160f, Color.WHITE, "sans-serif", "12:00")

    /**
     * Defaults: x and y are percentages of the canvas, size is parts per thousand of its width.
     * loadPreferences skips date and countdown values while those features are disabled, so these
     * defaults remain until a later load. The texts are placeholders that updateTimeText and
     * updateCountdownText replace.
     */
    private var dateElement = ClockElement(50f, 40f, 80f, Color.WHITE, "sans-serif", "Monday, 1 Jan", false)

    private var countdownElement = ClockElement(50f, 75f, 120f, Color.WHITE, "sans-serif", "00:00:00", false)





    /**
     * Kotlin runs property initializers and init blocks in declaration order, so every field this
     * block reaches must be declared above it. sensorEventListener, declared below, is first used
     * from startSensorListener after construction.
     */
    init {

        Log.d(TAG, "InteractivePreviewView initialized")

        // ViewGroups set the will-not-draw flag by default; clearing it tells the framework this
        // view paints content itself.
        setWillNotDraw(false)

        initializeSensorSystem()

        // The locale must be loaded before updateTimeText, whose SimpleDateFormat instances use
        // appLocale.
        loadAppLocale()

        loadPreferences()

        loadWeatherEffectBitmaps()

        loadWeatherPreferences()

        updateTimeText()

        // Paired with the unregisterReceiver call in onDetachedFromWindow.
        LocalBroadcastManager.getInstance(context).registerReceiver(colorChangeReceiver, IntentFilter("com.torrezo.livewallpaperbyha.COLOR_CHANGED"))

        Log.d(TAG, "Registered color change broadcast receiver")

    }



    // Converts device tilt into clamped parallax target offsets

    private val sensorEventListener = object : SensorEventListener {

        // Only game-rotation-vector events are used. Example on a 1080-wide canvas: roll 0.3 rad
        // gives -22.5 px, and pitch 2 rad gives 150 px, clamped to 108 because 10% of 1080 is 108.
        override fun onSensorChanged(event: SensorEvent?) {

            if (event != null && event.sensor?.type == Sensor.TYPE_GAME_ROTATION_VECTOR) {

                SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)

                SensorManager.getOrientation(rotationMatrix, orientationAngles)

                val pitch = orientationAngles[1]

                val roll = orientationAngles[2]

                val baseXOffset = -roll * xParallaxMultiplier

                val baseYOffset = yParallaxMultiplier * pitch

                val maxOffsetX = lastCanvasWidth * 0.1f

                val maxOffsetY = lastCanvasHeight * 0.1f

                // The 50 px floor keeps some movement on small canvases: at 400 px wide, 10% is
                // 40, so the limit becomes ±50.
                val safeMaxOffsetX = maxOffsetX.coerceAtLeast(50f)

                val safeMaxOffsetY = maxOffsetY.coerceAtLeast(50f)

                targetXOffset = baseXOffset.coerceIn(-safeMaxOffsetX, safeMaxOffsetX)

                targetYOffset = baseYOffset.coerceIn(-safeMaxOffsetY, safeMaxOffsetY)

            }

        }



        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    }



    /**
     * Keeps the default View sizing from the measure specs and logs the sizes.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        Log.d(TAG, "onMeasure called: ${MeasureSpec.getSize(widthMeasureSpec)}x${MeasureSpec.getSize(heightMeasureSpec)}")

    }



    /**
     * Lays out the TextureView, the only possible child, across the whole view using coordinates
     * relative to this view, hence r - l and b - t.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {

        Log.d(TAG, "onLayout called: changed=$changed, bounds=($l,$t)-($r,$b)")

        textureView?.layout(0, 0, r - l, b - t)

        if (changed) {

            // A size change needs a fresh frame so the layers are re-cropped to the new bounds.
            post { invalidate() }

        }

    }



    /**
     * Called for changes on this view or any ancestor, and visibility is that of changedView.
     * Every start below has a matching stop in the other branch, so showing and hiding repeatedly
     * leaves one ticker, one animation loop and one sensor registration.
     */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {

        super.onVisibilityChanged(changedView, visibility)

        Log.d(TAG, "Visibility changed: $visibility (VISIBLE=${VISIBLE}, GONE=${GONE}, INVISIBLE=${INVISIBLE})")

        when (visibility) {

            VISIBLE -> {

                startCountdownUpdates()

                startAnimationLoop()

                startSensorListener()

                // Playback resumes only once a TextureView exists for the player to render into.
                if (isVideoBackground && textureView != null) {

                    exoPlayer?.play()

                    Log.d(TAG, "Video playback resumed on visibility change")

                }

            }

            GONE, INVISIBLE -> {

                stopCountdownUpdates()

                stopAnimationLoop()

                stopSensorListener()

                if (isVideoBackground) {

                    exoPlayer?.pause()

                    Log.d(TAG, "Video playback paused on visibility change")

                }

            }

        }

    }







    /**
     * Fills the three elements from preferences; only the clock loads unconditionally. Each color
     * can be stored as a hex string or as an int, and both paths end in Color.parseColor.
     */
    private fun loadPreferences() {
        // Load custom colors
        loadCustomColors()
        
        // Load clock preferences
        clockElement.apply {
            // Handle color as string/hex value
            val colorValue = try {
                // getString throws ClassCastException when the key holds an int. The fallback
                // formats that int into the same #AARRGGBB text, so 0xFFFF0000 becomes "#FFFF0000"
                // and both paths converge.
                prefs.getString("clock_color", "#FFFFFFFF")
            } catch (e: ClassCastException) {
                // Fallback for integer color values
                val intColor = prefs.getInt("clock_color", 0xFFFFFFFF.toInt())
                String.format("#%08X", intColor)
            }
            
            // parseColor accepts #RRGGBB and #AARRGGBB; a null string or an exception from
            // unparsable text falls back to opaque white.
            color = try {
                colorValue?.let { Color.parseColor(it) } ?: 0xFFFFFFFF.toInt()
            } catch (e: Exception) {
                0xFFFFFFFF.toInt() // Default to white if parsing fails
            }
            // Size, position and alpha are stored as ints and widened to Float here; positions are
            // percentages from 0 to 100, and alpha runs from 0 to 255.
            size = prefs.getInt("clock_size", 160).toFloat()
            x = prefs.getInt("clock_position_x", 50).toFloat()
            y = prefs.getInt("clock_position_y", 25).toFloat()
            font = prefs.getString("clock_font", "sans-serif") ?: "sans-serif"
            useGradient = prefs.getBoolean("clock_use_gradient", false)
            startColor = prefs.getInt("clock_start_color", 0xFF00FFFF.toInt())
            endColor = prefs.getInt("clock_end_color", 0xFFFF00FF.toInt())
            // The angle is stored as a float in degrees and sets the direction of the text
            // gradient in drawClockElement.
            gradientAngle = prefs.getFloat("clock_gradient_angle", 45f)
            alpha = prefs.getInt("clock_alpha", 255)
        }

        // Load date preferences
        dateElement.apply {
            // Check if the date is enabled
            val dateEnabled = prefs.getBoolean("date_enabled", true)
            
            // Only load other properties if the date is enabled
            if (dateEnabled) {
                // Handle color as string/hex value
                val colorValue = try {
                    // Read only while date_enabled is true. Otherwise the element keeps whatever
                    // it held, which is the constructor defaults on the first load or the previous
                    // values on refreshPreferences.
                    prefs.getString("date_color", "#FFFFFFFF")
                } catch (e: ClassCastException) {
                    // Fallback for integer color values
                    val intColor = prefs.getInt("date_color", 0xFFFFFFFF.toInt())
                    String.format("#%08X", intColor)
                }
                
                color = try {
                    colorValue?.let { Color.parseColor(it) } ?: 0xFFFFFFFF.toInt()
                } catch (e: Exception) {
                    0xFFFFFFFF.toInt() // Default to white if parsing fails
                }
                // Same key scheme as the clock with the date_ prefix; the defaults mirror the
                // constructor values for the date element.
                size = prefs.getInt("date_size", 80).toFloat()
                x = prefs.getInt("date_position_x", 50).toFloat()
                y = prefs.getInt("date_position_y", 40).toFloat()
                font = prefs.getString("date_font", "sans-serif") ?: "sans-serif"
                useGradient = prefs.getBoolean("date_use_gradient", false)
                startColor = prefs.getInt("date_start_color", 0xFFFFFF00.toInt())
                endColor = prefs.getInt("date_end_color", 0xFF00FF00.toInt())
                gradientAngle = prefs.getFloat("date_gradient_angle", 90f)
                alpha = prefs.getInt("date_alpha", 255)
            }
        }

        // Load countdown preferences
        countdownElement.apply {
            // Check if countdown is enabled
            val countdownEnabled = prefs.getBoolean("countdown_enabled", false)
            
            // Only load other properties if countdown is enabled
            if (countdownEnabled) {
                // Handle color as string/hex value
                val colorValue = try {
                    // Countdown values load only when countdown_enabled is true, which defaults to
                    // false.
                    prefs.getString("countdown_color", "#FFFFFFFF")
                } catch (e: ClassCastException) {
                    // Fallback for integer color values
                    val intColor = prefs.getInt("countdown_color", 0xFFFFFFFF.toInt())
                    String.format("#%08X", intColor)
                }
                
                color = try {
                    colorValue?.let { Color.parseColor(it) } ?: 0xFFFFFFFF.toInt()
                } catch (e: Exception) {
                    0xFFFFFFFF.toInt() // Default to white if parsing fails
                }
                // The size key is countdown_font_size rather than the prefix-plus-size pattern;
                // saveElementPreferences writes the same key.
                size = prefs.getInt("countdown_font_size", 120).toFloat()
                x = prefs.getInt("countdown_position_x", 50).toFloat()
                y = prefs.getInt("countdown_position_y", 75).toFloat()
                font = prefs.getString("countdown_font", "sans-serif") ?: "sans-serif"
                useGradient = prefs.getBoolean("countdown_use_gradient", false)
                startColor = prefs.getInt("countdown_start_color", 0xFF0000FF.toInt())
                endColor = prefs.getInt("countdown_end_color", 0xFFFF0000.toInt())
                gradientAngle = prefs.getFloat("countdown_gradient_angle", 0f)
                alpha = prefs.getInt("countdown_alpha", 255)
            }
        }
        
        // The completion message is read but not used here
        val completionMessage = prefs.getString("countdown_completion_message", "")
        if (completionMessage != null && completionMessage.isNotEmpty()) {
        }
    }

    // Custom Colors Management Methods
    private fun loadCustomColors() {
        // Clearing first lets repeated loads avoid duplicates. Slots are read in index order and
        // -1 marks an empty slot, so gaps collapse: values in slots 0 and 3 load as a two-entry
        // list.
        customColors.clear()
        for (i in 0 until maxCustomColors) {
            val color = prefs.getInt("custom_color_$i", -1)
            if (color != -1) {
                customColors.add(color)
            }
        }
        Log.d(TAG, "Loaded ${customColors.size} custom colors from preferences")
    }

    /**
     * Writes the list back under index-based keys starting at 0; apply() persists asynchronously.
     */
    private fun saveCustomColors() {
        val editor = prefs.edit()
        for (i in customColors.indices) {
            editor.putInt("custom_color_$i", customColors[i])
        }
        editor.apply()
    }

    /**
     * Removes all ten slot keys regardless of the current list size.
     */
    private fun clearCustomColors() {
        customColors.clear()
        val editor = prefs.edit()
        for (i in 0 until maxCustomColors) {
            editor.remove("custom_color_$i")
        }
        editor.apply()
        Log.d(TAG, "Cleared all custom colors")
    }

    /**
     * Moves an existing color to the end instead of duplicating it. When the list holds ten colors
     * A..J and K is added, A is dropped and the list becomes B..K.
     */
    private fun addCustomColor(color: Int) {
        // Remove if already exists
        customColors.removeAll { it == color }
        
        // Add to the end of the list
        customColors.add(color)
        
        // Keep only the most recent maxCustomColors colors
        while (customColors.size > maxCustomColors) {
            customColors.removeAt(0)
        }
        
        saveCustomColors()
        Log.d(TAG, "Added custom color: ${String.format("#%08X", color)}, total custom colors: ${customColors.size}")
    }

    /**
     * Decodes slot 0 of each weather kind plus the raindrop image. An exception skips the
     * remaining decodes in the block and is only logged.
     */
    private fun loadWeatherEffectBitmaps() {
        try {
            // Snow
            snowEffectBitmaps[0] = BitmapFactory.decodeResource(resources, R.drawable.snow_effect1)
            snowEffectBitmaps[1] = null
            snowEffectBitmaps[2] = null
            // Clouds
            cloudsEffectBitmaps[0] = BitmapFactory.decodeResource(resources, R.drawable.clouds_effect1)
            cloudsEffectBitmaps[1] = null
            cloudsEffectBitmaps[2] = null
            // Sun
            sunEffectBitmaps[0] = BitmapFactory.decodeResource(resources, R.drawable.sun_effect)
            sunEffectBitmaps[1] = null
            sunEffectBitmaps[2] = null
            // Thunder
            thunderEffectBitmaps[0] = BitmapFactory.decodeResource(resources, R.drawable.thunder_effect1)
            thunderEffectBitmaps[1] = null
            thunderEffectBitmaps[2] = null
            // Mist
            mistEffectBitmaps[0] = BitmapFactory.decodeResource(resources, R.drawable.mist_effect1)
            mistEffectBitmaps[1] = null
            mistEffectBitmaps[2] = null
            // Rain Drop
            raindropBitmap = BitmapFactory.decodeResource(resources, R.drawable.rain_drop)
        } catch (e: Exception) { Log.e("WeatherEffects", "Error loading weather effect bitmaps: ${e.message}") }
    }

    private fun loadWeatherPreferences() {
        // Load weather settings from SharedPreferences
        weatherEnabled = prefs.getBoolean("weather_enabled", false)
        Log.d(TAG, "Weather enabled from prefs: $weatherEnabled")
        
        // FORCE ENABLE WEATHER FOR TESTING
        weatherEnabled = true
        Log.d(TAG, "FORCE ENABLING weather for testing")
        
        if (weatherEnabled) {
            // Load actual forecast data from preferences
            val forecastJson = prefs.getString("weather_forecast_json", null)
            Log.d(TAG, "Forecast JSON exists: ${forecastJson != null}")

            // Gson returns null for null JSON, so a missing preference yields a null forecast;
            // malformed JSON throws, which is caught and also yields null.
            forecast = try {
                gson.fromJson(forecastJson, ForecastResponse::class.java)
            } catch (e: Exception) {
                Log.e(TAG, "Error parsing forecast JSON: ${e.message}")
                null
            }
            weatherCondition = getCurrentWeatherCondition()
            Log.d(TAG, "Current weather condition: $weatherCondition")
            
            // FORCE RAIN CONDITION FOR TESTING
            weatherCondition = "Rain"
            Log.d(TAG, "FORCE SETTING to Rain for testing")
        } else {
            forecast = null
            Log.d(TAG, "Weather is disabled, setting forecast to null")
        }
    }

    /**
     * Picks the forecast entry whose dt (seconds) is nearest the current time. With entries at
     * 1000 and 4600 and now at 3000, the distances are 2000 and 1600, so the second entry's first
     * weather main is returned. An empty or missing list returns "Clear".
     */
    private fun getCurrentWeatherCondition(): String {
        if (forecast?.list.isNullOrEmpty()) return "Clear"
        val currentTime = System.currentTimeMillis() / 1000
        // Use the forecast entry closest to the current time
        val closestItem = forecast?.list?.minByOrNull { item ->
            kotlin.math.abs(item.dt - currentTime)
        }
        return closestItem?.weather?.firstOrNull()?.main ?: "Clear"
    }
    
    /**
     * Runs on every frame from dispatchDraw, so preference changes to the formats show up on the
     * next redraw. With 12h the pattern is "hh:mm a", giving text like "07:05 PM" in an English
     * locale.
     */
    private fun updateTimeText() {
        try {
            // Load time format preference
            val timeFormat = prefs.getString("time_format", "24h") ?: "24h"
            val pattern = if (timeFormat == "12h") "hh:mm a" else "HH:mm"
            val sdf = SimpleDateFormat(pattern, appLocale)
            clockElement.text = sdf.format(Date())
            
            // Load date format preference
            var datePattern = prefs.getString("date_format", "MM/dd/yyyy") ?: "MM/dd/yyyy"
            // The stored pattern is mapped to a known form, with "EEEE, " prefixed for the weekday
            // when show_day_of_week is true. Patterns not listed, including the default
            // "MM/dd/yyyy", fall to the last branch and become "d MMMM".
            val showDayOfWeek = prefs.getBoolean("show_day_of_week", false)
            
            // Apply consistent date format patterns
            datePattern = when (datePattern) {
                "dd. MMMM" -> if (showDayOfWeek) "EEEE, dd. MMMM" else "dd. MMMM"
                "dd. MMMM yyyy" -> if (showDayOfWeek) "EEEE, dd. MMMM yyyy" else "dd. MMMM yyyy"
                "dd/MM/yyyy" -> if (showDayOfWeek) "EEEE, dd/MM/yyyy" else "dd/MM/yyyy"
                "yyyy-MM-dd" -> if (showDayOfWeek) "EEEE, yyyy-MM-dd" else "yyyy-MM-dd"
                "dd MMMM yyyy" -> if (showDayOfWeek) "EEEE, dd MMMM yyyy" else "dd MMMM yyyy"
                "dd MMMM" -> if (showDayOfWeek) "EEEE, dd MMMM" else "dd MMMM"
                "MMMM dd" -> if (showDayOfWeek) "EEEE, MMMM dd" else "MMMM dd"
                "dd.MM.yyyy" -> if (showDayOfWeek) "EEEE, dd.MM.yyyy" else "dd.MM.yyyy"
                else -> if (showDayOfWeek) "EEEE, d MMMM" else "d MMMM"
            }
            
            // Example: "dd.MM.yyyy" with the weekday on becomes "EEEE, dd.MM.yyyy", formatted with
            // appLocale.
            val dateFormat = SimpleDateFormat(datePattern, appLocale)
            dateElement.text = dateFormat.format(Date())
        } catch (e: Exception) {
            Log.e(TAG, "Error updating time text: ${e.message}")
            // Fallback to default format if there's an error
            try {
                // The fallback formats use the device default locale; if they fail too, fixed
                // placeholder strings are used.
                val fallbackSdf = SimpleDateFormat("HH:mm", Locale.getDefault())
                clockElement.text = fallbackSdf.format(Date())
                val fallbackDateFormat = SimpleDateFormat("d MMMM", Locale.getDefault())
                dateElement.text = fallbackDateFormat.format(Date())
            } catch (fallbackException: Exception) {
                Log.e(TAG, "Fallback format also failed: ${fallbackException.message}")
                clockElement.text = "12:00"
                dateElement.text = "1 Jan"
            }
        }
    }

    /**
     * Runs every second from the ticker and on every frame from dispatchDraw. Disabled gives empty
     * text, a zero target gives "No target set", and a past target gives the completion message or
     * empty text.
     */
    private fun updateCountdownText() {
        // Check if countdown is enabled
        val countdownEnabled = prefs.getBoolean("countdown_enabled", false)
        if (!countdownEnabled) {
            countdownElement.text = ""
            return
        }
        
        // Load target date and time
        val targetTimeMillis = prefs.getLong("countdown_target_datetime", 0L)
        // A stored 0 is the marker for no target date having been set.
        if (targetTimeMillis == 0L) {
            countdownElement.text = "No target set"
            return
        }
        
        val currentTime = System.currentTimeMillis()
        val timeDifference = targetTimeMillis - currentTime
        
        // A target in the past or exactly now counts as complete. An empty result makes
        // drawImageBackgroundUI skip the countdown entirely.
        if (timeDifference <= 0) {
            // Countdown completed
            val completionMessage = prefs.getString("countdown_completion_message", "") ?: ""
            countdownElement.text = if (completionMessage.isNotEmpty()) completionMessage else ""
            return
        }
        
        // Load countdown format
        val countdownFormat = prefs.getString("countdown_format", "days_hours_minutes") ?: "days_hours_minutes"
        
        // Each unit is a total, not a remainder; the formats below take remainders with %. For
        // 90,061,000 ms: days 1, hours 25, minutes 1501, seconds 90061, so the default format
        // gives "1 days\n01:01:01".
        val days = timeDifference / (1000 * 60 * 60 * 24)
        val hours = timeDifference / (1000 * 60 * 60)
        val minutes = timeDifference / (1000 * 60)
        val seconds = timeDifference / 1000
        
        // Unknown format names use the same layout as days_hours_minutes. The branches after the
        // first are reached only when the larger units are zero, so their hours or minutes are
        // already below 24 or 60.
        val formattedTime = when (countdownFormat) {
            "days_hours_minutes" -> {
                if (days > 0) {
                    String.format("%d days\n%02d:%02d:%02d", days, hours % 24, minutes % 60, seconds % 60)
                } else if (hours > 0) {
                    String.format("0 days\n%02d:%02d:%02d", hours, minutes % 60, seconds % 60)
                } else if (minutes > 0) {
                    String.format("0 days\n00:%02d:%02d", minutes, seconds % 60)
                } else {
                    String.format("0 days\n00:00:%02d", seconds)
                }
            }
            "hours_minutes_seconds" -> {
                // Hours are not reduced modulo 24 here, so 50 hours left shows as "50:00:00".
                String.format("%02d:%02d:%02d", hours, minutes % 60, seconds % 60)
            }
            "minutes_seconds" -> {
                // Minutes are not reduced either: 125 minutes and 5 seconds shows as "125:05".
                String.format("%02d:%02d", minutes, seconds % 60)
            }
            else -> {
                if (days > 0) {
                    String.format("%d days\n%02d:%02d:%02d", days, hours % 24, minutes % 60, seconds % 60)
                } else if (hours > 0) {
                    String.format("0 days\n%02d:%02d:%02d", hours, minutes % 60, seconds % 60)
                } else if (minutes > 0) {
                    String.format("0 days\n00:%02d:%02d", minutes, seconds % 60)
                } else {
                    String.format("0 days\n00:00:%02d", seconds)
                }
            }
        }
        
        countdownElement.text = formattedTime
    }

    companion object {
        private const val TAG = "InteractivePreviewView"
        /**
         * Base handle diameter, scaled with canvas width and clamped in drawClockElement.
         */
        private const val RESIZE_HANDLE_SIZE = 50f
        private const val ELEMENT_PADDING = 20f
        private const val BUTTON_MARGIN = 30f

        /**
         * Center-crops with a no-parallax draw. The scale is the larger of the width and height
         * ratios, so the bitmap covers the canvas. Example: a 1000x1000 bitmap on 1080x1920 scales
         * by 1.92 to 1920x1920, with left -420 and top 0.
         */
        private fun drawLayerCentered(canvasWidth: Float, canvasHeight: Float, canvas: Canvas, bitmap: Bitmap?) {
            bitmap?.let {
                val bitmapWidth = it.width.toFloat()
                val bitmapHeight = it.height.toFloat()
                val scale = max(canvasWidth / bitmapWidth, canvasHeight / bitmapHeight)
                val scaledWidth = bitmapWidth * scale
                val scaledHeight = bitmapHeight * scale
                val left = (canvasWidth - scaledWidth) / 2f
                val top = (canvasHeight - scaledHeight) / 2f
                val srcRect = Rect(0, 0, it.width, it.height)
                val dstRect = RectF(left, top, left + scaledWidth, top + scaledHeight)
                canvas.drawBitmap(it, srcRect, dstRect, null)
            }
        }

        /**
         * Posts one invalidate for the next message-loop pass and a second one 50 ms later.
         */
        fun updateGradientImmediately(preview: InteractivePreviewView) {
            // Ensure gradient updates immediately with multiple refresh attempts
            preview.post {
                preview.invalidate()
            }
            // Additional forced refresh to ensure changes appear immediately
            preview.postDelayed({
                preview.invalidate()
            }, 50)
        }

        /**
         * Redraws a color preview swatch from the alpha and HSV values the picker's sliders hold.
         */
        fun updateColorPreview(
            currentAlpha: Ref.IntRef,
            currentHue: Ref.FloatRef,
            currentSaturation: Ref.FloatRef,
            currentValue: Ref.FloatRef,
            colorPreview: View
        ) {
            // HSVToColor takes hue in degrees 0..360 and saturation and value in 0..1, with alpha
            // given separately from 0 to 255.
            val newColor = Color.HSVToColor(currentAlpha.element, floatArrayOf(currentHue.element, currentSaturation.element, currentValue.element))
            colorPreview.setBackgroundColor(newColor)
        }
    }

    /**
     * Calls super first so the TextureView child, when present, is painted before the overlays.
     * Refreshing the time and countdown on every frame keeps the text current under the 16 ms
     * animation loop.
     */
    override fun dispatchDraw(canvas: Canvas) {
        Log.d(TAG, "=== dispatchDraw called ===")
        super.dispatchDraw(canvas)

        val canvasWidth = canvas.width.toFloat()
        val canvasHeight = canvas.height.toFloat()

        // Calculate button areas dynamically based on screen size
        val minButtonSize = 100f
        val maxButtonSize = 200f
        // On a 1080-wide canvas, 15% is 162, which lies inside 100..200; on 600 px it becomes 100.
        buttonSize = (canvasWidth * 0.15f).coerceIn(minButtonSize, maxButtonSize)

        updateTimeText()
        updateCountdownText()

        // Only draw the background layers, time text, date, and weather UI if we're not showing a video background.
        if (!isVideoBackground) {
            // Paint order is background, weather, text elements (with weather drawn again inside),
            // parallax foreground, then the third layer, so the last two cover the text where they
            // are opaque.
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

    /**
     * Draws the enabled text elements and then the weather overlay. The countdown is drawn only
     * when it is enabled and its text is non-empty.
     */
    private fun drawVideoBackgroundUI(canvas: Canvas) {
        // Draw clock elements if they're visible
        if (prefs.getBoolean("clock_enabled", true)) {
            drawClockElement(canvas, clockElement)
        }
        if (prefs.getBoolean("date_enabled", true)) {
            drawClockElement(canvas, dateElement)
        }
        if (prefs.getBoolean("countdown_enabled", false) && countdownElement.text.isNotEmpty()) {
            drawClockElement(canvas, countdownElement)
        }
        // Draw weather overlay so the user sees weather effects in preview.
        if (weatherEnabled) {
            drawWeatherEffectsForPreview(canvas)
        }
    }

    /**
     * The enabled flags are read from preferences on every frame, so toggling a feature takes
     * effect on the next redraw. The countdown also needs non-empty text, which it lacks after
     * completion without a message.
     */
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
     * Builds a gradient through the view center along the given angle. At 0° on a 1000x800 view it
     * runs from (0,400) to (1000,400); at 90° it runs from (500,0) to (500,800). Colors beyond the
     * ends are clamped.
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

    /**
     * Positions come from percentages of the canvas, and the text size is element.size thousandths
     * of the width: 160 on a 1080 canvas gives 172.8 px. Lines are stacked around the center
     * point. When the element is selected, its outline, buttons, center guides and resize handle
     * are drawn and outlineRect is stored for hit testing.
     */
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
        val lines = text.split("\n")
        val fontMetrics = paint.fontMetrics
        // ascent is negative, so descent - ascent is the full line height. With ascent -150 and
        // descent 40, a line is 190 px and two lines need 380 px.
        val lineHeight = fontMetrics.descent - fontMetrics.ascent
        val totalTextHeight = lines.size * lineHeight
        var maxWidth = 0f
        for (line in lines) {
            maxWidth = maxOf(maxWidth, paint.measureText(line))
        }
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
            // The gradient is rebuilt per line, centered on the line's baseline and spanning half
            // the line width each way along the angle. At 0° with a 400 px line centered at 540,
            // it runs from 340 to 740. The element alpha replaces the alpha of both gradient
            // colors.
            if (element.useGradient) {
                val textWidth = paint.measureText(line)
                val textHeight = fontMetrics.descent - fontMetrics.ascent
                val gradientAngle = Math.toRadians(element.gradientAngle.toDouble())
                val centerX = x
                val centerY = lineY
                val dx = cos(gradientAngle).toFloat()
                val dy = sin(gradientAngle).toFloat()
                val halfWidth = textWidth / 2f
                val halfHeight = textHeight / 2f
                val x0 = centerX - dx * halfWidth
                val y0 = centerY - dy * halfHeight
                val x1 = centerX + dx * halfWidth
                val y1 = centerY + dy * halfHeight
                val startColorWithAlpha = Color.argb(element.alpha, Color.red(element.startColor), Color.green(element.startColor), Color.blue(element.startColor))
                val endColorWithAlpha = Color.argb(element.alpha, Color.red(element.endColor), Color.green(element.endColor), Color.blue(element.endColor))
                paint.shader = LinearGradient(x0, y0, x1, y1, startColorWithAlpha, endColorWithAlpha, Shader.TileMode.CLAMP)
                paint.alpha = 255 // Alpha is already in the colors
            } else {
                // Element alpha replaces the color's own alpha, so color 0x80FF0000 with alpha 255
                // draws opaque red.
                val colorWithAlpha = Color.argb(
                    element.alpha,
                    Color.red(element.color),
                    Color.green(element.color),
                    Color.blue(element.color)
                )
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

            // The outline is padded 20 px beyond the text box. Storing it lets isPointInElement
            // and isPointInResizeHandle test touches against the box as last drawn.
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
            // Scaling example: a 1440 px canvas gives factor 1.333, a button margin of 40 and a
            // handle of 66.7 px. Widths of 864 or less all use the 0.8 floor.
            val buttonMargin = (BUTTON_MARGIN * scaleFactor).coerceIn(20f, 50f)
            val handleSize = (RESIZE_HANDLE_SIZE * scaleFactor).coerceIn(40f, 80f)

            // DRAW CENTER HORIZONTAL AND VERTICAL LINES FOR ALIGNMENT
            val centerX = canvas.width / 2f
            val centerY = canvas.height / 2f

            // Set up paint for center alignment lines
            val centerLinePaint = Paint().apply {
                color = Color.argb(200, 0, 255, 255)
                strokeWidth = 3f
                // Dashed guides with 15 px dashes and 10 px gaps in translucent cyan mark the
                // screen center while an element is selected.
                pathEffect = DashPathEffect(floatArrayOf(15f, 10f), 0f)
            }

            // Always draw vertical line through center of screen
            canvas.drawLine(centerX, 0f, centerX, canvas.height.toFloat(), centerLinePaint)

            // Always draw horizontal line through center of screen
            canvas.drawLine(0f, centerY, canvas.width.toFloat(), centerY, centerLinePaint)

            // Determine if text box is in top half or bottom half to position buttons accordingly
            val isInTopHalf = (outlineRect.top + outlineRect.bottom) / 2f < centerY

            // Compares the outline's vertical center with the canvas center. An element centered
            // at y 400 on a 1920 canvas gets its buttons below the box; one at 1500 gets them
            // above.
            if (isInTopHalf) {
                // Text is in top half, show buttons BELOW the text rectangle
                val buttonRowY = outlineRect.bottom + buttonMargin
                val buttonSpacing = 15f // Small gap between buttons
                val totalWidth = buttonSize * 3 + buttonSpacing * 2
                // Centers the three-button row under the box. With outline centerX 540, buttonSize
                // 162 and spacing 15, the total is 516 and the row starts at 282: color 282..444,
                // transparency 459..621, font 636..798.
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
                // Here the row's top is outline.top - margin - buttonSize, so its bottom edge sits
                // one margin above the box; the x layout matches the top-half case.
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
            // The handle sits on the outline's bottom-right corner, the same point
            // isPointInResizeHandle tests against, and grows by 1.2 while a resize is in progress.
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

    /**
     * ACTION_DOWN is resolved in priority order: main buttons, each selected element's buttons,
     * resize handles, element bodies, and finally a tap on empty space. Returning false for that
     * last case means Android delivers no further events of that gesture to this view.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.x
        val y = event.y

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Check if click is on SET WALLPAPER button
                if (setWallpaperButtonRect.contains(x, y)) {
                    // Main buttons are tested first, so they take the touch even when an element
                    // lies under them. The action fires on touch-down, not on release.
                    isSetWallpaperButtonPressed = true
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
                    // The three element buttons share one set of rects. selectElement keeps at
                    // most one element selected, so the isSelected check picks the element that
                    // owns the buttons.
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
                    // Handles are tested before element bodies, so a handle overlapping its
                    // element's box starts a resize rather than a drag.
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
                    // A tap on the body outside the handle selects the element and starts a drag.
                    // When elements overlap, the clock wins over the date, and the date over the
                    // countdown.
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
                // Clears the selection on all three elements so no outline or buttons are drawn
                // for any of them.
                dateElement.isSelected = false
                countdownElement.isSelected = false
                Handler(Looper.getMainLooper()).post { invalidate() }
                return false
            }

            // Releasing resets the pressed-state flags listed here and persists any drag or
            // resize. The event is consumed in every case.
            MotionEvent.ACTION_UP -> {
                // Reset button press states
                isColorButtonPressed = false
                isFontButtonPressed = false
                isSetWallpaperButtonPressed = false
                isSettingsButtonPressed = false
                Handler(Looper.getMainLooper()).post { invalidate() }

                // Positions and sizes change only in memory during the gesture and are written to
                // preferences once, on release.
                if (isDragging || isResizing) {
                    saveElementPreferences()
                    isDragging = false
                    isResizing = false
                    return true
                }
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                // The moved element is found by selection order: clock, then date, else countdown.
                if (isDragging && !isResizing) {
                    // Find which visible element is selected and move it
                    val selectedElement = when {
                        clockElement.isSelected -> clockElement
                        dateElement.isSelected -> dateElement
                        else -> countdownElement // Fallback to countdown if needed
                    }

                    // Calculate movement in percentage
                    val deltaX = x - lastTouchX
                    // Pixel deltas become percentages of the view: 54 px on a 1080-wide view adds
                    // 5 to x. Clamping to 0..100 keeps the element's center on screen.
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
                    // The step length carries the sign of dx + dy, so dragging down-right grows
                    // the text and up-left shrinks it. With dx 6 and dy 8 the step is 10, and size
                    // grows by 5 thousandths of the width.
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

        // Other actions, and moves with neither drag nor resize active, go to the default
        // handling.
        return super.onTouchEvent(event)
    }

    /**
     * Prefers the outline stored at the element's last selected draw, which stays set after
     * deselection. The fallback box, used before any selected draw, measures with top-to-bottom
     * metrics and getTextBounds and adds 15 px of padding instead of the 20 used for the outline.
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
        // bottom - top spans the font's extreme extents, so this box is a little taller than the
        // descent - ascent height used for drawing.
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

        // Edges are inclusive, so a touch exactly on the boundary counts as inside.
        return touchX >= left && touchX <= right && touchY >= top && touchY <= bottom
    }

    /**
     * A square of half-width handleRadius around the outline's bottom-right corner. At width 1440
     * the factor is 1.333, so the radius is 80; at 2160 the factor is 2, giving 120, which is
     * clamped to 100. An element never drawn selected has no rect and returns false.
     */
    private fun isPointInResizeHandle(touchX: Float, touchY: Float, element: ClockElement): Boolean {
        element.outlineRect?.let { rect ->
            // Scale the touch area with screen width, within fixed limits
            val scaleFactor = (width / 1080f).coerceIn(0.8f, 2.0f)
            val handleRadius = (handleTouchSize * scaleFactor).coerceIn(50f, 100f)
            val handleCenterX = rect.right
            val handleCenterY = rect.bottom

            return touchX >= handleCenterX - handleRadius && touchX <= handleCenterX + handleRadius &&
                    touchY >= handleCenterY - handleRadius && touchY <= handleCenterY + handleRadius
        }
        return false
    }

    /**
     * Identity (===) is used because ClockElement is a data class whose == compares fields, so two
     * elements with equal values would otherwise both match. Passing null deselects all three.
     */
    private fun selectElement(selectedElement: ClockElement?) {
        // Mark only the given element as selected
        clockElement.isSelected = selectedElement === clockElement
        dateElement.isSelected = selectedElement === dateElement
        countdownElement.isSelected = selectedElement === countdownElement

        // Trigger repaint after several main-loop passes
        Handler(Looper.getMainLooper()).post {
            // The invalidate is reached only after three queued main-loop passes, each post adding
            // one more pass.
            Handler(Looper.getMainLooper()).post {
                Handler(Looper.getMainLooper()).post {
                    invalidate()
                }
            }
        }
    }

    /**
     * Maps stored font values to typefaces. Bundled-font names are tried through tryCreateTypeface
     * with a family fallback when it returns null; system family names go straight to
     * Typeface.create. Values without a case, such as default-italic from the chooser, take the
     * final branch.
     */
    private fun getTypefaceFromFontValue(fontValue: String): Typeface {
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

    /**
     * Starts the ticker only while the countdown is enabled. Removing pending runs first means
     * repeated calls from visibility changes and refreshPreferences leave a single one-second
     * chain.
     */
    private fun startCountdownUpdates() {
        val countdownEnabled = prefs.getBoolean("countdown_enabled", false)
        if (countdownEnabled) {
            // Start countdown updates
            countdownHandler.removeCallbacks(countdownRunnable)
            countdownHandler.post(countdownRunnable)
        }
    }

    /**
     * Removes every pending run of the ticker, which ends the self-reposting chain.
     */
    private fun stopCountdownUpdates() {
        countdownHandler.removeCallbacks(countdownRunnable)
    }

    /**
     * The same remove-then-post pattern as the countdown, so one 16 ms chain runs.
     */
    private fun startAnimationLoop() {
        animationHandler.removeCallbacks(animationRunnable)
        animationHandler.post(animationRunnable)
    }

    private fun stopAnimationLoop() {
        animationHandler.removeCallbacks(animationRunnable)
    }

    /**
     * Registers at the game delay rate. Without a rotation sensor nothing is registered, and the
     * parallax stays centered.
     */
    private fun startSensorListener() {
        rotationSensor?.let { sensor ->
            sensorManager.registerListener(sensorEventListener, sensor, SensorManager.SENSOR_DELAY_GAME)
            Log.d(TAG, "Sensor listener started")
        }
    }

    /**
     * Unregisters this listener from every sensor it was registered for.
     */
    private fun stopSensorListener() {
        sensorManager.unregisterListener(sensorEventListener)
        Log.d(TAG, "Sensor listener stopped")
    }

    /**
     * Must run before start or stop, because sensorManager is lateinit; init calls it first.
     */
    private fun initializeSensorSystem() {
        sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR)

        Log.d(TAG, "Sensor system initialized: ${rotationSensor != null}")
    }

    // Lifecycle callbacks that control video playback
    fun onResume() {
        // Public hooks for the host's lifecycle that only touch playback, and only in video mode.
        Log.d(TAG, "onResume called")
        if (isVideoBackground) {
            exoPlayer?.play()
            Log.d(TAG, "Video playback started in onResume")
        }
    }

    fun onPause() {
        Log.d(TAG, "onPause called")
        if (isVideoBackground) {
            exoPlayer?.pause()
            Log.d(TAG, "Video playback paused in onPause")
        }
    }

    /**
     * Releases the player and removes the TextureView, nulling both. onDetachedFromWindow does the
     * same, so whichever runs second finds nulls and skips. Nulling also lets
     * setWallpaperBackgroundFromFile build fresh instances later.
     */
    fun onDestroy() {
        Log.d(TAG, "onDestroy called")
        exoPlayer?.let {
            it.release()
            exoPlayer = null
            Log.d(TAG, "ExoPlayer released in onDestroy")
        }
        textureView?.let {
            removeView(it)
            textureView = null
            Log.d(TAG, "TextureView removed in onDestroy")
        }
    }

    /**
     * Stops the countdown ticker, unregisters the local color receiver registered in init, and
     * tears down video the same way onDestroy does.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stopCountdownUpdates()

        // Unregister broadcast receiver
        LocalBroadcastManager.getInstance(context).unregisterReceiver(colorChangeReceiver)
        Log.d(TAG, "Unregistered color change broadcast receiver")

        // Clean up ExoPlayer resources
        exoPlayer?.let {
            it.release()
            exoPlayer = null
            Log.d(TAG, "ExoPlayer released in onDetachedFromWindow")
        }
        textureView?.let {
            removeView(it)
            textureView = null
            Log.d(TAG, "TextureView removed in onDetachedFromWindow")
        }
    }

    /**
     * Reloads in dependency order: locale before the text formatting that uses it, element and
     * weather settings, then the texts. The ticker is then restarted so a countdown enabled or
     * disabled in preferences takes effect.
     */
    fun refreshPreferences() {
        Log.d(TAG, "Refreshing preferences...")

        // Reload all preferences
        loadAppLocale()
        loadPreferences()
        loadWeatherPreferences()
        updateTimeText()
        updateCountdownText()

        // Force redraw
        invalidate()
        Log.d(TAG, "Preferences refreshed, view invalidated")

        // Restart countdown updates if needed
        stopCountdownUpdates()
        startCountdownUpdates()

        // Also force layout
        requestLayout()
        // requestLayout also re-runs onLayout, which re-applies the TextureView bounds.
        Log.d(TAG, "Layout requested for complete redraw")
    }

    /**
     * Unknown codes and "system" both use the device default locale; "hu" builds a Hungarian
     * locale with country HU.
     */
    private fun loadAppLocale() {
        val languageCode = prefs.getString("app_language", "system")
        appLocale = when (languageCode) {
            "en" -> Locale.ENGLISH
            "de" -> Locale.GERMAN
            "hu" -> Locale("hu", "HU")
            "system" -> Locale.getDefault()
            else -> Locale.getDefault()
        }
    }

    /**
     * onSetWallpaperClicked returns Unit, which is non-null, so the elvis branch runs only when no
     * listener is set.
     */
    private fun handleSetWallpaperAction() {
        setWallpaperClickListener?.onSetWallpaperClicked()
            ?: run {
                // Fallback to Toast if no listener is set
                Toast.makeText(context, "Set as Wallpaper clicked", Toast.LENGTH_SHORT).show()
                Log.d(TAG, "Set as Wallpaper button clicked (no listener)")
            }
    }

    /**
     * Same elvis pattern: the theme chooser opens only when no settings listener is set.
     */
    private fun handleSettingsAction() {
        settingsClickListener?.onSettingsClicked()
            ?: run {
                // Fallback to theme chooser
                showThemeChooserDialog()
            }
    }

    /**
     * Writes all three elements whether or not they are enabled. Floats are truncated to ints, so
     * an x of 37.9 is stored as 37 and a size of 172.6 as 172; the gradient angle keeps its
     * fraction. The edit {} block commits with apply() by default.
     */
    private fun saveElementPreferences() {
        prefs.edit {
            // Clock element properties
            putInt("clock_size", clockElement.size.toInt())
            putInt("clock_position_x", clockElement.x.toInt())
            putInt("clock_position_y", clockElement.y.toInt())
            putString("clock_color", String.format("#%08X", clockElement.color))
            putString("clock_font", clockElement.font)
            putBoolean("clock_use_gradient", clockElement.useGradient)
            putInt("clock_start_color", clockElement.startColor)
            putInt("clock_end_color", clockElement.endColor)
            putFloat("clock_gradient_angle", clockElement.gradientAngle)
            putInt("clock_alpha", clockElement.alpha)

            // Date element properties
            putInt("date_size", dateElement.size.toInt())
            putInt("date_position_x", dateElement.x.toInt())
            putInt("date_position_y", dateElement.y.toInt())
            putString("date_color", String.format("#%08X", dateElement.color))
            putString("date_font", dateElement.font)
            putBoolean("date_use_gradient", dateElement.useGradient)
            putInt("date_start_color", dateElement.startColor)
            putInt("date_end_color", dateElement.endColor)
            putFloat("date_gradient_angle", dateElement.gradientAngle)
            putInt("date_alpha", dateElement.alpha)

            // Countdown element properties
            putInt("countdown_font_size", countdownElement.size.toInt())
            putInt("countdown_position_x", countdownElement.x.toInt())
            putInt("countdown_position_y", countdownElement.y.toInt())
            putString("countdown_color", String.format("#%08X", countdownElement.color))
            putString("countdown_font", countdownElement.font)
            putBoolean("countdown_use_gradient", countdownElement.useGradient)
            putInt("countdown_start_color", countdownElement.startColor)
            putInt("countdown_end_color", countdownElement.endColor)
            putFloat("countdown_gradient_angle", countdownElement.gradientAngle)
            putInt("countdown_alpha", countdownElement.alpha)
        }
    }

    /**
     * Sets the View's own background drawable, which is separate from backgroundBitmap and is
     * painted before dispatchDraw, so it appears under the layers.
     */
    fun setWallpaperBackground(resId: Int) {
        setBackgroundResource(resId)
    }

    /**
     * A null decode result or an exception leaves the layer null, so it is skipped when drawing.
     */
    fun setWallpaperForeground(resId: Int) {
        foregroundBitmap = try { BitmapFactory.decodeResource(resources, resId) } catch (e: Exception) { null }
        invalidate()
    }

    fun setWallpaperThirdLayer(resId: Int) {
        thirdLayerBitmap = try { BitmapFactory.decodeResource(resources, resId) } catch (e: Exception) { null }
        invalidate()
    }

    /**
     * Chooses video or image handling from the file extension. Both paths drop the other mode's
     * resources, so a video player and a background bitmap are not both kept.
     */
    fun setWallpaperBackgroundFromFile(file: File) {
        // Check if it's a video file
        if (file.name.lowercase().endsWith(".mp4") || 
            file.name.lowercase().endsWith(".webm") || 
            file.name.lowercase().endsWith(".mkv")) {
            
            // The extension check is case-insensitive: "CLIP.MP4" is treated as video.
            Log.d(TAG, "Loading video background from: ${file.absolutePath}")
            
            // Clean up existing video resources
            exoPlayer?.release()
            // The previous player is released and its TextureView removed before new ones are
            // built, so no two players compete for a surface.
            exoPlayer = null
            textureView?.let { removeView(it) }
            textureView = null
            
            // Initialize ExoPlayer
            Log.d(TAG, "Creating ExoPlayer instance")
            // REPEAT_MODE_ONE loops the single item indefinitely, and volume 0 mutes it.
            exoPlayer = ExoPlayer.Builder(context).build().apply {
                repeatMode = Player.REPEAT_MODE_ONE
                volume = 0f // Always mute
                Log.d(TAG, "ExoPlayer created with repeat mode ONE and muted")
            }
            
            // Create TextureView for video rendering
            textureView = TextureView(context).apply {
                // The MATCH_PARENT params are not consulted for placement; onLayout forces the
                // child to the full bounds.
                layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
                surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                    // The player can only receive its surface once the texture exists, so this
                    // callback is where video first becomes visible and playback starts.
                    // isVideoBackground is set later in the enclosing method, on the same main
                    // thread, before this callback can run.
                    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                        Log.d(TAG, "SurfaceTexture available, setting video surface")
                        try {
                            exoPlayer?.setVideoSurface(Surface(surface))
                            Log.d(TAG, "Video surface set successfully")
                            
                            // Start playback if we're in video mode
                            if (isVideoBackground) {
                                exoPlayer?.play()
                                Log.d(TAG, "Video playback started")
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "Error setting video surface: ${e.message}", e)
                        }
                        post { invalidate() }
                    }
                    
                    // A new Surface is wrapped around the same texture and re-attached; playback
                    // is resumed if it had stopped.
                    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
                        Log.d(TAG, "SurfaceTexture size changed, updating video surface")
                        try {
                            exoPlayer?.setVideoSurface(Surface(surface))
                            Log.d(TAG, "Video surface updated successfully")
                            
                            // Ensure video continues playing if we're in video mode
                            if (isVideoBackground && exoPlayer?.isPlaying == false) {
                                exoPlayer?.play()
                                Log.d(TAG, "Video playback resumed after surface change")
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "Error updating video surface: ${e.message}", e)
                        }
                    }
                    
                    // Returning true lets the TextureView release the SurfaceTexture itself.
                    // Clearing the player's surface first detaches it before that release.
                    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                        Log.d(TAG, "SurfaceTexture destroyed")
                        try {
                            exoPlayer?.setVideoSurface(null)
                        } catch (e: Exception) {
                            Log.e(TAG, "Error clearing video surface: ${e.message}", e)
                        }
                        return true
                    }
                    
                    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
                }
                
                // Make the TextureView non-interactive
                isFocusable = false
                isFocusableInTouchMode = false
                setOnTouchListener { _, _ -> false } // Let touch events pass through
            }
            
            // Index 0 puts the TextureView first in child order, so super.dispatchDraw paints it
            // beneath everything this view draws.
            addView(textureView, 0)
            
            // Set up media item
            Log.d(TAG, "Setting media item from file: ${file.absolutePath}")
            val mediaItem = MediaItem.fromUri(Uri.fromFile(file))
            exoPlayer?.setMediaItem(mediaItem)
            Log.d(TAG, "Media item set, preparing player")
            exoPlayer?.prepare()
            Log.d(TAG, "Player prepared")
            
            // Marks video mode so dispatchDraw stops painting the bitmap layers and text, and
            // drops any previous background bitmap.
            isVideoBackground = true
            backgroundBitmap = null
            
            // Redraw on the next frame
            post {
                invalidate()
            }
            
            Log.d(TAG, "Video setup complete, waiting for surface")
        } else {
            // Handle as image file
            backgroundBitmap = try { 
                // decodeFile returns null for a missing or undecodable file, and the layer is then
                // skipped.
                BitmapFactory.decodeFile(file.absolutePath) 
            } catch (e: Exception) {
                Log.e(TAG, "Error loading background from file: ${e.message}", e)
                null
            }
            
            // Clean up video resources
            exoPlayer?.release()
            // Switching to an image tears down any running video and leaves video mode.
            exoPlayer = null
            textureView?.let { removeView(it) }
            textureView = null
            isVideoBackground = false
        }
        invalidate()
    }

    fun setWallpaperForegroundFromFile(file: File) {
        foregroundBitmap = try { BitmapFactory.decodeFile(file.absolutePath) } catch (e: Exception) {
            Log.e(TAG, "Error loading foreground from file: ${e.message}", e)
            null
        }
        invalidate()
    }

    fun setWallpaperThirdLayerFromFile(file: File) {
        thirdLayerBitmap = try { BitmapFactory.decodeFile(file.absolutePath) } catch (e: Exception) {
            Log.e(TAG, "Error loading third layer from file: ${e.message}", e)
            null
        }
        invalidate()
    }

    /**
     * Replaces all three layers from files and persists their absolute paths. The video teardown
     * here runs before the setters, and setWallpaperBackgroundFromFile still builds a new player
     * if the background file is a video.
     */
    fun setWallpaperLayersFromFiles(layers: WallpaperLayers) {
        Log.d(TAG, "Setting wallpaper layers from files")
        
        // First, completely clean up any existing video resources
        Log.d(TAG, "Cleaning up existing video resources")
        exoPlayer?.release()
        exoPlayer = null
        textureView?.let { removeView(it) }
        textureView = null
        isVideoBackground = false
        Log.d(TAG, "Video resources cleaned up")
        
        // Then set the new layers
        setWallpaperBackgroundFromFile(layers.layerF)    // Background
        setWallpaperForegroundFromFile(layers.layerT)    // Foreground
        setWallpaperThirdLayerFromFile(layers.layerVt)   // Third layer
        
        // Save the layer paths to preferences
        prefs.edit {
            // Stores each path under a fixed key, replacing the previous selection.
            putString("selected_background_path", layers.layerF.absolutePath)
            putString("selected_foreground_path", layers.layerT.absolutePath)
            putString("selected_third_layer_path", layers.layerVt.absolutePath)
        }
        
        Log.d(TAG, "Saved wallpaper paths to preferences:")
        Log.d(TAG, "Background: ${layers.layerF.absolutePath}")
        Log.d(TAG, "Foreground: ${layers.layerT.absolutePath}")
        Log.d(TAG, "Third layer: ${layers.layerVt.absolutePath}")
        
        invalidate()
    }
    
    /**
     * Set wallpaper layers for preview only without saving to preferences.
     */
    fun setWallpaperLayersForPreviewOnly(layers: WallpaperLayers) {
        // Same layer loading as setWallpaperLayersFromFiles without writing the path keys, so the
        // previously saved selection stays in preferences.
        Log.d(TAG, "Setting wallpaper layers for preview only (no preferences save)")
        
        // First, completely clean up any existing video resources
        Log.d(TAG, "Cleaning up existing video resources for wallpaper save")
        exoPlayer?.release()
        exoPlayer = null
        textureView?.let { removeView(it) }
        textureView = null
        isVideoBackground = false
        Log.d(TAG, "Video resources cleaned up for wallpaper save")
        
        // Set the new layers for preview only
        setWallpaperBackgroundFromFile(layers.layerF)    // Background
        setWallpaperForegroundFromFile(layers.layerT)    // Foreground
        setWallpaperThirdLayerFromFile(layers.layerVt)   // Third layer
        
        Log.d(TAG, "Wallpaper layers set for preview without saving to preferences")
        
        invalidate()
    }

    private fun drawBackgroundLayer(canvas: Canvas) {
        // Parallax offsets are zero, so the background stays fixed while the foreground moves.
        drawCenterCroppedBitmap(canvas, backgroundBitmap, 0f, 0f) // Background layer stays static
    }

    /**
     * Saves the canvas size for the sensor clamp, then eases the offsets toward their targets and
     * clamps them to 10% of the canvas with no 50 px floor. On a 400 px wide canvas the sensor
     * allows ±50, but this clamp limits drawing to ±40.
     */
    private fun drawForegroundLayerWithParallax(canvas: Canvas) {
        // Remember canvas dimensions
        lastCanvasWidth = canvas.width.toFloat()
        lastCanvasHeight = canvas.height.toFloat()
        
        // Update offsets with smoothing for a more natural feel
        xOffset += (targetXOffset - xOffset) * smoothingFactor
        yOffset += (targetYOffset - yOffset) * smoothingFactor
        
        // Apply bounds to prevent overscrolling
        val maxOffsetX = canvas.width * 0.1f // 10% of screen width
        val maxOffsetY = canvas.height * 0.1f // 10% of screen height
        xOffset = xOffset.coerceIn(-maxOffsetX, maxOffsetX)
        yOffset = yOffset.coerceIn(-maxOffsetY, maxOffsetY)
        
        drawCenterCroppedBitmap(canvas, foregroundBitmap, xOffset, yOffset)
    }

    private fun drawThirdLayer(canvas: Canvas) {
        // Parallax offsets are zero, so this layer stays fixed above the moving foreground.
        drawCenterCroppedBitmap(canvas, thirdLayerBitmap, 0f, 0f) // Third layer stays static
    }

    /**
     * Draws the three layers with drawLayerCentered and no parallax, skipping the background
     * bitmap in video mode so the TextureView stays visible.
     */
    private fun drawForegroundLayer(canvas: Canvas) {
        val canvasWidth = canvas.width.toFloat()
        val canvasHeight = canvas.height.toFloat()

        // Only draw background bitmap if it's not video mode
        if (!isVideoBackground) {
            drawLayerCentered(canvasWidth, canvasHeight, canvas, backgroundBitmap)
        }
        drawLayerCentered(canvasWidth, canvasHeight, canvas, foregroundBitmap)
        drawLayerCentered(canvasWidth, canvasHeight, canvas, thirdLayerBitmap)
    }

    /**
     * Scales by the larger of the two ratios so the canvas is covered, centers the result, then
     * shifts it by the parallax offsets. Example: a 1200x2400 bitmap on 1080x1920 scales by 0.9 to
     * 1080x2160, with top -120; a y offset of 30 moves top to -90.
     */
    private fun drawCenterCroppedBitmap(canvas: Canvas, bitmap: Bitmap?, parallaxX: Float = 0f, parallaxY: Float = 0f) {
        if (bitmap == null) return

        val canvasWidth = canvas.width.toFloat()
        val canvasHeight = canvas.height.toFloat()
        
        // Calculate scale to fill the screen while maintaining aspect ratio
        val scale = maxOf(
            canvasWidth / bitmap.width,
            canvasHeight / bitmap.height
        )
        
        val scaledWidth = bitmap.width * scale
        val scaledHeight = bitmap.height * scale
        
        // Center the image
        val left = (canvasWidth - scaledWidth) / 2 + parallaxX
        val top = (canvasHeight - scaledHeight) / 2 + parallaxY
        
        val srcRect = Rect(0, 0, bitmap.width, bitmap.height)
        val dstRect = RectF(left, top, left + scaledWidth, top + scaledHeight)
        
        canvas.drawBitmap(bitmap, srcRect, dstRect, null)
    }

    /**
     * Crops to the screen's aspect ratio around the center. A 2000x1000 bitmap for a 1080x1920
     * screen (aspect 0.5625) keeps width 562 starting at x 719. A zero screen size, or bounds that
     * fail the checks, return the input unchanged.
     */
    private fun cropToScreenAspectRatio(bitmap: Bitmap, screenWidth: Int, screenHeight: Int): Bitmap {
        if (screenWidth == 0 || screenHeight == 0) return bitmap

        val screenAspect = screenWidth.toFloat() / screenHeight
        val bitmapAspect = bitmap.width.toFloat() / bitmap.height

        return if (bitmapAspect > screenAspect) {
            // Image is too wide, crop sides
            val targetWidth = (bitmap.height * screenAspect).toInt()
            val x = (bitmap.width - targetWidth) / 2
            
            // Validate bounds before creating bitmap
            if (x >= 0 && targetWidth > 0 && targetWidth <= bitmap.width) {
                Bitmap.createBitmap(bitmap, x, 0, targetWidth, bitmap.height)
            } else {
                bitmap // Return original bitmap if bounds are invalid
            }
        } else {
            // Image is too tall, crop top/bottom
            val targetHeight = (bitmap.width / screenAspect).toInt()
            val y = (bitmap.height - targetHeight) / 2
            
            // Validate bounds before creating bitmap
            if (y >= 0 && targetHeight > 0 && targetHeight <= bitmap.height) {
                Bitmap.createBitmap(bitmap, 0, y, bitmap.width, targetHeight)
            } else {
                bitmap // Return original bitmap if bounds are invalid
            }
        }
    }
    
    /**
     * New Paint objects are created on every call. The swatch shows the solid color, or the
     * gradient running diagonally across the circle's bounding box when the element uses one.
     */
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
            circlePaint.shader = null
            circlePaint.color = element.color
        }
        canvas.drawCircle(circleX, circleY, circleRadius, circlePaint)
    }
    
    /**
     * The "Aa" text is 35% of the button width (about 57 px on a 162 px button). Lowering the
     * baseline by a quarter of the text size puts the glyphs near the vertical middle.
     */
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
        
        canvas.drawText("Aa", rect.centerX(), rect.centerY() + textPaint.textSize * 0.25f, textPaint)
    }
    
    /**
     * A 4x4 checkerboard is painted under the element color at the element's alpha, so the checks
     * show through in proportion to transparency; at alpha 128 they are half visible. The alpha
     * assignment after the color replaces the color's own alpha.
     */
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
                checkPaint.color = if ((i + j) % 2 == 0) Color.WHITE else Color.GRAY
                canvas.drawRect(x, y, x + checkSize, y + checkSize, checkPaint)
            }
        }
        
        // Draw color overlay
        val colorRect = RectF(iconX, iconY, iconX + iconSize, iconY + iconSize)
        val colorPaint = Paint()
        colorPaint.style = Paint.Style.FILL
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
     * Draws a yellow double-headed diagonal arrow; 0.707 projects lengths onto 45°. For size 35
     * the shaft is 21 px long, running from (x-7.4, y+7.4) to (x+7.4, y-7.4), and each head stroke
     * is 6.2 px.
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
    
    /**
     * Both main buttons are 1.2 times buttonSize, placed 40 px in from the sides and 60 px above
     * the bottom. On 1080x1920 with buttonSize 162 they are 194.4 px wide, and the set-wallpaper
     * rect spans 40..234.4 horizontally and 1665.6..1860 vertically.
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
    
    /**
     * Draws a two-stroke checkmark above the center and the word "Set" below it, both in white,
     * scaled from the button width.
     */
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
        
        canvas.drawText("Set", centerX, centerY + iconSize * 0.6f, textPaint)
    }
    
    /**
     * The gear is eight radial strokes at 45° steps, running from 1.0 to 1.4 times iconSize,
     * around a filled circle of 0.6 times iconSize.
     */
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
            // i * 45f * PI is a Double, so the angle stays in Double for cos and sin.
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
        // Builds the color dialog. Swatches and gradient controls write into the element
        // immediately for a live preview. Apply persists every element through
        // saveElementPreferences, and Cancel restores the color fields from a snapshot taken when
        // the dialog opened.
        val dialog = AlertDialog.Builder(context).create()
        
        // Store original element state for cancel functionality
        val originalState = element.copy()
        
        // These local functions close over the element and the dialog. originalState, a data-class
        // copy taken before any edit, holds the values Cancel restores.
        fun updateGradientImmediately() {
            // Update clock display with new gradient settings
            invalidate()
        }
        
        // Forwards to the member overload with this view as the preview.
        fun updateElementColorImmediately(color: Int) =
            updateElementColorImmediately(element, this, color)
        
        // Shows exactly one of the solid-color grid and the gradient panel, matching the switch
        // state.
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
        // Six columns put the twelve predefined swatches in two rows. The label and buttons that
        // span all six columns start rows of their own.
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
            params.width = 120
            params.height = 120
            params.setMargins(12, 12, 12, 12)
            colorButton.layoutParams = params
            colorButton.setBackgroundColor(color)
            
            colorButton.setOnClickListener {
                // A tap applies the color immediately without closing the dialog; Apply or Cancel
                // decides whether it stays.
                updateElementColorImmediately(color)
            }
            
            colorGrid.addView(colorButton)
        }
        
        // Add custom colors section if any exist
        if (customColors.isNotEmpty()) {
            // Add separator label
            val customLabel = TextView(context)
            // The custom section is built from customColors when the dialog is created, so later
            // changes show only after the dialog is rebuilt.
            customLabel.text = "Custom Colors"
            customLabel.textSize = 14f
            customLabel.setTypeface(null, Typeface.BOLD)
            customLabel.setPadding(0, 16, 0, 8)
            val labelParams = GridLayout.LayoutParams()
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
        // The chosen color is applied and this dialog is dismissed, which runs neither Apply nor
        // Cancel. The color then stays in memory until a later drag, resize, font choice or Apply
        // calls saveElementPreferences.
        customColorButton.setOnClickListener {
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
                // On confirmation the custom colors are wiped from memory and preferences and the
                // dialog is rebuilt. The rebuilt dialog takes a new snapshot, so its Cancel
                // restores the colors current at rebuild time.
                AlertDialog.Builder(context)
                    .setTitle("Clear Custom Colors")
                    .setMessage("Are you sure you want to delete all custom colors? This cannot be undone.")
                    .setPositiveButton("Clear") { _, _ ->
                        clearCustomColors()
                        dialog.dismiss()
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
        // Fixed 100x100 px swatches beside each button show the gradient end colors.
        startColorPreview.layoutParams = LinearLayout.LayoutParams(100, 100)
        startColorPreview.setBackgroundColor(element.startColor)
        
        val startColorButton = Button(context)
        startColorButton.text = "Start Color"
        // The picked color goes straight into element.startColor, so the live preview changes
        // before Apply.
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
        // The slider runs 0..360, so its two ends give the same gradient direction.
        angleSlider.max = 360
        angleSlider.progress = element.gradientAngle.toInt()
        angleSlider.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Every slider step writes the angle into the element and redraws the preview.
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
            // Toggling updates the element's gradient flag and swaps the visible panel before the
            // redraw.
            updateVisibility(solidColorLayout, useGradientSwitch, gradientLayout)
            invalidate()
        }
        
        // Initial visibility
        updateVisibility(solidColorLayout, useGradientSwitch, gradientLayout)
        
        // Buttons
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Apply") { _, _ ->
            // Save current state
            saveElementPreferences()
        }
        // Restores the five color fields from the snapshot. Alpha and font are left alone because
        // this dialog does not change them.
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel") { _, _ ->
            // Custom cancel behavior - restore original state
            element.color = originalState.color
            element.useGradient = originalState.useGradient
            element.startColor = originalState.startColor
            element.endColor = originalState.endColor
            element.gradientAngle = originalState.gradientAngle
            invalidate()
        }
        
        // The view must be set before show() for the custom layout to appear.
        dialog.setView(layout)
        dialog.show()
    }

    /**
     * with(preview) sends post, postDelayed, invalidate and paint to the preview instance. The
     * paint color set here is overwritten per line in drawClockElement, so the element's color is
     * what shows. Two invalidates are queued: one on the next pass and one after 50 ms.
     */
    private fun updateElementColorImmediately(
        element: ClockElement,
        preview: InteractivePreviewView,
        color: Int
    ) = with(preview) {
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

    /**
     * Forwards a swatch tap to updateElementColorImmediately; the clicked view is not read.
     */
    private fun onPredefinedColorClick(
        color: Int,
        element: ClockElement,
        preview: InteractivePreviewView,
        it: View
    ) {
        updateElementColorImmediately(element, preview, color)
    }

    /**
     * Same forwarding as for predefined swatches, for a custom-color swatch.
     */
    private fun onCustomColorClick(
        color: Int,
        element: ClockElement,
        preview: InteractivePreviewView,
        it: View
    ) {
        updateElementColorImmediately(element, preview, color)
    }

    /**
     * Applies the color and records it in the custom list, which moves an existing entry to the
     * end and keeps at most ten. The dialog is then rebuilt so the new swatch appears.
     */
    private fun onNewCustomColorSelected(
        preview: InteractivePreviewView,
        dialog: AlertDialog,
        element: ClockElement,
        selectedColor: Int
    ) {
        updateElementColorImmediately(element, preview, selectedColor)
        preview.addCustomColor(selectedColor)
        dialog.dismiss()
        preview.showColorPickerDialog(element) // Regenerate to show new color
    }

    /**
     * Shows the solid picker when the switch is off and the gradient options when it is on.
     */
    private fun updateColorModeVisibility(
        solidColorPicker: ScrollView,
        gradientSwitch: Switch,
        gradientOptionsLayout: LinearLayout
    ) {
            solidColorPicker.visibility = if (gradientSwitch.isChecked) View.GONE else View.VISIBLE
            gradientOptionsLayout.visibility = if (gradientSwitch.isChecked) View.VISIBLE else View.GONE
        }

    /**
     * Stores the switch state on the element, swaps the panels and queues two redraws, the second
     * after 50 ms.
     */
    private fun onGradientSwitchChanged(
        element: ClockElement,
        preview: InteractivePreviewView,
        solidColorPicker: ScrollView,
        gradientSwitch: Switch,
        gradientOptionsLayout: LinearLayout,
        button: CompoundButton,
        isChecked: Boolean
    ) {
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

    /**
     * Restores the five color fields from the snapshot and queues two redraws; the dialog
     * interface and button index are not read.
     */
    private fun restoreOriginalColors(
        element: ClockElement,
        originalState: ClockElement,
        preview: InteractivePreviewView,
        di: DialogInterface,
        i: Int
    ) {
            // Restore the original color state
            element.color = originalState.color
            element.useGradient = originalState.useGradient
            element.startColor = originalState.startColor
            element.endColor = originalState.endColor
            element.gradientAngle = originalState.gradientAngle
            preview.post {
                preview.invalidate()
            }
            preview.postDelayed({
                preview.invalidate()
            }, 50)
        }
    
    /**
     * An HSV editor with a separate alpha slider, a hue and saturation wheel, and a hex field.
     * onColorSelected runs only when Use Color is pressed, with the color rebuilt from the current
     * values.
     */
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
            setTypeface(null, Typeface.BOLD)
            setPadding(0, 0, 0, 24)
        }
        dialogView.addView(titleText)
        
        // Color preview
        val colorPreview = View(context).apply {
            layoutParams = LinearLayout.LayoutParams(200, 100).apply {
                setMargins(0, 0, 0, 16)
            }
            setBackgroundColor(initialColor)
        }
        dialogView.addView(colorPreview)
        
        // HSV values
        val hsv = FloatArray(3)
        // colorToHSV gives hue in 0..360 and saturation and value in 0..1. HSV carries no alpha,
        // so alpha is kept separately.
        Color.colorToHSV(initialColor, hsv)
        var currentHue = hsv[0]
        var currentSaturation = hsv[1]
        var currentValue = hsv[2]
        var currentAlpha = Color.alpha(initialColor)

        // Redraws the preview swatch from the current HSV and alpha values
        fun updateColorPreview() {
            // Combines the current alpha with the HSV triple; for example alpha 128, hue 0,
            // saturation 1 and value 1 give 0x80FF0000.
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
            max = 360
            // Progress is set before any listener is attached, so this does not write back into
            // currentHue. The slider shows the hue truncated, so 210.6 appears as 210.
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
            // Integer percent of 255: alpha 128 shows as 50%, and 255 shows as 100%.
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
            // Setting progress in code also fires the slider listeners, which reassign the values
            // from the integers. A wheel hue of 123.7 therefore ends as 123, and a saturation of
            // 0.456 ends as 0.45.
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
            // Starts as eight uppercase hex digits, so opaque red shows as "#FFFF0000".
            setText(String.format("#%08X", Color.HSVToColor(currentAlpha, floatArrayOf(currentHue, currentSaturation, currentValue)))) // Show AARRGGBB
            hint = "#AARRGGBB"
            inputType = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            setPadding(16, 16, 16, 16)
        }
        dialogView.addView(hexInput)

        // Seek bar listeners to update colorPreview immediately
        hueSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Hue takes the slider's whole degrees directly; saturation and brightness below
            // divide by 100.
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
                // Alpha is the raw 0..255 progress; only the label converts it to a percentage.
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
            // Parses after each edit. Partial input such as "#FF0" throws IllegalArgumentException
            // and is ignored, so values change only once a complete color is typed. "#80FF0000"
            // yields alpha 128, hue 0, saturation 1 and value 1. The slider listeners do not write
            // into hexInput, so the watcher and listeners do not loop.
            override fun afterTextChanged(s: Editable?) {
                try {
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
            // The result is rebuilt from the current values at the moment Use Color is pressed.
            onColorSelected(finalColor)
        }
        // Cancel only closes the dialog; the callback is not invoked.
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel") { _, _ -> }
        
        // Put in scroll view
        val scrollView = ScrollView(context).apply {
            addView(dialogView)
        }
        // Wrapping in a ScrollView keeps every slider and the hex field reachable on short
        // screens.
        dialog.setView(scrollView)
        dialog.show()
    }
    
    /**
     * A wheel with hue given by the angle and saturation by the distance from the center.
     * Brightness stays at the value passed at creation, and each touch reports all three values
     * through onColorChanged.
     */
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
                minimumHeight = 400
            }

            override fun onDraw(canvas: Canvas) {
                super.onDraw(canvas)
                val centerX = width / 2f
                val centerY = height / 2f
                val radius = min(centerX, centerY)
                if (radius <= 0f) return

                // Seven stops at hues 0, 60 … 300 and back to 0 close the seam. SweepGradient
                // starts on the positive x axis and turns clockwise on screen, matching atan2 with
                // y pointing down, so the marker's hue matches the color under it.
                val hueColors = IntArray(7) { index ->
                    Color.HSVToColor(floatArrayOf((index * 60 % 360).toFloat(), 1f, selectedValue))
                }
                wheelPaint.shader = SweepGradient(centerX, centerY, hueColors, null)
                canvas.drawCircle(centerX, centerY, radius, wheelPaint)

                // Fades from a gray of the current value at the center to transparent at the rim,
                // so saturation reads 0 at the center and 1 at the edge. Masking with 0x00FFFFFF
                // clears the alpha byte.
                val centerColor = Color.HSVToColor(floatArrayOf(0f, 0f, selectedValue))
                wheelPaint.shader = RadialGradient(
                    centerX, centerY, radius,
                    centerColor, centerColor and 0x00FFFFFF,
                    Shader.TileMode.CLAMP
                )
                canvas.drawCircle(centerX, centerY, radius, wheelPaint)

                val angle = Math.toRadians(selectedHue.toDouble())
                // For hue 90 and saturation 0.5 the marker sits half a radius straight below the
                // center.
                val markerX = centerX + cos(angle).toFloat() * selectedSaturation * radius
                val markerY = centerY + sin(angle).toFloat() * selectedSaturation * radius
                canvas.drawCircle(markerX, markerY, 12f, markerPaint)
            }

            override fun onTouchEvent(event: MotionEvent): Boolean {
                // Only down and move are handled; up and other actions fall back to the default
                // handling.
                if (event.action != MotionEvent.ACTION_DOWN && event.action != MotionEvent.ACTION_MOVE) {
                    return super.onTouchEvent(event)
                }
                // Keep the surrounding scroll view from taking over the drag
                parent?.requestDisallowInterceptTouchEvent(true)
                val centerX = width / 2f
                val centerY = height / 2f
                val radius = min(centerX, centerY)
                if (radius <= 0f) return true

                val dx = event.x - centerX
                val dy = event.y - centerY
                // atan2 returns -180..180, so negatives are shifted up: a touch straight above the
                // center (dx 0, dy -50) gives -90, stored as 270.
                var angle = Math.toDegrees(atan2(dy, dx).toDouble()).toFloat()
                if (angle < 0f) angle += 360f
                selectedHue = angle
                // The distance is a fraction of the radius, clamped so touches outside the circle
                // give 1; a touch 75 px out on a 150 px radius gives 0.5.
                selectedSaturation = (hypot(dx, dy) / radius).coerceIn(0f, 1f)
                onColorChanged(selectedHue, selectedSaturation, selectedValue)
                invalidate()
                return true
            }
        }
    }
    
    /**
     * A swatch-only chooser with no confirm buttons: a tap reports the color and dismisses.
     * Closing it any other way reports nothing.
     */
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
            setTypeface(null, Typeface.BOLD)
            setPadding(0, 0, 0, 16)
        }
        mainLayout.addView(predefinedTitle)

        // Predefined colors grid
        val colorsGrid = GridLayout(context).apply {
            columnCount = 6
        }
        // Twelve colors over six columns make two rows.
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
                setTypeface(null, Typeface.BOLD)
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

    // Font item class for the font chooser
    private data class FontItem(
        val displayName: String,
        val value: String,
        val typeface: Typeface
    )

    /**
     * Lists a fixed set of family names, each previewed in its own typeface. Picking one stores
     * the value on the element, persists all elements, redraws and closes;
     * getTypefaceFromFontValue later turns the stored value back into a typeface.
     */
    private fun showFontChooserDialog(element: ClockElement) {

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
         * Read once when the dialog opens, so the dialog's colors do not follow a theme change
         * made while it is open.
         */
        val isDarkTheme = isDarkThemeEnabled()

        val dialog = AlertDialog.Builder(context)
            .setTitle("Choose Font")
            .create()

        // Create a ScrollView to contain all buttons
        val scrollView = ScrollView(context)

        // Set ScrollView background for dark theme
        if (isDarkTheme) {
            // The dark background is applied to both the scroll view and the inner layout so no
            // lighter edge shows.
            scrollView.setBackgroundColor(Color.parseColor("#1E1E1E"))
        }

        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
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
                // The choice is saved as soon as it is tapped; the dialog offers no way to revert
                // it.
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
        /**
         * Cancel only dismisses; the element's font is unchanged unless a row was tapped.
         */
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel") { _, _ ->
            dialog.dismiss()
        }

        dialog.show()
    }

    // Helper method to check if dark theme is enabled
    private fun isDarkThemeEnabled(): Boolean {
        // "dark" and "light" are explicit choices; "system" checks the night bit of the current
        // configuration's uiMode, and unknown values count as light.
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
        // Any exception from Typeface.create yields null so callers can substitute a default
        // family.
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
        // Builds one selectable row showing the font name with a smaller gray sample line below it
        // and a check mark on the current choice; a tap passes the item to onFontSelected.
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

        previewText.layoutParams = LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT,
            1.0f
        )

        // Add sample text preview beside font name
        val sampleText = "\n12:34 • Sample Text"
        // The sample starts with a newline, so it forms a second line under the font name.
        previewText.append(sampleText)

        // Style the additional text differently
        val spannableString = SpannableString(previewText.text)
        // The spans start at the end of the display name, so they cover the newline and sample
        // only. For "Serif" the range is 5 to the end of the text, drawn at 0.8 size.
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
        previewText.text = spannableString

        buttonLayout.addView(previewText)

        // Selection indicator
        if (isSelected) {
            // The check mark is added only to the row matching the element's current font value.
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
     * Offers the theme values from resource arrays, plus a dark-style choice visible only while
     * "dark" is selected. Apply writes the choice to preferences and switches the night mode.
     */
    private fun showThemeChooserDialog() {

        // Get current theme settings
        val currentAppTheme = prefs.getString("app_theme", "system") ?: "system"
        val currentDarkThemeStyle = prefs.getString("dark_theme_style", "dark_standard") ?: "dark_standard"

        val dialogBuilder = AlertDialog.Builder(context)
        val dialog = dialogBuilder.create()

        // Determine dialog background color based on current theme
        val backgroundColor = when {
            // The OLED style gets a pure black background only when the app theme is dark; every
            // other case falls through to the lighter options.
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
        // Title and radio colors follow the theme current when the dialog opens, not the selection
        // being made.
        titleView.text = "Choose App Theme"
        titleView.textSize = 20f
        titleView.setTypeface(null, Typeface.BOLD)
        titleView.setPadding(0, 0, 0, 24)
        titleView.setTextColor(textColor)
        mainLayout.addView(titleView)

        // Theme options
        val themeOptions = resources.getStringArray(R.array.theme_names)
        // theme_names and theme_values are parallel arrays: the label at index i stands for the
        // value at index i.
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
            // The index doubles as the button id, so the checkedId the group reports can index
            // themeValues directly.
            radioButton.id = index
            // A current theme missing from the values array leaves no button checked.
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
            // Changing the selection shows or hides the dark-style section at once.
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
        val darkThemeStyleValues = resources.getStringArray(R.array.dark_theme_styles_values)

        // Create dark theme style radio group
        val darkThemeStyleGroup = RadioGroup(context)
        darkThemeStyleOptions.forEachIndexed { index, option ->
            val radioButton = RadioButton(context)
            radioButton.text = option
            // Ids repeat those of the theme group, but each RadioGroup reports only its own
            // buttons, so the indexes stay separate.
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
            // The theme is saved only through Apply; Cancel discards the selection.
            editor.putString("app_theme", selectedTheme)

            // Save dark theme style only when dark theme is selected
            if (selectedTheme == "dark") {
                // The dark style is written only together with the dark theme, so choosing light
                // or system keeps the previously saved style.
                editor.putString("dark_theme_style", selectedDarkThemeStyle)
            }

            editor.apply()

            // Apply theme changes
            applyThemeChange(selectedTheme, selectedDarkThemeStyle)

            // Shown after the theme is applied.
            Toast.makeText(context, "Theme applied. Restart may be required for full effect.", Toast.LENGTH_SHORT).show()
        }
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel") { _, _ -> }

        dialog.setView(dialogContainer)
        dialog.show()
    }

    // Helper method to update dark theme style visibility based on selected theme
    private fun updateDarkThemeStyleVisibility(selectedTheme: String, darkThemeStyleContainer: LinearLayout) {
        // Show dark theme options only when dark theme is selected
        val isVisible = selectedTheme == "dark"
        // Only "dark" shows the style options.
        darkThemeStyleContainer.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    // Helper method to apply theme changes
    private fun applyThemeChange(theme: String, darkThemeStyle: String) {
        // Maps the stored value to an AppCompat night mode; unknown values leave the current mode
        // as it is.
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
        // Slider and presets change only a local value and the preview swatch. Apply copies it
        // into the element, persists and redraws, and Cancel puts back the alpha captured at open.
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
        // View alpha is 0..1, so element alpha 191 becomes about 0.75.
        previewView.alpha = element.alpha / 255f

        mainLayout.addView(previewView)

        // Transparency slider
        var currentAlpha = element.alpha

        // Use a TextView for percentage display
        val percentageView = TextView(context)
        // Integer percentage of 255: alpha 191 shows 74%, and 255 shows 100%.
        percentageView.text = "Transparency: ${(element.alpha * 100 / 255)}%"
        percentageView.textSize = 16f
        percentageView.setPadding(0, 16, 0, 8)
        mainLayout.addView(percentageView)

        val slider = SeekBar(context).apply {
            max = 255
            progress = element.alpha

            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                // Updates only the local value, the label and the preview; the element is
                // untouched until Apply.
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

        // Preset values approximate the labels on the 0..255 scale: 229 is 89.8%, shown as 89% by
        // the integer division.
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
                    // Setting progress also fires the slider listener, which repeats the same
                    // label and preview updates.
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
            saveElementPreferences()
            post { 
                invalidate()
            }
            // Add a small delay to ensure the alpha change is visible
            postDelayed({
                invalidate()
            }, 50)
        }

        // Restores the alpha captured at open; since only Apply writes it, the element already
        // holds that value.
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel") { _, _ ->
            // Reset to original alpha
            element.alpha = originalAlpha
        }

        dialog.setView(mainLayout)
        dialog.show()
    }

    /**
     * x and y are percentages of the canvas with 0..100 as the intended range; size is parts per
     * thousand of the width; alpha runs 0..255 and overrides the alpha of the colors. outlineRect
     * is set by drawClockElement on each selected draw. copy() gives the snapshot the color dialog
     * restores from.
     */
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

    // Draw weather effects in preview
    private fun drawWeatherEffectsForPreview(canvas: Canvas) {
        /**
         * Builds a config for the current condition and renders an effect sized to the canvas. A
         * new effect object is created on every call, which is every frame under the animation
         * loop. Any exception falls back to drawSimpleWeatherEffect.
         */
        val weatherType = weatherCondition
        Log.d(TAG, "Drawing weather effects for preview: $weatherType, enabled: $weatherEnabled")

        if (!weatherEnabled) {
            Log.d(TAG, "Weather effects are disabled, skipping rendering")
            return
        }

        try {
            // Get weather config for the current weather type
            val weatherConfig = WeatherConfigFactory.getConfig(weatherType)

            // These values are read from the config only for the log line below.
            val effectType = weatherConfig.effectType
            val particleCount = weatherConfig.particleCount
            val intensity = weatherConfig.intensity

            Log.d(TAG, "Created weather config: $effectType, particles: $particleCount, intensity: $intensity")

            // Create unified weather effect
            val weatherEffect = UnifiedWeatherEffect(
                context,
                canvas,
                canvas.width.toFloat(),
                canvas.height.toFloat(),
                weatherConfig
            )

            // The effect receives the canvas in its constructor and again here.
            weatherEffect.render(canvas)

        } catch (e: Exception) {
            // The fallback is drawn with the same condition string, so a failing effect still
            // leaves a visible overlay.
            Log.e(TAG, "Error rendering unified weather effect: ${e.message}", e)
            // Fallback to simple effects if unified effect fails
            drawSimpleWeatherEffect(canvas, weatherType)
        }

        // Visual debugging indicator for weather effects
        val paint = Paint().apply {
            color = Color.argb(128, 255, 0, 0) // Red semi-transparent
            textSize = 20f
            style = Paint.Style.FILL
            isAntiAlias = true
        }
        /**
         * A small translucent red label naming the condition is drawn at (10, 30) on every call.
         */
        canvas.drawText("Weather: $weatherType", 10f, 30f, paint)
    }

    /**
     * A particle sketch per condition. Positions come from Random on each call, so under the 16 ms
     * loop the particles jump to new places every frame rather than moving smoothly.
     */
    private fun drawSimpleWeatherEffect(canvas: Canvas, weatherType: String?) {
        Log.d(TAG, "Drawing simple fallback weather effect for: $weatherType")

        val paint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.FILL
        }

        // Rain, Snow and Clear have their own shapes; any other condition gets ten small gray
        // dots.
        when (weatherType) {
            "Rain" -> {
                paint.color = Color.argb(150, 100, 150, 255)
                paint.strokeWidth = 3f

                val particleCount = 20
                val width = canvas.width.toFloat()
                val height = canvas.height.toFloat()

                // Twenty vertical strokes, each 20 to 50 px long, are placed anywhere on the
                // canvas.
                for (i in 0 until particleCount) {
                    val startX = Random.nextFloat() * width
                    val startY = Random.nextFloat() * height
                    val length = 20f + Random.nextFloat() * 30f

                    canvas.drawLine(startX, startY, startX, startY + length, paint)
                }
            }
            "Snow" -> {
                paint.color = Color.argb(200, 255, 255, 255)

                val particleCount = 15
                val width = canvas.width.toFloat()
                val height = canvas.height.toFloat()

                for (i in 0 until particleCount) {
                    val x = Random.nextFloat() * width
                    val y = Random.nextFloat() * height
                    val size = 2f + Random.nextFloat() * 4f

                    canvas.drawCircle(x, y, size, paint)
                }
            }
            "Clear" -> {
                // A faint yellow 30 px circle at 80% across and 20% down the canvas stands in for
                // the sun.
                paint.color = Color.argb(100, 255, 255, 0)
                val centerX = canvas.width * 0.8f
                val centerY = canvas.height * 0.2f
                canvas.drawCircle(centerX, centerY, 30f, paint)
            }
            else -> {
                paint.color = Color.argb(100, 200, 200, 200)
                val particleCount = 10
                val width = canvas.width.toFloat()
                val height = canvas.height.toFloat()

                for (i in 0 until particleCount) {
                    val x = Random.nextFloat() * width
                    val y = Random.nextFloat() * height
                    canvas.drawCircle(x, y, 2f, paint)
                }
            }
        }
    }

    /**
     * Twelve drop images, one per column of width/12, each shifted right by up to 50 px, placed at
     * a random height and drawn at alpha 200. On 1080 px each column is 90 px. Drops are 60 to 100
     * px wide and twice as tall.
     */
    private fun drawRainPreview(canvas: Canvas) {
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
            val dropHeight = dropWidth * 2f

            val dropRect = RectF(x, y, x + dropWidth, y + dropHeight)

            paint.alpha = 200 // Make rain slightly transparent
            canvas.drawBitmap(bitmap, null, dropRect, paint)
        }
    }

    /**
     * Picks the bitmap set for the condition, with unknown names using the sun set, and draws only
     * slot 0: full canvas width, height from the bitmap's aspect ratio, starting a quarter of the
     * way down.
     */
    private fun drawLayeredWeatherPreview(canvas: Canvas, weatherType: String?) {
        val layers = when (weatherType) {
            "Clouds" -> cloudsEffectBitmaps
            "Snow" -> snowEffectBitmaps
            "Clear" -> sunEffectBitmaps
            "Mist", "Fog", "Haze" -> mistEffectBitmaps
            else -> sunEffectBitmaps
        } ?: return

        val paint = Paint().apply {
            isAntiAlias = true
            alpha = 220
        }

        // Only the background layer is drawn in the preview
        val bgLayer = layers[0] // Background layer
        if (bgLayer != null) {
            val bgScale = 1.0f
            val bgWidth = (canvas.width * bgScale).toInt()
            // Height follows the bitmap's aspect ratio: a 500x250 bitmap on a 1080-wide canvas is
            // drawn 1080x540. A zero-width bitmap uses ratio 1 to avoid dividing by zero.
            val bgHeight = (bgWidth * (if (bgLayer.width > 0) bgLayer.height.toFloat() / bgLayer.width else 1f)).toInt()
            val bgX = (canvas.width - bgWidth) / 2
            // On a 1920 px canvas the layer's top edge sits at y 480.
            val bgY = canvas.height / 4 // Position in upper portion

            val bgRect = Rect(bgX, bgY, bgX + bgWidth, bgY + bgHeight)
            canvas.drawBitmap(bgLayer, null, bgRect, paint)
        }
    }
}
