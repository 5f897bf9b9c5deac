package com.torrezo.livewallpaperbyha

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.media3.exoplayer.ExoPlayer
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import java.util.Locale

class InteractivePreviewView @JvmOverloads constructor(

        context: Context,

        attrs: AttributeSet? = null,

        defStyleAttr: Int = 0

) : ViewGroup(context, attrs, defStyleAttr) {



    private var weatherEnabled = false



    fun setOnSetWallpaperClickListener(listener: OnSetWallpaperClickListener) {

        this.setWallpaperClickListener = listener

    }



    fun setOnSettingsClickListener(listener: OnSettingsClickListener) {

        this.settingsClickListener = listener

    }

    /**
     * The invalidate is posted to the main looper, so the redraw runs on the UI thread whichever
     * thread calls this. The color field itself is set on the caller's thread.
     */
    fun updateClockColor(color: Int) {

        clockElement.color = color

        // apply() writes the preference asynchronously. A read right after sees the new value in
        // memory.
        prefs.edit().putString("clock_color", String.format("#%08X", color)).apply()

        Handler(Looper.getMainLooper()).post { invalidate() }

        Log.d("InteractivePreviewView", "Externally updated clock color to: $color")

    }



    fun updateDateColor(color: Int) {

        dateElement.color = color

        prefs.edit().putString("date_color", String.format("#%08X", color)).apply()

        Handler(Looper.getMainLooper()).post { invalidate() }

        Log.d("InteractivePreviewView", "Externally updated date color to: $color")

    }



    fun updateCountdownColor(color: Int) {

        countdownElement.color = color

        prefs.edit().putString("countdown_color", String.format("#%08X", color)).apply()

        Handler(Looper.getMainLooper()).post { invalidate() }

        Log.d("InteractivePreviewView", "Externally updated countdown color to: $color")

    }



    interface OnSetWallpaperClickListener {

        fun onSetWallpaperClicked()

    }



    interface OnSettingsClickListener {

        fun onSettingsClicked()

    }



    // Listeners

    private var setWallpaperClickListener: OnSetWallpaperClickListener? = null

    private var settingsClickListener: OnSettingsClickListener? = null



    // Touch state

    private var isDragging = false

    private var isResizing = false

    private var lastTouchX = 0f

    private var lastTouchY = 0f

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

    private var exoPlayer: ExoPlayer? = null

    private var isVideoBackground = false

    private var backgroundBitmap: Bitmap? = null

    private var foregroundBitmap: Bitmap? = null

    private var thirdLayerBitmap: Bitmap? = null

    private var raindropBitmap: Bitmap? = null



    // Paint objects

    private val paint: Paint = Paint().apply {

        isAntiAlias = true

        textAlign = Paint.Align.CENTER

    }

    private val outlinePaint: Paint = Paint().apply {

        isAntiAlias = true

        style = Paint.Style.STROKE

        strokeWidth = 4f

        color = Color.YELLOW

    }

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



    private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    private var appLocale: Locale = Locale.getDefault()

    // Countdown updates

    private val countdownHandler = Handler(Looper.getMainLooper())

    /**
     * Reposts itself every second until its callbacks are removed from countdownHandler. Starting
     * it twice without stopping would run two chains.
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
     * Reposts itself every 16ms, roughly 60 redraws a second, while it is scheduled.
     */
    private val animationRunnable = object : Runnable {

        override fun run() {

            invalidate()

            animationHandler.postDelayed(this, 16)

        }

    }



    // Sensor-based parallax

    private var sensorManager: SensorManager? = null

    private var rotationSensor: Sensor? = null

    private val smoothingFactor = 0.08f

    private val xParallaxMultiplier = 75f

    private val yParallaxMultiplier = 75f



    // Parallax

    private var xOffset = 0f

    private var yOffset = 0f

    private var targetXOffset = 0f

    private var targetYOffset = 0f

    private val rotationMatrix = FloatArray(9)

    private val orientationAngles = FloatArray(3)

    /**
     * Fallback size for the parallax clamp until a real canvas size is recorded.
     */
    private var lastCanvasWidth = 1080f

    private var lastCanvasHeight = 1920f



    // Color change receiver

    private val colorChangeReceiver = object : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {

            // Only this action is handled. A missing "color" extra falls back to white. An unknown
            // or missing element_type changes nothing, but the view is still invalidated.
            if (intent?.action == "com.torrezo.livewallpaperbyha.COLOR_CHANGED") {

                val elementType = intent.getStringExtra("element_type")

                val color = intent.getIntExtra("color", Color.WHITE)

                Log.d("InteractivePreviewView", "Received color change broadcast: elementType=$elementType, color=$color")

                when (elementType) {

                    "clock" -> {

                        clockElement.color = color

                        // Colors are stored as 8 hex digits with alpha first, e.g. 0xFFFF0000
                        // becomes "#FFFF0000".
                        prefs.edit().putString("clock_color", String.format("#%08X", color)).apply()

                        Log.d("InteractivePreviewView", "Updated clock color to: $color")

                    }

                    "date" -> {

                        dateElement.color = color

                        prefs.edit().putString("date_color", String.format("#%08X", color)).apply()

                        Log.d("InteractivePreviewView", "Updated date color to: $color")

                    }

                    "countdown" -> {

                        countdownElement.color = color

                        prefs.edit().putString("countdown_color", String.format("#%08X", color)).apply()

                        Log.d("InteractivePreviewView", "Updated countdown color to: $color")

                    }

                }

                Handler(Looper.getMainLooper()).post {

                    invalidate()

                    Log.d("InteractivePreviewView", "Invalidated view for color change")

                }

            }

        }

    }



    private var rainEffectBitmaps: Array<Bitmap?> = arrayOfNulls(3)

    private var snowEffectBitmaps: Array<Bitmap?> = arrayOfNulls(3)

    private var cloudsEffectBitmaps: Array<Bitmap?> = arrayOfNulls(3)

    private var sunEffectBitmaps: Array<Bitmap?> = arrayOfNulls(3)

    private var thunderEffectBitmaps: Array<Bitmap?> = arrayOfNulls(3)

    private var mistEffectBitmaps: Array<Bitmap?> = arrayOfNulls(3)



    private var forecast: ForecastResponse? = null

    private var weatherCondition: String = "Clear"

    private val gson = Gson()

    private val raindrops = mutableListOf<Raindrop>()

    private val raindropPaint: Paint = Paint().apply { isAntiAlias = true }



    // Touch and button layout

    private val touchSlop = 10f

    private var buttonSize = 120f

    private val buttonMargin = 30f

    private var colorButtonRect = RectF()

    private var fontButtonRect = RectF()

    private var transparencyButtonRect = RectF()

    private var setWallpaperButtonRect = RectF()

    private var settingsButtonRect = RectF()

    private val handleSize = 50f

    private val minSizePercent = 5f

    private val handleTouchSize = 60f



    private val customColors = mutableListOf<Int>()

    private val maxCustomColors = 10



    // Clock elements

    private var clockElement = ClockElement(50f, 25f, 160f, Color.WHITE, "sans-serif", "12:00")

    private var dateElement = ClockElement(50f, 40f, 80f, Color.WHITE, "sans-serif", "Monday, 1 Jan", false)

    private var countdownElement = ClockElement(50f, 75f, 120f, Color.WHITE, "sans-serif", "00:00:00", false)





    init {

        Log.d("InteractivePreviewView", "InteractivePreviewView initialized")

        // A ViewGroup skips onDraw by default. Without this line nothing this view paints would
        // appear.
        setWillNotDraw(false)

        initializeSensorSystem()

        loadAppLocale()

        loadPreferences()

        loadWeatherEffectBitmaps()

        loadWeatherPreferences()

        updateTimeText()

        // The receiver refers to this view through the element fields. It keeps receiving, and
        // keeps the view reachable, until it is unregistered from the same LocalBroadcastManager.
        LocalBroadcastManager.getInstance(context).registerReceiver(colorChangeReceiver, IntentFilter("com.torrezo.livewallpaperbyha.COLOR_CHANGED"))

        Log.d("InteractivePreviewView", "Registered color change broadcast receiver")

    }



    // Converts device tilt into clamped parallax target offsets

    private val sensorEventListener = object : SensorEventListener {

        override fun onSensorChanged(event: SensorEvent?) {

            // Only game rotation vector events are used. That sensor has no magnetometer input, so
            // the offsets follow device tilt, not compass heading.
            if (event != null && event.sensor?.type == Sensor.TYPE_GAME_ROTATION_VECTOR) {

                SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)

                SensorManager.getOrientation(rotationMatrix, orientationAngles)

                val pitch = orientationAngles[1]

                val roll = orientationAngles[2]

                // Roll is negated so that content shifts against the tilt. Pitch is not negated.
                val baseXOffset = -roll * xParallaxMultiplier

                val baseYOffset = yParallaxMultiplier * pitch

                // The parallax range is capped at 10% of the last drawn canvas, with a floor of
                // 50px. At 1080x1920 the cap is ±108px in X and ±192px in Y. A roll of 2 rad gives
                // -150, which is clamped to -108.
                val maxOffsetX = lastCanvasWidth * 0.1f

                val maxOffsetY = lastCanvasHeight * 0.1f

                val safeMaxOffsetX = maxOffsetX.coerceAtLeast(50f)

                val safeMaxOffsetY = maxOffsetY.coerceAtLeast(50f)

                // These are only targets. The applied xOffset and yOffset are tracked separately
                // from them.
                targetXOffset = baseXOffset.coerceIn(-safeMaxOffsetX, safeMaxOffsetX)

                targetYOffset = baseYOffset.coerceIn(-safeMaxOffsetY, safeMaxOffsetY)

            }

        }



        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    }



    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        Log.d("InteractivePreviewView", "onMeasure called: ${MeasureSpec.getSize(widthMeasureSpec)}x${MeasureSpec.getSize(heightMeasureSpec)}")

    }



    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {

        Log.d("InteractivePreviewView", "onLayout called: changed=$changed, bounds=($l,$t)-($r,$b)")

        // The video surface always fills the whole view. Child layout coordinates are relative to
        // this view, so width and height are r - l and b - t.
        textureView?.layout(0, 0, r - l, b - t)

        if (changed) {

            post { invalidate() }

        }

    }



    /**
     * This also fires when an ancestor's visibility changes. `visibility` is that of changedView,
     * not necessarily of this view.
     */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {

        super.onVisibilityChanged(changedView, visibility)

        Log.d("InteractivePreviewView", "Visibility changed: $visibility (VISIBLE=${VISIBLE}, GONE=${GONE}, INVISIBLE=${INVISIBLE})")

        when (visibility) {

            // Countdown, animation, sensor and video restart together, and they stop together in
            // the branch below. That keeps handlers and sensors from running while the view is
            // hidden.
            VISIBLE -> {

                startCountdownUpdates()

                startAnimationLoop()

                startSensorListener()

                // Playback resumes only when a surface exists to render into.
                if (isVideoBackground && textureView != null) {

                    exoPlayer?.play()

                    Log.d("InteractivePreviewView", "Video playback resumed on visibility change")

                }

            }

            GONE, INVISIBLE -> {

                stopCountdownUpdates()

                stopAnimationLoop()

                stopSensorListener()

                if (isVideoBackground) {

                    exoPlayer?.pause()

                    Log.d("InteractivePreviewView", "Video playback paused on visibility change")

                }

            }

        }

    }





}
