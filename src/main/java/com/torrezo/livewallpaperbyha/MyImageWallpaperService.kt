/*
 * Paints a live wallpaper of up to three image layers, a clock, a date, an optional countdown and
 * an optional weather overlay, redrawing itself on a main-thread Handler about every 16 ms while
 * visible. Settings live in the default SharedPreferences. The engine listens for changes and
 * reloads only the group of fields that the changed key belongs to, while a few values (clock
 * on/off, time and date formats, countdown format and message) are read fresh on every frame. A
 * game rotation vector sensor sets target offsets that each frame eases toward, and only the
 * foreground layer is shifted by them to give parallax. The weather condition comes from forecast
 * JSON stored in preferences, is re-read every 15 minutes and drives a UnifiedWeatherEffect.
 */
package com.torrezo.livewallpaperbyha

import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.service.wallpaper.WallpaperService
import android.util.Log
import android.view.SurfaceHolder
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.random.Random

@Suppress("OVERRIDE_DEPRECATION")
class MyImageWallpaperService : WallpaperService() {
    /**
     * Each call builds a new inner engine, so every engine reads and writes the same outer fields:
     * raindropBitmap, the effect bitmap arrays, effectPulse and effectTime.
     */
    override fun onCreateEngine(): Engine = MyWallpaperEngine()

    /**
     * Decoded by loadWeatherEffectBitmaps. updateAndDrawRaindrops returns early without drawing
     * while this is null.
     */
    private var raindropBitmap: Bitmap? = null

    // Bitmap tömbök effektusokhoz
    private var rainEffectBitmaps: Array<Bitmap?> = arrayOf(null, null, null)
    /**
     * Each array has three slots per effect type, but loadWeatherEffectBitmaps fills only slot 0
     * and sets slots 1 and 2 to null. Any reader must therefore handle null entries.
     */
    private var snowEffectBitmaps: Array<Bitmap?> = arrayOf(null, null, null)
    private var cloudsEffectBitmaps: Array<Bitmap?> = arrayOf(null, null, null)
    private var sunEffectBitmaps: Array<Bitmap?> = arrayOf(null, null, null)
    private var thunderEffectBitmaps: Array<Bitmap?> = arrayOf(null, null, null)
    private var mistEffectBitmaps: Array<Bitmap?> = arrayOf(null, null, null)

    // Animáció változók
    private var effectPulse = 0f
    /**
     * Both values only grow: drawCreativeWeatherEffects adds 0.03 and 0.016 per weather frame.
     * drawLayeredWeatherEffect uses them as sin/cos phases, so their absolute size does not
     * matter, only their rate.
     */
    private var effectTime = 0f

    /**
     * Decodes one bitmap per effect type in a fixed sequence. An exception part way through skips
     * every later decode, leaving those fields at their previous values, and is only logged.
     * Called from onSurfaceCreated, so a surface that is created again decodes fresh bitmaps after
     * onSurfaceDestroyed has recycled the old ones.
     */
    private fun loadWeatherEffectBitmaps() {
        try {
            // Csak egy kép per effektus típus betöltése, a többi null
            val snowBitmap = BitmapFactory.decodeResource(resources, R.drawable.snow_effect1)
            snowEffectBitmaps[0] = snowBitmap
            snowEffectBitmaps[1] = null
            snowEffectBitmaps[2] = null

            val cloudsBitmap = BitmapFactory.decodeResource(resources, R.drawable.clouds_effect1)
            cloudsEffectBitmaps[0] = cloudsBitmap
            cloudsEffectBitmaps[1] = null
            cloudsEffectBitmaps[2] = null

            val sunBitmap = BitmapFactory.decodeResource(resources, R.drawable.sun_effect)
            sunEffectBitmaps[0] = sunBitmap
            sunEffectBitmaps[1] = null
            sunEffectBitmaps[2] = null

            val thunderBitmap = BitmapFactory.decodeResource(resources, R.drawable.thunder_effect1)
            thunderEffectBitmaps[0] = thunderBitmap
            thunderEffectBitmaps[1] = null
            thunderEffectBitmaps[2] = null

            val mistBitmap = BitmapFactory.decodeResource(resources, R.drawable.mist_effect1)
            mistEffectBitmaps[0] = mistBitmap
            mistEffectBitmaps[1] = null
            mistEffectBitmaps[2] = null

            // Raindrop bitmap
            raindropBitmap = BitmapFactory.decodeResource(resources, R.drawable.rain_drop)

            Log.d("WeatherDebug", "Weather bitmaps loaded successfully")
            Log.d("WeatherDebug", "Rain bitmap 0 loaded: ${rainEffectBitmaps[0] != null}")
            Log.d("WeatherDebug", "Sun bitmap 0 loaded: ${sunEffectBitmaps[0] != null}")
            Log.d("WeatherDebug", "Raindrop bitmap loaded: ${raindropBitmap != null}")
        } catch (e: Exception) {
            Log.e("WeatherEffects", "Error loading weather effect bitmaps: ${e.message}")
        }
    }

    /**
     * The engine registers itself as both the preference listener and the sensor listener. Its
     * handler and fadeOutTriggerHandler both post to the main looper, so frame draws, weather
     * reloads and fade-out triggers run one after another, never at the same time.
     */
    inner class MyWallpaperEngine : Engine(), SharedPreferences.OnSharedPreferenceChangeListener, SensorEventListener {

        private var appLocale: Locale = Locale.getDefault()

        /**
         * drawRunner and weatherUpdateRunner each reschedule themselves from inside draw() and
         * updateWeather(). Posting either one once is enough to start its loop.
         */
        private val handler = Handler(Looper.getMainLooper())
        private val drawRunner = Runnable { draw() }
        private val weatherUpdateRunner = Runnable { updateWeather() }

        /**
         * Set by onVisibilityChanged and cleared by onSurfaceDestroyed. draw() and updateWeather()
         * repost themselves only while this is true, so clearing it ends both loops after their
         * current run.
         */
        private var isVisible = false

        /**
         * Assigned in onCreate before any load function runs. Every load and draw method reads
         * from it.
         */
        private lateinit var prefs: SharedPreferences
        /**
         * Shared by the clock, date and countdown text. onCreate sets textAlign to CENTER, so
         * every x passed to drawText is the horizontal centre of the text. Each element overwrites
         * size, typeface, shader, colour and alpha before it draws, so no state leaks from one
         * element to the next.
         */
        private val paint = Paint()

        private var backgroundBitmap: Bitmap? = null
        private var foregroundBitmap: Bitmap? = null
        private var thirdLayerBitmap: Bitmap? = null

        // Combined weather effects
        private var unifiedWeatherEffect: UnifiedWeatherEffect? = null
        /**
         * Holds the last config given to unifiedWeatherEffect. Each weather frame compares it with
         * a freshly built config to decide whether updateConfig is needed.
         */
        private var currentWeatherConfig: WeatherEffectConfig? = null

        private var clockColor: Int = Color.WHITE
        /**
         * clockSize is in thousandths of canvas width: 160 on a 1080 px wide canvas gives 172.8 px
         * text. clockX and clockY are fractions of the canvas, loaded from percent preferences
         * divided by 100.
         */
        private var clockSize: Float = 160f
        private var clockX: Float = 0.5f
        private var clockY: Float = 0.25f
        private var clockFont: String = "sans-serif"
        // Clock gradient settings
        private var clockUseGradient = false
        private var clockStartColor = Color.BLUE
        private var clockEndColor = Color.RED
        /**
         * In degrees. It sets the direction of the linear gradient across the text box: 0 runs
         * left to right, 90 runs top to bottom.
         */
        private var clockGradientAngle = 0f

        private var dateEnabled: Boolean = true
        private var dateColor: Int = Color.WHITE
        private var dateSize: Float = 80f
        private var dateX: Float = 0.5f
        private var dateY: Float = 0.4f
        private var dateFont: String = "sans-serif"
        // Date gradient settings
        private var dateUseGradient = false
        private var dateStartColor = Color.YELLOW
        private var dateEndColor = Color.GREEN
        private var dateGradientAngle = 90f

        /**
         * Range 0..255. Applied after the colour or shader is set, because assigning paint.color
         * also overwrites the alpha channel.
         */
        private var clockAlpha = 255
        private var dateAlpha = 255

        // Countdown properties
        private var countdownEnabled: Boolean = false
        /**
         * Target time in epoch milliseconds. The value 0 means no target, and drawCountdown then
         * draws nothing at all.
         */
        private var countdownTargetDate: Long = 0L
        private var countdownColor: Int = Color.WHITE
        private var countdownSize: Float = 120f
        private var countdownX: Float = 0.5f
        private var countdownY: Float = 0.75f
        private var countdownFont: String = "sans-serif"
        private var countdownUseGradient = false
        private var countdownStartColor = Color.BLUE
        private var countdownEndColor = Color.RED
        private var countdownGradientAngle = 0f
        private var countdownAlpha = 255

        private var weatherEnabled: Boolean = false
        /**
         * The forecast's main condition string. It selects the weather config in
         * drawCreativeWeatherEffects and defaults to Clear whenever no forecast item is available.
         */
        private var weatherCondition: String = "Clear"
        private val gson = Gson()

        // Időjárás előrejelzési változók
        private var forecast: ForecastResponse? = null
        /**
         * Derived from weatherCondition by getCurrentWmoCode. In this file it is only written and
         * logged.
         */
        private var currentWmoCode: Int = 0

        /**
         * Each frame, the offsets move 8% of the remaining distance to their targets. Example:
         * from 0 toward a target of 100 the offset goes 8, then 15.36, then about 22.1.
         */
        private val smoothingFactor = 0.08f
        /**
         * Pixels of offset per radian of tilt. A roll of 0.5 rad gives a target x offset of -37.5
         * px before clamping.
         */
        private val xParallaxMultiplier = 75f
        private val yParallaxMultiplier = 75f
        private var xOffset: Float = 0.0f
        private var yOffset: Float = 0.0f
        /**
         * Written by onSensorChanged and read by drawBaseWallpaper. The sensor only moves these
         * targets; the offsets actually drawn lag behind through smoothing.
         */
        private var targetXOffset: Float = 0.0f
        private var targetYOffset: Float = 0.0f
        private lateinit var sensorManager: SensorManager
        private var rotationSensor: Sensor? = null
        /**
         * Reused on every sensor event, so no arrays are allocated per event.
         */
        private val rotationMatrix = FloatArray(9)
        private val orientationAngles = FloatArray(3)
        /**
         * Used by onSensorChanged to clamp targets. These defaults apply until the first draw()
         * records the real canvas size.
         */
        private var lastCanvasWidth: Float = 1080f
        private var lastCanvasHeight: Float = 1920f


        // raindrops
        private val raindrops = mutableListOf<Raindrop>()
        private val raindropPaint = Paint().apply { isAntiAlias = true }
        /**
         * Set once, on the first raindrop pass with a canvas wider than zero. A later change of
         * canvas size does not rebuild the drops.
         */
        private var raindropsInitialized = false

        // === Timing Config for Fade Handling ===
        val fadeOutTriggerHandler = Handler(Looper.getMainLooper())
        /**
         * Starts when the wallpaper becomes visible and stops when it is hidden or the surface is
         * destroyed. Each run starts fade-outs on a few visible drops, then schedules itself
         * again.
         */
        private val fadeOutRunnable = object : Runnable {
            override fun run() {
                triggerRandomFadeOuts()
                // The upper bound is exclusive, so the next trigger comes 500 to 1499 ms later.
                val nextFadeOutDelay = Random.nextLong(500, 1500)
                fadeOutTriggerHandler.postDelayed(this, nextFadeOutDelay)
            }
        }

        /**
         * prefs must be assigned before the four load calls, because each of them reads it.
         * getDefaultSensor returns null on devices without a game rotation vector sensor, and the
         * engine then runs with no parallax.
         */
        override fun onCreate(surfaceHolder: SurfaceHolder) {
            super.onCreate(surfaceHolder)
            paint.isAntiAlias = true
            paint.style = Paint.Style.FILL
            paint.textAlign = Paint.Align.CENTER

            prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
            prefs.registerOnSharedPreferenceChangeListener(this)

            loadAppLocale()
            loadClockPreferences()
            loadWeatherPreferences()
            loadCountdownPreferences()

            sensorManager = getSystemService(SENSOR_SERVICE) as SensorManager
            rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR)

        }

        /**
         * Weather effect bitmaps are decoded here rather than in onCreate, so a surface that is
         * created again gets fresh bitmaps after onSurfaceDestroyed recycled them.
         */
        override fun onSurfaceCreated(holder: SurfaceHolder) {
            super.onSurfaceCreated(holder)
            // onSurfaceDestroyed unregisters it; a surface made again listens again.
            prefs.registerOnSharedPreferenceChangeListener(this)
            loadWallpaperBitmaps()
            loadWeatherEffectBitmaps()
        }

        /**
         * In preview mode a size change keeps the bitmaps that are already loaded. Otherwise all
         * layers are reloaded from the current preferences.
         */
        override fun onSurfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            super.onSurfaceChanged(holder, format, width, height)
            if (isPreview) { return }
            loadWallpaperBitmaps()
        }


        /**
         * Routes each changed key to the loader for its group. A key can match several checks, and
         * each matching loader reloads every field in its group. A null key matches none of the
         * checks, so nothing is reloaded.
         */
        override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
            if (key == "app_language") {
                loadAppLocale()
                // draw() is called directly so the new locale shows at once. draw() removes any
                // pending drawRunner before reposting, so this extra call does not start a second
                // frame loop.
                draw()
                return
            }

            // Some of these keys, such as clock_enabled, time_format and show_day_of_week, are
            // also read directly at draw time. For those keys the reload only refreshes the cached
            // fields in the group.
            val clockDateKeys = arrayOf(
                "clock_enabled", "clock_size", "clock_color", "clock_font", "clock_position_x", "clock_position_y",
                "date_enabled", "date_size", "date_color", "date_font", "date_position_x", "date_position_y",
                "clock_use_gradient", "clock_start_color", "clock_end_color", "clock_gradient_angle",
                "date_use_gradient", "date_start_color", "date_end_color", "date_gradient_angle",
                "clock_alpha", "date_alpha", "time_format", "date_format", "show_day_of_week"
            )

            if (key in clockDateKeys) {
                loadClockPreferences()
            }

            val countdownKeys = arrayOf(
                "countdown_enabled", "countdown_target_datetime", "countdown_color", "countdown_font_size",
                "countdown_font", "countdown_position_x", "countdown_position_y", "countdown_use_gradient",
                "countdown_start_color", "countdown_end_color", "countdown_gradient_angle",
                "countdown_completion_message", "countdown_alpha"
            )

            if (key in countdownKeys) {
                loadCountdownPreferences()
            }

            // Only these two keys trigger a forecast re-parse here; updateWeather also re-parses
            // every 15 minutes.
            if (key == "weather_enabled" || key == "weather_forecast_json") {
                loadWeatherPreferences()
            }

            when (key) {
                "selected_foreground_path",
                "selected_third_layer_path",
                "selected_background_res_id",
                "current_wallpaper_index",
                "wallpaper_apply_now",
                "selected_background_path",
                "wallpaper_cycling_images",
                "wallpaper_cycling_enabled",
                "selected_foreground_res_id",
                "selected_third_layer_res_id" -> {

                    // The flag is cleared so a later true write is seen as a change. Writing false
                    // fires this listener again for the same key; that pass reads false, skips the
                    // write and just reloads the bitmaps.
                    if (key == "wallpaper_apply_now") {
                        if (prefs.getBoolean("wallpaper_apply_now", false)) {
                            prefs.edit().putBoolean("wallpaper_apply_now", false).apply()
                        }
                    }
                    loadWallpaperBitmaps()
                }
            }
        }

        /**
         * Codes other than the listed languages, including the default "system", fall back to the
         * device default locale as it is at load time. The result is used only for the clock and
         * date patterns.
         */
        private fun loadAppLocale() {
            val languageCode = prefs.getString("app_language", "system") ?: "system"
            appLocale = when (languageCode) {
                "en" -> Locale.ENGLISH
                "hu" -> Locale("hu", "HU")
                "de" -> Locale.GERMAN
                "fr" -> Locale.FRENCH
                "es" -> Locale("es", "ES")
                "it" -> Locale.ITALIAN
                "pt" -> Locale("pt", "PT")
                "zh" -> Locale.CHINESE
                "ja" -> Locale.JAPANESE
                else -> Locale.getDefault()
            }
        }

        /**
         * Showing the wallpaper registers the sensor (only if one exists) and posts all three
         * loops. Hiding it unregisters the sensor and removes any pending runs, so nothing
         * animates while the wallpaper is off screen.
         */
        override fun onVisibilityChanged(visible: Boolean) {
            isVisible = visible
            if (visible) {
                rotationSensor?.let { sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME) }
                fadeOutTriggerHandler.post(fadeOutRunnable)
                handler.post(drawRunner)
                handler.post(weatherUpdateRunner)
            } else {
                sensorManager.unregisterListener(this)
                fadeOutTriggerHandler.removeCallbacks(fadeOutRunnable)
                handler.removeCallbacks(drawRunner)
                handler.removeCallbacks(weatherUpdateRunner)
            }
        }

        /**
         * Stops all loops and listeners, then recycles the shared weather bitmaps and the third
         * layer. Background and foreground keep their bitmaps here; loadWallpaperBitmaps recycles
         * all three before it loads replacements.
         */
        override fun onSurfaceDestroyed(holder: SurfaceHolder) {
            super.onSurfaceDestroyed(holder)
            isVisible = false
            handler.removeCallbacks(drawRunner)
            handler.removeCallbacks(weatherUpdateRunner)
            fadeOutTriggerHandler.removeCallbacks(fadeOutRunnable)
            prefs.unregisterOnSharedPreferenceChangeListener(this)
            sensorManager.unregisterListener(this)
            raindropBitmap?.recycle()
            rainEffectBitmaps.forEach { it?.recycle() }
            snowEffectBitmaps.forEach { it?.recycle() }
            cloudsEffectBitmaps.forEach { it?.recycle() }
            sunEffectBitmaps.forEach { it?.recycle() }
            thunderEffectBitmaps.forEach { it?.recycle() }
            mistEffectBitmaps.forEach { it?.recycle() }
            thirdLayerBitmap?.recycle()
        }

        /**
         * Turns device tilt into parallax targets: roll drives x (with the sign inverted) and
         * pitch drives y, each scaled by 75 px per radian. Each target is clamped to 10% of the
         * last canvas size, with a floor of 50 px. Example: on a 1080 px wide canvas, a roll of 2
         * rad gives -150, which is clamped to -108.
         */
        override fun onSensorChanged(event: SensorEvent?) {
            if (event?.sensor?.type == Sensor.TYPE_GAME_ROTATION_VECTOR) {
                SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
                SensorManager.getOrientation(rotationMatrix, orientationAngles)
                val pitch = orientationAngles[1]
                val roll = orientationAngles[2]
                val baseXOffset = -roll * xParallaxMultiplier
                val baseYOffset = pitch * yParallaxMultiplier
                val maxOffsetX = lastCanvasWidth * 0.1f
                val maxOffsetY = lastCanvasHeight * 0.1f
                // Without this floor a small or not-yet-measured canvas would allow almost no
                // movement. A 400 px wide canvas would otherwise clamp to ±40 px.
                val safeMaxOffsetX = maxOffsetX.coerceAtLeast(50f)
                val safeMaxOffsetY = maxOffsetY.coerceAtLeast(50f)
                targetXOffset = baseXOffset.coerceIn(-safeMaxOffsetX, safeMaxOffsetX)
                targetYOffset = baseYOffset.coerceIn(-safeMaxOffsetY, safeMaxOffsetY)
            }
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

        /**
         * Draws one frame. Layer order: background, clock and date, countdown, parallax
         * foreground, third layer, then weather. The text is painted before the foreground and
         * third layers, so opaque pixels in those layers cover it.
         */
        private fun draw() {
            val holder = surfaceHolder
            var canvas: Canvas? = null
            try {
                canvas = holder.lockCanvas()
                if (canvas != null) {
                    // The size is recorded every frame so onSensorChanged clamps against the
                    // current surface.
                    lastCanvasWidth = canvas.width.toFloat()
                    lastCanvasHeight = canvas.height.toFloat()
                    drawBaseWallpaper(canvas) // Háttér (non-parallax)
                    drawClockAndDate(canvas)
                    drawCountdown(canvas) // Countdown felirat
                    drawForegroundLayer(canvas) // Előtér (parallax)
                    drawThirdLayer(canvas) // Harmadik réteg (non-parallax)
                    // Időjárás effektek
                    if (weatherEnabled) {
                        drawCreativeWeatherEffects(canvas) // Kreatív időjárás effektek
                    }
                }
            } finally {
                // The canvas is posted only if lockCanvas returned one. The finally block makes
                // sure an exception in any draw step still releases the surface.
                canvas?.let { holder.unlockCanvasAndPost(it) }
            }
            // draw() is also called directly by the preference listener and by updateWeather.
            // Removing the pending run first keeps only one chained frame loop alive instead of
            // stacking loops.
            handler.removeCallbacks(drawRunner)
            if (isVisible) {
                handler.postDelayed(drawRunner, 16) // Rajzolás ~60 FPS-sel az animációkhoz
            }
        }

        /**
         * Re-reads the forecast from preferences, draws at once, then reschedules itself for
         * 900000 ms (15 minutes) while visible. This method fetches nothing itself; it only picks
         * up JSON that is already stored.
         */
        private fun updateWeather() {
            loadWeatherPreferences()
            draw() // Azonnali rajzolás a változások alkalmazásához

            handler.removeCallbacks(weatherUpdateRunner)
            if (isVisible) {
                handler.postDelayed(weatherUpdateRunner, 900000)
            }
        }

        /**
         * Chooses the image source in priority order. First: an enabled cycling manager with a
         * current URI, which supplies only the background. Second: file paths, used only when all
         * three paths are present. Third: resource IDs. Old bitmaps are recycled and cleared
         * first, so a failed decode leaves that layer empty rather than showing a recycled bitmap.
         */
        private fun loadWallpaperBitmaps() {
            backgroundBitmap?.recycle()
            foregroundBitmap?.recycle()
            thirdLayerBitmap?.recycle()

            backgroundBitmap = null
            foregroundBitmap = null
            thirdLayerBitmap = null

            val context = applicationContext
            val cyclingManager = WallpaperCyclingManager(context)

            val currentCyclingUri = cyclingManager.getCurrentWallpaperUri()

            if (cyclingManager.isCyclingEnabled() && currentCyclingUri != null) {
                backgroundBitmap = loadBitmapFromUri(currentCyclingUri)
                foregroundBitmap = null
                thirdLayerBitmap = null
            } else {
                val bgPath = prefs.getString("selected_background_path", null)
                val fgPath = prefs.getString("selected_foreground_path", null)
                val thirdLayerPath = prefs.getString("selected_third_layer_path", null)

                // If any one of the three paths is missing, none of the file paths are used and
                // the code falls through to resource IDs.
                if (bgPath != null && fgPath != null && thirdLayerPath != null) {
                    backgroundBitmap = loadBitmapFromFile(bgPath)
                    foregroundBitmap = loadBitmapFromFile(fgPath)
                    thirdLayerBitmap = loadBitmapFromFile(thirdLayerPath)
                } else {
                    val bgResId = prefs.getInt("selected_background_res_id", 0)
                    val fgResId = prefs.getInt("selected_foreground_res_id", 0)
                    // Background and foreground treat 0 as no image, but the third layer uses -1
                    // as its no-image default, so a stored 0 here is still passed to
                    // decodeResource.
                    val thirdLayerResId = prefs.getInt("selected_third_layer_res_id", -1)
                    val screenWidth = surfaceHolder.surfaceFrame.width()
                    val screenHeight = surfaceHolder.surfaceFrame.height()
                    backgroundBitmap = if (bgResId != 0) BitmapFactory.decodeResource(resources, bgResId) else null
                    foregroundBitmap = if (fgResId != 0) BitmapFactory.decodeResource(resources, fgResId) else null
                    thirdLayerBitmap = if (thirdLayerResId != -1) BitmapFactory.decodeResource(resources, thirdLayerResId) else null
                }
            }
        }

        /**
         * Any exception is logged and turned into null. A null result simply leaves that layer
         * undrawn.
         */
        private fun loadBitmapFromFile(filePath: String): Bitmap? {
            return try { BitmapFactory.decodeFile(filePath) }
            catch (e: Exception) { Log.e("WallpaperService", "Error loading bitmap from file: $filePath", e); null }
        }

        /**
         * openInputStream can return null, and then the whole expression yields null. use closes
         * the stream after decoding.
         */
        private fun loadBitmapFromUri(uriString: String): Bitmap? {
            return try {
                val uri = Uri.parse(uriString)
                val contentResolver = applicationContext.contentResolver
                contentResolver.openInputStream(uri)?.use { inputStream -> BitmapFactory.decodeStream(inputStream) }
            } catch (e: Exception) { Log.e("WallpaperService", "Error loading bitmap from URI: $uriString", e); null }
        }

        /**
         * Advances the smoothed parallax offsets one step and clamps them to 10% of the canvas.
         * This must run before drawForegroundLayer in the same frame, which reads the updated
         * offsets; the background itself is drawn without any shift.
         */
        private fun drawBaseWallpaper(canvas: Canvas) {
            xOffset += (targetXOffset - xOffset) * smoothingFactor
            yOffset += (targetYOffset - yOffset) * smoothingFactor
            val maxOffsetX = canvas.width * 0.1f
            val maxOffsetY = canvas.height * 0.1f
            xOffset = xOffset.coerceIn(-maxOffsetX, maxOffsetX)
            yOffset = yOffset.coerceIn(-maxOffsetY, maxOffsetY)
            drawCenterCroppedBitmap(canvas, backgroundBitmap, 0f, 0f) // Háttér: 0,0 pozícióban

        }

        /**
         * Scales the bitmap uniformly by the larger of the two canvas/bitmap ratios, so it covers
         * the whole canvas and overflows on one axis. It then centres the result and adds the
         * parallax shift. Example: a 1000×1000 bitmap on a 1080×1920 canvas has scale 1.92, is
         * drawn 1920×1920 with left at -420 and top at 0.
         */
        private fun drawCenterCroppedBitmap(canvas: Canvas, bitmap: Bitmap?, parallaxX: Float = 0f, parallaxY: Float = 0f) {
            if (bitmap == null) return

            val canvasWidth = canvas.width.toFloat()
            val canvasHeight = canvas.height.toFloat()
            val bitmapWidth = bitmap.width.toFloat()
            val bitmapHeight = bitmap.height.toFloat()

            val scale = maxOf(canvasWidth / bitmapWidth, canvasHeight / bitmapHeight)
            val scaledWidth = bitmapWidth * scale
            val scaledHeight = bitmapHeight * scale

            val left = (canvasWidth - scaledWidth) / 2f + parallaxX
            val top = (canvasHeight - scaledHeight) / 2f + parallaxY

            val src = Rect(0, 0, bitmap.width, bitmap.height)
            val dst = RectF(left, top, left + scaledWidth, top + scaledHeight)
            canvas.drawBitmap(bitmap, src, dst, null)
        }

        /**
         * Returns a centred sub-bitmap with the screen's aspect ratio, or the input itself when
         * either screen dimension is 0 or the computed crop is out of range. Example: a 2000×1000
         * bitmap for a 1080×1920 screen gives newWidth 562 and a strip starting at x 719.
         */
        private fun cropToScreenAspectRatio(bitmap: Bitmap, screenWidth: Int, screenHeight: Int): Bitmap {
            if (screenWidth == 0 || screenHeight == 0) return bitmap
            val screenAspectRatio = screenWidth.toFloat() / screenHeight.toFloat()
            val bitmapAspectRatio = bitmap.width.toFloat() / bitmap.height.toFloat()
            return if (bitmapAspectRatio > screenAspectRatio) {
                val newWidth = (bitmap.height * screenAspectRatio).toInt()
                val xOffset = (bitmap.width - newWidth) / 2
                if (xOffset >= 0 && newWidth > 0 && newWidth <= bitmap.width) {
                     Bitmap.createBitmap(bitmap, xOffset, 0, newWidth, bitmap.height)
                } else { bitmap }
            } else {
                val newHeight = (bitmap.width / screenAspectRatio).toInt()
                val yOffset = (bitmap.height - newHeight) / 2
                if (yOffset >= 0 && newHeight > 0 && newHeight <= bitmap.height) {
                    Bitmap.createBitmap(bitmap, 0, yOffset, bitmap.width, newHeight)
                } else { bitmap }
            }
        }

        /**
         * Only this layer gets the smoothed offset, which moves it against the unshifted
         * background and creates the parallax.
         */
        private fun drawForegroundLayer(canvas: Canvas) {
            foregroundBitmap?.let { layer ->
                val canvasWidth = canvas.width.toFloat()
                val canvasHeight = canvas.height.toFloat()

                // Parallax effektus alkalmazása
                val parallaxX = xOffset
                val parallaxY = yOffset

                drawCenterCroppedBitmap(canvas, layer, parallaxX, parallaxY)
            }
        }

        /**
         * Drawn after the foreground, centre-cropped with no offset, so it stays fixed above the
         * moving layer.
         */
        private fun drawThirdLayer(canvas: Canvas) {
            thirdLayerBitmap?.let { layer ->
                drawCenterCroppedBitmap(canvas, layer, 0f, 0f)
            }
        }

        /**
         * Builds the UnifiedWeatherEffect lazily on the first weather frame, using that frame's
         * canvas and size. After that, it asks the factory for a config every frame and calls
         * updateConfig whenever the result is not equal to the stored one, so a weatherCondition
         * change from a preference reload takes effect on the next frame.
         */
        private fun drawCreativeWeatherEffects(canvas: Canvas) {
            // Update animation variables
            effectPulse += 0.03f
            effectTime += 0.016f // ~60 FPS equivalent
            
            // Initialize UnifiedWeatherEffect if not already initialized
            if (unifiedWeatherEffect == null) {
                val config = WeatherConfigFactory.getConfigFromOpenWeatherCondition(weatherCondition)
                unifiedWeatherEffect = UnifiedWeatherEffect(
                    applicationContext,
                    canvas,
                    canvas.width.toFloat(),
                    canvas.height.toFloat(),
                    config
                )
                currentWeatherConfig = config
            }
            
            // Check if weather condition has changed and update config
            val newConfig = WeatherConfigFactory.getConfigFromOpenWeatherCondition(weatherCondition)
            if (currentWeatherConfig != newConfig) {
                unifiedWeatherEffect?.updateConfig(newConfig)
                currentWeatherConfig = newConfig
            }
            
            // Render the unified weather effects
            unifiedWeatherEffect?.render(canvas)
        }
        
        // Layered weather effect
        private fun drawLayeredWeatherEffect(canvas: Canvas, bitmap: Bitmap, layerIndex: Int) {
            // The pulse alpha is 220 ± 35, which gives 185..255 before the clamp, with each
            // layer's phase offset by 0.5 rad per index.
            val paint = Paint().apply {
                isAntiAlias = true
                // Smooth pulse effect
                alpha = (220 + sin(effectPulse + layerIndex * 0.5f) * 35).toInt().coerceIn(180, 255)
            }

            // Calculate animation parameters
            val animationOffset = if (layerIndex == 1) 0 else { // Fixed middle layer
                // Layer 1 stays still; layers 0 and 2 sway horizontally. Example: layer 2 moves up
                // to ±11 px at speed 1.1, and layer 0 up to ±5 px at speed 0.5.
                val movementAmount = 5f + layerIndex * 3f
                val movementSpeed = 0.5f + layerIndex * 0.3f
                val offsetX = (sin(effectTime * movementSpeed) * movementAmount).toInt()
                offsetX
            }

            // Width scale is 1.4, 1.3 and 1.2 for layers 0, 1 and 2. On a 1080 px canvas, layer 0
            // is 1512 px wide and its x starts at -216 before the sway offset. Height follows the
            // bitmap's aspect ratio.
            val baseScale = 1.2f + (2 - layerIndex) * 0.1f // Front layer largest
            val width = (canvas.width * baseScale).toInt()
            val aspectRatio = if (bitmap.width > 0) bitmap.height.toFloat() / bitmap.width else 1f
            val height = (width * aspectRatio).toInt()

            // Horizontal centering
            val x = (canvas.width - width) / 2 + animationOffset
            val y = if (layerIndex == 1) { // Fixed positioning for middle layer
                0 
            } else { 
                // The vertical sway uses cosine at 0.7 times the horizontal speed and half the
                // amplitude, so the layer traces an oval rather than a line.
                val offsetY = (cos(effectTime * (0.5f + layerIndex * 0.3f) * 0.7f) * (5f + layerIndex * 3f) * 0.5f).toInt()
                offsetY
            }
            val destRect = Rect(x, y, x + width, y + height)

            canvas.drawBitmap(bitmap, null, destRect, paint)
        }

        /**
         * Drives each drop through its fade states using wall-clock time, then draws it. Drops are
         * created on the first call with a usable canvas. A drop that finishes fading out is
         * replaced in place by a newly placed drop that starts fading in.
         */
        private fun updateAndDrawRaindrops(canvas: Canvas) {
            Log.d("WeatherDebug", "Drawing raindrops - bitmap loaded: ${raindropBitmap != null}, initialized: $raindropsInitialized, count: ${raindrops.size}")

            if (raindropBitmap == null) {
                Log.d("WeatherDebug", "Raindrop bitmap is null!")
                return
            }

            if (!raindropsInitialized && canvas.width > 0) {
                initRaindrops(canvas.width, canvas.height)
                raindropsInitialized = true
                Log.d("WeatherDebug", "Initialized ${raindrops.size} raindrops")
            }

            if (raindrops.isEmpty()) {
                Log.d("WeatherDebug", "No raindrops to draw!")
                return
            }

            // One timestamp is shared by all drops in this pass, so their progress is measured
            // against the same instant.
            val currentTime = System.currentTimeMillis()
            val iterator = raindrops.iterator()

            while (iterator.hasNext()) {
                val drop = iterator.next()
                when (drop.state) {
                    RaindropState.FADING_IN -> {
                        val elapsed = currentTime - drop.animationStartTime
                        val progress = elapsed.toFloat() / drop.animationDuration
                        // Progress is elapsed time divided by duration. Example: 400 ms into an
                        // 800 ms fade-in gives 0.5 and alpha 127.
                        if (progress >= 1f) {
                            drop.alpha = 255
                            drop.state = RaindropState.VISIBLE
                        } else {
                            drop.alpha = (255 * progress).toInt().coerceIn(0, 255)
                        }
                    }
                    RaindropState.FADING_OUT -> {
                        val elapsed = currentTime - drop.animationStartTime
                        val progress = elapsed.toFloat() / drop.animationDuration
                        if (progress >= 1f) {
                            // The reset mutates the existing object instead of replacing it in the
                            // list, so the iterator in use stays valid.
                            resetRaindrop(drop, canvas.width, canvas.height)
                        } else {
                            drop.alpha = (255 * (1f - progress)).toInt().coerceIn(0, 255)
                        }
                    }
                    RaindropState.VISIBLE -> { /* Do nothing */ }
                }
                val minVisibleAlpha = 150
                // Drawn alpha is 80% of the drop's alpha, clamped to 150..255. Example: alpha 255
                // draws at 204, and alpha 0 still draws at 150.
                val visibleAlpha = (drop.alpha * 0.8f).toInt().coerceIn(minVisibleAlpha, 255)
                raindropPaint.alpha = visibleAlpha
                raindropBitmap?.let { bmp ->
                    canvas.drawBitmap(bmp, null, drop.rect, raindropPaint)
                    Log.d("WeatherDebug", "Drew raindrop at ${drop.rect} with original alpha ${drop.alpha}, visible alpha $visibleAlpha")
                }
            }
        }

        /**
         * Clears the list and adds the drops one at a time, so each new drop is checked for
         * overlap against the drops already placed.
         */
        private fun initRaindrops(canvasWidth: Int, canvasHeight: Int) {
            raindrops.clear()
            // The upper bound is exclusive, so 12 to 17 drops are created.
            val numDrops = Random.nextInt(12, 18)
            Log.d("WeatherDebug", "Creating $numDrops raindrops")
            repeat(numDrops) {
                raindrops.add(createAndPlaceNewRaindrop(canvasWidth, canvasHeight))
            }
        }

        private fun createAndPlaceNewRaindrop(canvasWidth: Int, canvasHeight: Int): Raindrop {
            // Sizes scale with canvas width: on 1080 px the base is 90, giving widths of 54..162
            // and heights of 180..450. The position keeps the whole rectangle on the canvas.
            val baseDiameter = canvasWidth / 12f
            var attempts = 0
            while (true) {
                val dropWidth = baseDiameter * Random.nextDouble(0.6, 1.8).toFloat()
                val dropHeight = baseDiameter * Random.nextDouble(2.0, 5.0).toFloat()
                val x = Random.nextFloat() * (canvasWidth - dropWidth)
                val y = Random.nextFloat() * (canvasHeight - dropHeight)
                val newRect = RectF(x, y, x + dropWidth, y + dropHeight)
                attempts++
                // Place without overlap, giving up after 50 attempts
                if (raindrops.none { RectF.intersects(it.rect, newRect) } || attempts >= 50) {
                    // A rectangle is accepted as soon as it overlaps no existing drop, or on the
                    // 50th attempt regardless of overlap, so the loop always ends. The drop starts
                    // invisible and fades in over 800..2499 ms.
                    return Raindrop(
                        rect = newRect,
                        alpha = 0,
                        state = RaindropState.FADING_IN,
                        animationStartTime = System.currentTimeMillis(),
                        animationDuration = Random.nextLong(800, 2500)
                    )
                }
            }
        }

        /**
         * Placement checks overlap against every drop, including this drop's own old rectangle,
         * because that rectangle is still in the list.
         */
        private fun resetRaindrop(dropToReset: Raindrop, canvasWidth: Int, canvasHeight: Int) {
            val newDrop = createAndPlaceNewRaindrop(canvasWidth, canvasHeight)
            dropToReset.rect = newDrop.rect
            dropToReset.alpha = newDrop.alpha
            dropToReset.state = newDrop.state
            dropToReset.animationStartTime = newDrop.animationStartTime
            dropToReset.animationDuration = newDrop.animationDuration
        }

        /**
         * Runs from fadeOutRunnable. It picks up to 2 or 3 random drops that are fully visible and
         * starts a fade-out of 1000..2999 ms on each. Drops already fading in or out are never
         * chosen.
         */
        fun triggerRandomFadeOuts() {
            val visibleDrops = raindrops.filter { it.state == RaindropState.VISIBLE }.shuffled()
            // Capping at the list size keeps indexing in range when fewer than two drops are
            // visible. With none visible, nothing happens.
            val numToFade = Random.nextInt(2, 4).coerceAtMost(visibleDrops.size)
            for (i in 0 until numToFade) {
                val drop = visibleDrops[i]
                drop.state = RaindropState.FADING_OUT
                drop.animationStartTime = System.currentTimeMillis()
                drop.animationDuration = Random.nextLong(1000, 3000)
            }
        }

        private fun loadClockPreferences() {
            // A colour may be stored as a String or an Int. getString throws ClassCastException
            // for an Int entry, and the Int is then formatted as #AARRGGBB. Example: 0xFF00FF00
            // becomes "#FF00FF00".
            val clockColorString: String? = try {
                prefs.getString("clock_color", "#FFFFFFFF")
            } catch (_: ClassCastException) {
                val colorInt = prefs.getInt("clock_color", Color.WHITE.toInt())
                String.format("#%08X", colorInt)
            }
            // Only 7-character (#RRGGBB) and 9-character (#AARRGGBB) strings are parsed. Other
            // lengths, a missing # and any unparsable hex all give white.
            clockColor = try {
                if (clockColorString.isNullOrEmpty() || !clockColorString.startsWith("#")) { Color.WHITE }
                else { when (clockColorString.length) { 7, 9 -> Color.parseColor(clockColorString); else -> Color.parseColor("#FFFFFFFF") } }
            } catch (_: IllegalArgumentException) { Color.WHITE }

            clockSize = prefs.getInt("clock_size", 160).toFloat()
            // Stored as percentages: 50 becomes 0.5, the horizontal centre.
            clockX = prefs.getInt("clock_position_x", 50) / 100f
            clockY = prefs.getInt("clock_position_y", 25) / 100f
            clockFont = prefs.getString("clock_font", "sans-serif") ?: "sans-serif"
            // Load clock gradient settings
            clockUseGradient = prefs.getBoolean("clock_use_gradient", false)
            clockStartColor = prefs.getInt("clock_start_color", Color.BLUE)
            clockEndColor = prefs.getInt("clock_end_color", Color.RED)
            clockGradientAngle = prefs.getFloat("clock_gradient_angle", 0f)

            // dateEnabled is cached here, while clock_enabled is read on every frame in
            // drawClockAndDate.
            dateEnabled = prefs.getBoolean("date_enabled", true)
            val dateColorString: String? = try {
                prefs.getString("date_color", "#FFFFFFFF")
            } catch (_: ClassCastException) {
                val colorInt = prefs.getInt("date_color", Color.WHITE.toInt())
                String.format("#%08X", colorInt)
            }
            dateColor = try {
                if (dateColorString.isNullOrEmpty() || !dateColorString.startsWith("#")) { Color.WHITE }
                else { when (dateColorString.length) { 7, 9 -> Color.parseColor(dateColorString); else -> Color.parseColor("#FFFFFFFF") } }
            } catch (_: IllegalArgumentException) { Color.WHITE }

            dateSize = prefs.getInt("date_size", 80).toFloat()
            dateX = prefs.getInt("date_position_x", 50) / 100f
            dateY = prefs.getInt("date_position_y", 40) / 100f
            dateFont = prefs.getString("date_font", "sans-serif") ?: "sans-serif"
            // Load date gradient settings
            dateUseGradient = prefs.getBoolean("date_use_gradient", false)
            dateStartColor = prefs.getInt("date_start_color", Color.YELLOW)
            dateEndColor = prefs.getInt("date_end_color", Color.GREEN)
            dateGradientAngle = prefs.getFloat("date_gradient_angle", 90f)

            // Load transparency settings
            clockAlpha = prefs.getInt("clock_alpha", 255)
            // No range check is applied; each value is assigned straight to paint.alpha when
            // drawn.
            dateAlpha = prefs.getInt("date_alpha", 255)

            // Debug log for transparency values
            Log.d("WallpaperService", "Loaded transparency - clock: $clockAlpha, date: $dateAlpha")
        }

        /**
         * Reloads every countdown field whenever any countdown key changes. A missing target time
         * stays 0, which keeps the countdown hidden.
         */
        private fun loadCountdownPreferences() {
            countdownEnabled = prefs.getBoolean("countdown_enabled", false)
            countdownTargetDate = prefs.getLong("countdown_target_datetime", 0L)

            val countdownColorString: String? = try {
                prefs.getString("countdown_color", "#FFFFFFFF")
            } catch (_: ClassCastException) {
                val colorInt = prefs.getInt("countdown_color", Color.WHITE.toInt())
                String.format("#%08X", colorInt)
            }
            countdownColor = try {
                if (countdownColorString.isNullOrEmpty() || !countdownColorString.startsWith("#")) { Color.WHITE }
                else { when (countdownColorString.length) { 7, 9 -> Color.parseColor(countdownColorString); else -> Color.parseColor("#FFFFFFFF") } }
            } catch (_: IllegalArgumentException) { Color.WHITE }

            countdownSize = prefs.getInt("countdown_font_size", 120).toFloat()
            countdownX = prefs.getInt("countdown_position_x", 50) / 100f
            countdownY = prefs.getInt("countdown_position_y", 75) / 100f
            countdownFont = prefs.getString("countdown_font", "sans-serif") ?: "sans-serif"
            countdownUseGradient = prefs.getBoolean("countdown_use_gradient", false)
            countdownStartColor = prefs.getInt("countdown_start_color", Color.BLUE)
            countdownEndColor = prefs.getInt("countdown_end_color", Color.RED)
            countdownGradientAngle = prefs.getFloat("countdown_gradient_angle", 0f)
            countdownAlpha = prefs.getInt("countdown_alpha", 255)

            // Debug log for countdown transparency values
            Log.d("WallpaperService", "Loaded countdown transparency: $countdownAlpha")
        }

        /**
         * Formats the current time and date on every frame, sizes and places each text from its
         * fractions, then applies either a gradient or a flat colour before alpha. A new
         * SimpleDateFormat is built on each call, so format and locale changes show on the next
         * frame.
         */
        private fun drawClockAndDate(canvas: Canvas) {
            if (prefs.getBoolean("clock_enabled", true)) {
                val timeFormatType = prefs.getString("time_format", "24h") ?: "24h"
                // Any value other than "12h", including a missing one, uses 24-hour format.
                val timePattern = if (timeFormatType == "12h") "hh:mm a" else "HH:mm"
                val timeFormat = SimpleDateFormat(timePattern, appLocale) // Pass locale
                val timeText = timeFormat.format(Date())

                paint.textSize = canvas.width * (clockSize / 1000f)
                paint.typeface = getTypefaceFromFontValue(clockFont)

                val x = canvas.width * clockX
                val bounds = Rect()
                paint.getTextBounds(timeText, 0, timeText.length, bounds)
                // x is the text centre because of CENTER alignment. y is the baseline, pushed down
                // by half the measured text height so the text sits roughly centred on the
                // configured point. bounds.height()/2 uses integer division.
                val y = canvas.height * clockY + bounds.height() / 2

                // Apply gradient to clock if enabled
                if (clockUseGradient) {
                    // The gradient runs along the chosen angle through the text centre, spanning
                    // half the text width on x and half the font height on y. At 0° it goes from x
                    // − w/2 to x + w/2 on one horizontal line.
                    val textWidth = paint.measureText(timeText)
                    val textHeight = paint.fontMetrics.descent - paint.fontMetrics.ascent
                    val angleRad = Math.toRadians(clockGradientAngle.toDouble()).toFloat()
                    
                    // Calculate gradient start and end points
                    val startX = x - (textWidth / 2) * cos(angleRad)
                    val startY = y - (textHeight / 2) * sin(angleRad)
                    val endX = x + (textWidth / 2) * cos(angleRad)
                    val endY = y + (textHeight / 2) * sin(angleRad)
                    
                    val gradient = LinearGradient(
                        startX, startY, endX, endY,
                        clockStartColor, clockEndColor,
                        Shader.TileMode.CLAMP
                    )
                    paint.shader = gradient
                } else {
                    // The shader must be cleared here because paint is shared; otherwise a
                    // gradient from an earlier element would keep painting instead of the flat
                    // colour.
                    paint.shader = null
                    paint.color = clockColor
                }
                
                // Apply alpha and draw
                paint.alpha = clockAlpha
                // Alpha is set after colour or shader, because the colour setter overwrites alpha,
                // and it is reset to 255 afterwards for the next element.
                canvas.drawText(timeText, x, y, paint)
                
                // Reset alpha for date
                paint.alpha = 255
            }

            if (dateEnabled) {
                val dateFormatType = prefs.getString("date_format", "MM/dd/yyyy") ?: "MM/dd/yyyy"
                val showDayOfWeek = prefs.getBoolean("show_day_of_week", false)

                // Each known format gets an optional leading full weekday name. Unknown formats,
                // including the stored default "MM/dd/yyyy", fall through to the
                // day-and-month-name pattern.
                val datePattern = when (dateFormatType) {
                    "dd/MM/yyyy" -> if (showDayOfWeek) "EEEE, dd/MM/yyyy" else "dd/MM/yyyy"
                    "dd.MM.yyyy" -> if (showDayOfWeek) "EEEE, dd.MM.yyyy" else "dd.MM.yyyy"
                    "yyyy-MM-dd" -> if (showDayOfWeek) "EEEE, yyyy-MM-dd" else "yyyy-MM-dd"
                    "MMMM dd" -> if (showDayOfWeek) "EEEE, MMMM dd" else "MMMM dd"
                    "dd. MMMM" -> if (showDayOfWeek) "EEEE, dd. MMMM" else "dd. MMMM"
                    "dd. MMMM yyyy" -> if (showDayOfWeek) "EEEE, dd. MMMM yyyy" else "dd. MMMM yyyy"
                    "dd MMMM" -> if (showDayOfWeek) "EEEE, dd MMMM" else "dd MMMM"
                    "dd MMMM yyyy" -> if (showDayOfWeek) "EEEE, dd MMMM yyyy" else "dd MMMM yyyy"
                    else -> if (showDayOfWeek) "EEEE, d MMMM" else "d MMMM" // Default fallback
                }

                val dateFormat = SimpleDateFormat(datePattern, appLocale) // Pass locale
                val dateText = dateFormat.format(Date())

                paint.textSize = canvas.width * (dateSize / 1000f)
                paint.typeface = getTypefaceFromFontValue(dateFont)

                val x = canvas.width * dateX
                val bounds = Rect()
                paint.getTextBounds(dateText, 0, dateText.length, bounds)
                val y = canvas.height * dateY + bounds.height() / 2

                // Apply gradient to date if enabled
                if (dateUseGradient) {
                    val textWidth = paint.measureText(dateText)
                    val textHeight = paint.fontMetrics.descent - paint.fontMetrics.ascent
                    val angleRad = Math.toRadians(dateGradientAngle.toDouble()).toFloat()
                    
                    // Calculate gradient start and end points
                    val startX = x - (textWidth / 2) * cos(angleRad)
                    val startY = y - (textHeight / 2) * sin(angleRad)
                    val endX = x + (textWidth / 2) * cos(angleRad)
                    val endY = y + (textHeight / 2) * sin(angleRad)
                    
                    val gradient = LinearGradient(
                        startX, startY, endX, endY,
                        dateStartColor, dateEndColor,
                        Shader.TileMode.CLAMP
                    )
                    paint.shader = gradient
                } else {
                    paint.shader = null
                    paint.color = dateColor
                }
                
                // Apply alpha and draw
                paint.alpha = dateAlpha
                canvas.drawText(dateText, x, y, paint)
                
                // Reset alpha for next element
                paint.alpha = 255
            }
        }

        /**
         * Draws nothing when disabled or without a target. After the target passes it shows the
         * completion message, or nothing if the message is empty. Otherwise it formats the
         * remaining time in the stored format and draws it as one or more centred lines, each with
         * its own gradient.
         */
        private fun drawCountdown(canvas: Canvas) {
            if (!countdownEnabled || countdownTargetDate == 0L) return

            val currentTime = System.currentTimeMillis()
            val timeDiff = countdownTargetDate - currentTime

            // The moment of reaching the target counts as finished, since 0 remaining also takes
            // this branch.
            if (timeDiff <= 0) {
                // Lejárat üzenet
                val completionMessage = prefs.getString("countdown_completion_message", "") ?: ""
                if (completionMessage.isNotEmpty()) {
                    paint.textSize = canvas.width * (countdownSize / 1000f)
                    paint.typeface = getTypefaceFromFontValue(countdownFont)

                    val bounds = Rect()
                    paint.getTextBounds(completionMessage, 0, completionMessage.length, bounds)
                    val x = canvas.width * countdownX
                    val y = canvas.height * countdownY + bounds.height() / 2

                                    // Apply gradient to completion message if enabled
                    if (countdownUseGradient) {
                        val textWidth = paint.measureText(completionMessage)
                        val textHeight = paint.fontMetrics.descent - paint.fontMetrics.ascent
                        val angleRad = Math.toRadians(countdownGradientAngle.toDouble()).toFloat()
                        
                        // Calculate gradient start and end points
                        val startX = x - (textWidth / 2) * cos(angleRad)
                        val startY = y - (textHeight / 2) * sin(angleRad)
                        val endX = x + (textWidth / 2) * cos(angleRad)
                        val endY = y + (textHeight / 2) * sin(angleRad)
                        
                        val gradient = LinearGradient(
                            startX, startY, endX, endY,
                            countdownStartColor, countdownEndColor,
                            Shader.TileMode.CLAMP
                        )
                        paint.shader = gradient
                    } else {
                        paint.shader = null
                        paint.color = countdownColor
                    }

                    paint.alpha = countdownAlpha
                    canvas.drawText(completionMessage, x, y, paint)
                    paint.alpha = 255
                }
                return
            }

            // Visszaszámlálás formázása
            val countdownFormat = prefs.getString("countdown_format", "days_hours_minutes") ?: "days_hours_minutes"
            
            // Whole-unit splits of the remaining milliseconds. Example: 90061000 ms gives 1 day, 1
            // hour, 1 minute and 1 second.
            val days = timeDiff / (24 * 60 * 60 * 1000)
            val hours = (timeDiff / (60 * 60 * 1000)) % 24
            val minutes = (timeDiff / (60 * 1000)) % 60
            val seconds = (timeDiff / 1000) % 60

            // With 90061000 ms remaining, "hours_minutes_seconds" gives "25:01:01" because the
            // hours are not reduced to a day count, and "minutes_seconds" gives "1501:01". The
            // default and unknown formats produce a plural days line from resources and an
            // hh:mm:ss line, joined by a newline.
            val timeText = when (countdownFormat) {
                "days_hours_minutes" -> {
                    // Napok lokalizálása plurals-szal
                    val daysText = resources.getQuantityString(R.plurals.countdown_days, days.toInt(), days.toInt())
                    // The time line uses the device default locale, not appLocale, for its
                    // numbers.
                    val timeFormat = if (days > 0) {
                        String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds)
                    } else if (hours > 0) {
                        String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds)
                    } else if (minutes > 0) {
                        String.format(Locale.getDefault(), "00:%02d:%02d", minutes, seconds)
                    } else {
                        String.format(Locale.getDefault(), "00:00:%02d", seconds)
                    }
                    "$daysText\n$timeFormat"
                }
                "hours_minutes_seconds" -> {
                    val totalHours = timeDiff / (60 * 60 * 1000)
                    val remainingMinutes = (timeDiff / (60 * 1000)) % 60
                    val remainingSeconds = (timeDiff / 1000) % 60
                    String.format("%02d:%02d:%02d", totalHours, remainingMinutes, remainingSeconds)
                }
                "minutes_seconds" -> {
                    val totalMinutes = timeDiff / (60 * 1000)
                    val remainingSeconds = (timeDiff / 1000) % 60
                    String.format("%02d:%02d", totalMinutes, remainingSeconds)
                }
                else -> {
                    // Napok lokalizálása plurals-szal
                    val daysText = resources.getQuantityString(R.plurals.countdown_days, days.toInt(), days.toInt())
                    val timeFormat = if (days > 0) {
                        String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds)
                    } else if (hours > 0) {
                        String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds)
                    } else if (minutes > 0) {
                        String.format(Locale.getDefault(), "00:%02d:%02d", minutes, seconds)
                    } else {
                        String.format(Locale.getDefault(), "00:00:%02d", seconds)
                    }
                    "$daysText\n$timeFormat"
                }
            }

            paint.textSize = canvas.width * (countdownSize / 1000f)
            paint.typeface = getTypefaceFromFontValue(countdownFont)

            // Több soros szöveg kezelése
            val lines = timeText.split("\n")
            // The line height uses the full top-to-bottom font metrics, so the lines are spaced
            // with no overlap.
            val lineHeight = paint.fontMetrics.bottom - paint.fontMetrics.top
            
            // Each line's baseline is offset so the block is centred on countdownY. With two lines
            // of height L the baselines fall at y − L/2 and y + L/2; a single line sits exactly on
            // y.
            lines.forEachIndexed { index, line ->
                val y = canvas.height * countdownY + (index * lineHeight) - (lines.size * lineHeight) / 2 + lineHeight / 2
                val x = canvas.width * countdownX

                // Apply gradient to countdown text if enabled
                if (countdownUseGradient) {
                    val textWidth = paint.measureText(line)
                    val textHeight = paint.fontMetrics.descent - paint.fontMetrics.ascent
                    val angleRad = Math.toRadians(countdownGradientAngle.toDouble()).toFloat()
                    
                    // Calculate gradient start and end points
                    val startX = x - (textWidth / 2) * cos(angleRad)
                    val startY = y - (textHeight / 2) * sin(angleRad)
                    val endX = x + (textWidth / 2) * cos(angleRad)
                    val endY = y + (textHeight / 2) * sin(angleRad)
                    
                    val gradient = LinearGradient(
                        startX, startY, endX, endY,
                        countdownStartColor, countdownEndColor,
                        Shader.TileMode.CLAMP
                    )
                    paint.shader = gradient
                } else {
                    paint.shader = null
                    paint.color = countdownColor
                }

                // Apply alpha and draw each line
                paint.alpha = countdownAlpha
                canvas.drawText(line, x, y, paint)
                
                // Reset alpha for next line
                paint.alpha = 255
            }
        }

        /**
         * Re-parses the stored forecast JSON and derives the condition and the code from it. A
         * parse failure is logged and leaves forecast null, and the condition then falls back to
         * Clear.
         */
        private fun loadWeatherPreferences() {
            weatherEnabled = prefs.getBoolean("weather_enabled", false)
            Log.d("WeatherDebug", "Weather enabled: $weatherEnabled")
            if (weatherEnabled) {
                val forecastJson = prefs.getString("weather_forecast_json", null)
                Log.d("WeatherDebug", "Weather forecast JSON exists: ${forecastJson != null}")
                forecast = try { gson.fromJson(forecastJson, ForecastResponse::class.java) } catch (e: Exception) {
                    Log.e("WeatherDebug", "Error parsing forecast JSON: ${e.message}")
                    null
                }
                // Order matters: getCurrentWmoCode reads weatherCondition, so the condition must
                // be set first.
                weatherCondition = getCurrentWeatherCondition()
                currentWmoCode = getCurrentWmoCode()
                Log.d("WeatherDebug", "Weather condition: $weatherCondition, WMO code: $currentWmoCode")
            } else {
                // When weather is off, weatherCondition and currentWmoCode keep their last values,
                // but draw() skips the weather pass entirely.
                forecast = null
                Log.d("WeatherDebug", "Weather not enabled, forecast set to null")
            }
        }

        /**
         * Picks the forecast item whose timestamp, in seconds, is nearest to now, whether past or
         * future. It then takes that item's first weather entry. A missing list, missing item,
         * missing entry or missing main all yield "Clear".
         */
        private fun getCurrentWeatherCondition(): String {
            if (forecast?.list.isNullOrEmpty()) {
                Log.d("WeatherDebug", "No forecast data available")
                return "Clear"
            }

            val now = System.currentTimeMillis() / 1000 // Current UNIX timestamp in seconds
            val closestForecast = forecast?.list?.minByOrNull { abs(it.dt - now) }

            val condition = closestForecast?.weather?.firstOrNull()?.main ?: "Clear"
            
            Log.d("WeatherDebug", "Parsed weather condition: $condition from forecast item: $closestForecast")

            return condition
        }

        /**
         * Unlisted conditions map to 0, the same code as Clear.
         */
        private fun getCurrentWmoCode(): Int {
            return when (weatherCondition) {
                "Thunderstorm" -> 95 // Thunderstorm
                "Drizzle" -> 51 // Drizzle
                "Rain" -> 63 // Moderate rain
                "Snow" -> 73 // Snow fall
                "Mist", "Fog", "Haze" -> 45 // Fog
                "Clear" -> 0 // Clear sky
                "Clouds" -> 3 // Cloudy
                else -> 0 // Default to clear
            }
        }

        /**
         * Maps a stored font name to a system typeface with normal style, except the four
         * "default" variants, which use the default family with their own styles. Unknown names
         * use Typeface.DEFAULT.
         */
        private fun getTypefaceFromFontValue(fontValue: String): Typeface {
            return when (fontValue) {
                "sans-serif" -> Typeface.create("sans-serif", Typeface.NORMAL)
                "sans-serif-light" -> Typeface.create("sans-serif-light", Typeface.NORMAL)
                "sans-serif-medium" -> Typeface.create("sans-serif-medium", Typeface.NORMAL)
                "sans-serif-black" -> Typeface.create("sans-serif-black", Typeface.NORMAL)
                "serif" -> Typeface.create("serif", Typeface.NORMAL)
                "monospace" -> Typeface.create("monospace", Typeface.NORMAL)
                "monospace-medium" -> Typeface.create("monospace-medium", Typeface.NORMAL)
                "monospace-black" -> Typeface.create("monospace-black", Typeface.NORMAL)
                "monospace-light" -> Typeface.create("monospace-light", Typeface.NORMAL)
                "sans-serif-condensed" -> Typeface.create("sans-serif-condensed", Typeface.NORMAL)
                "sans-serif-condensed-light" -> Typeface.create("sans-serif-condensed-light", Typeface.NORMAL)
                "sans-serif-condensed-medium" -> Typeface.create("sans-serif-condensed-medium", Typeface.NORMAL)
                "casual" -> Typeface.create("casual", Typeface.NORMAL)
                "cursive" -> Typeface.create("cursive", Typeface.NORMAL)
                "fantasy" -> Typeface.create("fantasy", Typeface.NORMAL)
                "sans-serif-smallcaps" -> Typeface.create("sans-serif-smallcaps", Typeface.NORMAL)
                "serif-medium" -> Typeface.create("serif-medium", Typeface.NORMAL)
                "serif-black" -> Typeface.create("serif-black", Typeface.NORMAL)
                "serif-light" -> Typeface.create("serif-light", Typeface.NORMAL)
                "default" -> Typeface.DEFAULT
                "default-bold" -> Typeface.defaultFromStyle(Typeface.BOLD)
                "default-italic" -> Typeface.defaultFromStyle(Typeface.ITALIC)
                "default-bold-italic" -> Typeface.defaultFromStyle(Typeface.BOLD_ITALIC)
                else -> Typeface.DEFAULT
            }
        }
    }
}
