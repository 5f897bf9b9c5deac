/*
 * Plays a muted, looping video from a file path kept in the default shared preferences as a live
 * wallpaper, and lays a Compose overlay with a clock, a date and an optional countdown over it.
 * Each surface change runs setupVideoPlayer, which tears down the player and overlay, reloads the
 * element settings and locale, then builds a new ExoPlayer that draws straight onto the wallpaper
 * surface. Visibility changes play or pause the player and add or remove the overlay window.
 * Inside the overlay a once-a-second loop calls updateElementText, which writes into the shared
 * ClockElement objects, and the loop copies their text into Compose state. The engine is its own
 * lifecycle and saved-state owner, which the overlay's ComposeView needs.
 */
package com.torrezo.livewallpaperbyha

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.net.Uri
import android.service.wallpaper.WallpaperService
import android.util.Log
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.WindowManager
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color as ComposeColor
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.preference.PreferenceManager
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay

class MyVideoWallpaperService : WallpaperService() {

    /**
     * Each call hands out a fresh engine, so all player, overlay and element state below is per
     * engine.
     */
    override fun onCreateEngine(): Engine {
        return MyVideoWallpaperEngine()
    }

    // Data Class for individual text elements
    data class ClockElement(
        var x: Float, // Horizontal position (percentage)
        var y: Float, // Vertical position (percentage)
        var size: Float, // Font size (sp)
        var color: Int, // Text color (ARGB)
        var font: String, // Font name
        var text: String, // Current text to display
        var useGradient: Boolean = false,
        var startColor: Int = Color.BLUE,
        var endColor: Int = Color.RED,
        var gradientAngle: Float = 0f ,
        var alpha: Int = 255
    )


    /**
     * Also listens to preference changes: a new background path rebuilds the player, and any other
     * key reloads the element settings and locale.
     */
    inner class MyVideoWallpaperEngine : Engine(), SharedPreferences.OnSharedPreferenceChangeListener,
        LifecycleOwner, SavedStateRegistryOwner {
        // A ComposeView finds these owners on its view tree; in a service's window nothing else
        // hands them on, so the engine is both, alive from onCreate to onDestroy.
        private val lifecycleRegistry = LifecycleRegistry(this)
        private val savedStateRegistryController = SavedStateRegistryController.create(this)
        override val lifecycle: Lifecycle get() = lifecycleRegistry
        override val savedStateRegistry: SavedStateRegistry get() = savedStateRegistryController.savedStateRegistry
        /**
         * Stays null when no background path is stored or after releasePlayer.
         */
        private var exoPlayer: ExoPlayer? = null
        /**
         * Mirrors the last onVisibilityChanged and is reset to false when the surface goes;
         * setupVideoPlayer reads it to decide whether to start playback and show the overlay.
         */
        private var isVisible = false
        private lateinit var prefs: SharedPreferences
        private var windowManager: WindowManager? = null
        /**
         * Non-null once addUiOverlay has built the view, which is how addUiOverlay avoids adding a
         * second window; only removeUiOverlay sets it back to null.
         */
        private var uiOverlayView: ComposeView? = null

        // UI Elements configuration
        private var clockElement = ClockElement(50f, 25f, 160f, Color.WHITE, "sans-serif", "12:00")
        /**
         * These x/y percentages and sizes match the defaults loadUiPreferences uses, so the look
         * is the same before and after the first load.
         */
        private var dateElement = ClockElement(50f, 40f, 80f, Color.WHITE, "sans-serif", "Monday, 1 Jan")
        private var countdownElement = ClockElement(50f, 75f, 120f, Color.WHITE, "sans-serif", "00:00:00")
        private var countdownEnabled = false
        /**
         * Epoch milliseconds; 0 or less leaves the countdown text empty in updateElementText.
         */
        private var countdownTargetDate: Long = 0L
        /**
         * Used for the clock and date patterns only; the countdown digits are formatted with
         * Locale.getDefault().
         */
        private var appLocale: Locale = Locale.getDefault()



        override fun onCreate(surfaceHolder: SurfaceHolder) {
            super.onCreate(surfaceHolder)
            prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)
            prefs.registerOnSharedPreferenceChangeListener(this)
            windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
            // performRestore must run while the lifecycle is still INITIALIZED, so it comes before
            // the jump to RESUMED; restoring from null starts with empty saved state.
            savedStateRegistryController.performRestore(null)
            lifecycleRegistry.currentState = Lifecycle.State.RESUMED
        }

        override fun onDestroy() {
            super.onDestroy()
            // The lifecycle ends here, after which observers of the engine's lifecycle, such as
            // the overlay's view tree, see it as destroyed.
            lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
        }

        override fun onSurfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            super.onSurfaceChanged(holder, format, width, height)
            // Runs on every size or format change, so the player is rebuilt from scratch each time
            // rather than only retargeted.
            setupVideoPlayer()
        }
        /**
         * Order matters: releasePlayer also removes the overlay, so the settings are reloaded
         * before the overlay comes back and reads them.
         */
        private fun setupVideoPlayer() {
            releasePlayer()
            loadUiPreferences()
            loadAppLocale()
            // The release took the overlay down too; a visible wallpaper gets it back at once.
            if (isVisible) addUiOverlay()
            // The video covers the whole surface, so no transparency is needed underneath it.
            surfaceHolder.setFormat(PixelFormat.OPAQUE)
            // With no stored path there is no player, but the overlay above still shows.
            val videoPath = prefs.getString("selected_background_path", null) ?: return
            exoPlayer = ExoPlayer.Builder(applicationContext).build().apply {
                repeatMode = Player.REPEAT_MODE_ONE
                // Frames go straight to the wallpaper surface; there is no intermediate view.
                setVideoSurface(surfaceHolder.surface)
                addListener(object : Player.Listener {
                    override fun onPlayerError(error: PlaybackException) {
                        Log.e("MyVideoWallpaperEngine", "ExoPlayer error", error)
                    }
                })
                val mediaItem = MediaItem.fromUri(Uri.fromFile(File(videoPath)))
                setMediaItem(mediaItem)
                prepare()
                volume = 0f
                // A hidden wallpaper stays prepared but paused; onVisibilityChanged starts it
                // later.
                if (isVisible) play()
            }
        }
        override fun onVisibilityChanged(visible: Boolean) {
            super.onVisibilityChanged(visible)
            isVisible = visible
            if (visible) {
                exoPlayer?.play()
                addUiOverlay()
            } else {
                exoPlayer?.pause()
                removeUiOverlay()
            }
        }

        override fun onSurfaceCreated(holder: SurfaceHolder) {
            super.onSurfaceCreated(holder)
            // onSurfaceDestroyed unregisters it; a surface made again listens again.
            prefs.registerOnSharedPreferenceChangeListener(this)
        }

        /**
         * Releasing here leaves a null player until the next onSurfaceChanged builds one again.
         */
        override fun onSurfaceDestroyed(holder: SurfaceHolder) {
            super.onSurfaceDestroyed(holder)
            isVisible = false
            releasePlayer()
            prefs.unregisterOnSharedPreferenceChangeListener(this)
        }

        /**
         * A null key falls into the else branch. Reloaded positions, colours and fonts are plain
         * fields, so the overlay picks them up the next time one of its text states changes and it
         * recomposes.
         */
        override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
            if (key == "selected_background_path") {
                setupVideoPlayer()
            } else {
                loadUiPreferences()
                loadAppLocale()
            }
        }


        /**
         * Removing the overlay first means every caller of releasePlayer also loses the overlay
         * until addUiOverlay runs again.
         */
        private fun releasePlayer() {
            removeUiOverlay()
            exoPlayer?.release()
            exoPlayer = null
        }


        /**
         * Does nothing if a view already exists; onVisibilityChanged and setupVideoPlayer can both
         * call this for the same visible period.
         */
        private fun addUiOverlay() {
            if (uiOverlayView != null) return

            // Full-screen, non-focusable, non-touchable translucent overlay window
            val layoutParams = WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_WALLPAPER,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT
            )

            // Top-left gravity makes the Text offsets in ClockElementComposable count from the
            // screen's top-left corner.
            layoutParams.gravity = Gravity.TOP or Gravity.START

            uiOverlayView = ComposeView(applicationContext).apply {
                // Both owners are set before addView, since a ComposeView looks them up on its
                // view tree when it attaches.
                setViewTreeLifecycleOwner(this@MyVideoWallpaperEngine)
                setViewTreeSavedStateRegistryOwner(this@MyVideoWallpaperEngine)
                setContent {
                    // Compose state, unlike the plain ClockElement fields, makes the overlay
                    // recompose when the text changes.
                    var clockText by remember { mutableStateOf("") }
                    var dateText by remember { mutableStateOf("") }
                    var countdownText by remember { mutableStateOf("") }

                    // This LaunchedEffect block ensures the clock ticks every second
                    LaunchedEffect(Unit) {
                        // Runs until the composition goes away; delay is the point where that
                        // cancellation stops the loop.
                        while (true) {
                            // Writes into the ClockElement fields first; the three assignments
                            // after it only trigger a recomposition when a string actually
                            // differs, e.g. the clock text changes once a minute.
                            updateElementText()
                            // Make the Compose UI update correctly
                            clockText = clockElement.text
                            dateText = dateElement.text
                            countdownText = countdownElement.text
                            delay(1000)
                        }
                    }
                    WallpaperOverlay(clockText, dateText, countdownText)
                }
            }
            try {
                // On failure only a log entry is written; uiOverlayView stays set, so later
                // addUiOverlay calls return early until removeUiOverlay clears it.
                windowManager?.addView(uiOverlayView, layoutParams)
                Log.d("MyVideoWallpaperEngine", "UI Overlay View added")
            } catch (e: Exception) {
                Log.e("MyVideoWallpaperEngine", "Error adding UI overlay view", e)
            }
        }
        /**
         * The field is cleared even if removeView throws, so a later addUiOverlay can build a new
         * view.
         */
        private fun removeUiOverlay() {
            uiOverlayView?.let {
                try {
                    windowManager?.removeView(it)
                } catch (e: Exception) {
                    Log.e("MyVideoWallpaperEngine", "Error removing UI overlay view", e)
                }
                uiOverlayView = null
                Log.d("MyVideoWallpaperEngine", "UI Overlay View removed")
            }
        }


        @Composable
        fun WallpaperOverlay(clockText: String, dateText: String, countdownText: String) {
            // constraints give the overlay size in pixels, which ClockElementComposable uses to
            // turn percentages into positions.
            BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
                val screenWidth = constraints.maxWidth.toFloat()
                val screenHeight = constraints.maxHeight.toFloat()

                // The three on/off flags are read from preferences at each recomposition rather
                // than cached; the countdown flag uses the same key as the countdownEnabled field.
                if (prefs.getBoolean("clock_enabled", true)) {
                    ClockElementComposable(clockElement, clockText, screenWidth, screenHeight)
                }
                if (prefs.getBoolean("date_enabled", true)) {
                    ClockElementComposable(dateElement, dateText, screenWidth, screenHeight)
                }
                if (prefs.getBoolean("countdown_enabled", false)) {
                    ClockElementComposable(countdownElement, countdownText, screenWidth, screenHeight)
                }
            }
        }


        /**
         * Copies each element's position, size, colour, font and alpha from preferences into the
         * shared ClockElement objects in place; the countdown settings come last.
         */
        private fun loadUiPreferences() {
            // Load preferences for clock, date, and countdown elements
            clockElement.x = prefs.getInt("clock_position_x", 50).toFloat()
            clockElement.y = prefs.getInt("clock_position_y", 25).toFloat()
            clockElement.size = prefs.getInt("clock_size", 160).toFloat()

            // Colors may be stored either as a string or as an int
            val clockColorString = try {
                // getString throws ClassCastException when the key holds an int; the catch turns
                // the int into an eight-digit hex string, e.g. Color.WHITE (-1) becomes
                // "#FFFFFFFF", which parseColor accepts.
                prefs.getString("clock_color", "#FFFFFFFF")
            } catch (e: ClassCastException) {
                val colorInt = prefs.getInt("clock_color", Color.WHITE)
                String.format("#%08X", colorInt) // Converts to a safe formatted string
            }
            // Any null or unparsable string falls back to white.
            clockElement.color = parseColor(clockColorString, Color.WHITE)

            clockElement.font = prefs.getString("clock_font", "sans-serif") ?: "sans-serif"
            clockElement.alpha = prefs.getInt("clock_alpha", 255) // Load alpha

            dateElement.x = prefs.getInt("date_position_x", 50).toFloat()
            dateElement.y = prefs.getInt("date_position_y", 40).toFloat()
            dateElement.size = prefs.getInt("date_size", 80).toFloat()
            val dateColorString = try {
                prefs.getString("date_color", "#FFFFFFFF")
            } catch (e: ClassCastException) {
                val colorInt = prefs.getInt("date_color", Color.WHITE)
                String.format("#%08X", colorInt) // Converts to a safe formatted string
            }
            dateElement.color = parseColor(dateColorString, Color.WHITE)

            dateElement.font = prefs.getString("date_font", "sans-serif") ?: "sans-serif"
            dateElement.alpha = prefs.getInt("date_alpha", 255) // Load alpha

            countdownElement.x = prefs.getInt("countdown_position_x", 50).toFloat()
            countdownElement.y = prefs.getInt("countdown_position_y", 75).toFloat()
            countdownElement.size = prefs.getInt("countdown_font_size", 120).toFloat()
            val countdownColorString = try {
                prefs.getString("countdown_color", "#FFFFFFFF")
            } catch (e: ClassCastException) {
                val colorInt = prefs.getInt("countdown_color", Color.WHITE)
                String.format("#%08X", colorInt) // Converts to a safe formatted string
            }
            countdownElement.color = parseColor(countdownColorString, Color.WHITE)

            countdownElement.font = prefs.getString("countdown_font", "sans-serif") ?: "sans-serif"
            countdownElement.alpha = prefs.getInt("countdown_alpha", 255) // Load alpha

            countdownEnabled = prefs.getBoolean("countdown_enabled", false)
            // Read as a long; 0 means no target.
            countdownTargetDate = prefs.getLong("countdown_target_datetime", 0L)
        }

        /**
         * Maps the language preference to a Locale; "system", a missing key and any unlisted code
         * all give Locale.getDefault().
         */
        private fun loadAppLocale() {
            val language = prefs.getString("app_language", "system")
            appLocale = when (language) {
                "system" -> Locale.getDefault()
                "en" -> Locale.ENGLISH
                "de" -> Locale.GERMAN
                "fr" -> Locale.FRENCH
                "es" -> Locale("es", "ES")
                "hu" -> Locale("hu", "HU")
                "it" -> Locale.ITALIAN
                "ja" -> Locale.JAPANESE
                "pt" -> Locale("pt", "PT")
                "zh" -> Locale.CHINESE
                else -> Locale.getDefault()
            }
        }

        /**
         * Runs once a second from the overlay loop and rebuilds all three texts from the current
         * time; it only sets fields, drawing happens through the Compose state copies.
         */
        fun updateElementText() {
            val now = Calendar.getInstance()

            // Update clock text
            val is24Hour = prefs.getBoolean("clock_format_24h", true)
            // "hh" is the 01–12 hour with an AM/PM marker, so 13:05 shows as "01:05 PM" with
            // English, while "HH:mm" gives "13:05".
            val clockPattern = if (is24Hour) "HH:mm" else "hh:mm a"
            clockElement.text = SimpleDateFormat(clockPattern, appLocale).format(now.time)

            // Update date text
            val datePattern = prefs.getString("date_format", "EEEE, d MMM") ?: "EEEE, d MMM"
            dateElement.text = SimpleDateFormat(datePattern, appLocale).format(now.time)

            // Update countdown text
            if (countdownEnabled && countdownTargetDate > 0) {
                val nowMillis = System.currentTimeMillis()
                val diff = countdownTargetDate - nowMillis
                // Once the target has passed, the completion message is shown, or nothing if it is
                // empty or unset.
                if (diff <= 0) {
                    val completionMessage = prefs.getString("countdown_completion_message", "")
                    countdownElement.text = if (!completionMessage.isNullOrEmpty()) completionMessage else ""
                } else {
                    val format = prefs.getString("countdown_format", "days_hours_minutes") ?: "days_hours_minutes"
                    // Example: diff 90,061,000 ms gives days 1, hours 25 % 24 = 1, minutes 1501 %
                    // 60 = 1, seconds 90061 % 60 = 1.
                    val days = TimeUnit.MILLISECONDS.toDays(diff)
                    val hours = TimeUnit.MILLISECONDS.toHours(diff) % 24
                    val minutes = TimeUnit.MILLISECONDS.toMinutes(diff) % 60
                    val seconds = TimeUnit.MILLISECONDS.toSeconds(diff) % 60

                    // "hours_minutes_seconds" uses total hours, so the example gives "25:01:01",
                    // and "minutes_seconds" uses total minutes, "1501:01"; an unknown format
                    // behaves like "days_hours_minutes".
                    countdownElement.text = when (format) {
                        "days_hours_minutes" -> {
                            // The day count picks the plural form and fills the number into the
                            // string resource, and "HH:MM:SS" follows after a space.
                            val daysText = resources.getQuantityString(R.plurals.countdown_days, days.toInt(), days.toInt())
                            String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds).let { "$daysText $it" }
                        }
                        "hours_minutes_seconds" -> String.format(Locale.getDefault(), "%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(diff), minutes, seconds)
                        "minutes_seconds" -> String.format(Locale.getDefault(), "%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(diff), seconds)
                        else -> {
                            val daysText = resources.getQuantityString(R.plurals.countdown_days, days.toInt(), days.toInt())
                            String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds).let { "$daysText $it" }
                        }
                    }
                }
            } else {
                countdownElement.text = ""
            }
        }

        /**
         * Color.parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB"; anything it rejects,
         * null included, returns defaultColor.
         */
        private fun parseColor(colorString: String?, defaultColor: Int): Int {
            return try {
                Color.parseColor(colorString)
            } catch (e: Exception) {
                defaultColor
            }
        }

        // Helper function to apply alpha
        private fun applyAlpha(color: Int, alpha: Int): Int {
            // The colour's own alpha is dropped in favour of the separate alpha, e.g. 0xFFFFFFFF
            // with alpha 128 becomes 0x80FFFFFF.
            val red = Color.red(color)
            val green = Color.green(color)
            val blue = Color.blue(color)
            return Color.argb(alpha, red, green, blue)
        }

        /**
         * Percentages become pixels from the overlay size, e.g. x 50 on a 1080-pixel width gives
         * 540; that point is the text's top-left corner, not its centre.
         */
        @Composable
        fun ClockElementComposable(element: ClockElement, text: String, screenWidth: Float, screenHeight: Float) {
            val xPx = (element.x / 100f * screenWidth).toInt()
            val yPx = (element.y / 100f * screenHeight).toInt()

            // Size is in sp, so it grows with the system font scale.
            val fontSize = element.size.sp

            // The zero-offset black shadow with an 8-pixel blur draws an even halo that keeps the
            // text readable over bright video.
            val textStyle = TextStyle(
                color = ComposeColor(applyAlpha(element.color, element.alpha)), // Apply alpha here
                fontSize = fontSize,
                fontFamily = getFontFamilyFromFontValue(element.font),
                shadow = Shadow(
                    color = ComposeColor.Black,
                    offset = Offset(0f, 0f),
                    blurRadius = 8f
                )
            )

            Text(
                text = text,
                modifier = Modifier.offset { IntOffset(xPx, yPx) },
                style = textStyle
            )
        }

        /**
         * Names starting with "sans-serif-" are built from system typeface families by name; an
         * unknown name gives FontFamily.Default.
         */
        private fun getFontFamilyFromFontValue(fontValue: String): FontFamily {
            return when (fontValue) {
                "sans-serif" -> FontFamily.SansSerif
                "sans-serif-thin" -> FontFamily(Typeface.create("sans-serif-thin", Typeface.NORMAL))
                "sans-serif-light" -> FontFamily(Typeface.create("sans-serif-light", Typeface.NORMAL))
                "sans-serif-medium" -> FontFamily(Typeface.create("sans-serif-medium", Typeface.NORMAL))
                "sans-serif-black" -> FontFamily(Typeface.create("sans-serif-black", Typeface.NORMAL))
                "sans-serif-condensed" -> FontFamily(Typeface.create("sans-serif-condensed", Typeface.NORMAL))
                "serif" -> FontFamily.Serif
                "monospace" -> FontFamily.Monospace
                else -> FontFamily.Default
            }
        }
    }
}
