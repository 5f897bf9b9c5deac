package com.torrezo.livewallpaperbyha

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.util.AttributeSet
import android.util.Log
import android.view.ViewGroup
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class InteractivePreviewView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ViewGroup(context, attrs, defStyleAttr) {

    private var forecast: ForecastResponse? = null
    private var raindropBitmap: Bitmap? = null
    private var weatherEnabled = false
    private val prefs: SharedPreferences
    private var appLocale: Locale
    private var snowEffectBitmaps: Array<Bitmap?>
    private var cloudsEffectBitmaps: Array<Bitmap?>
    private var sunEffectBitmaps: Array<Bitmap?>
    private var thunderEffectBitmaps: Array<Bitmap?>
    private var mistEffectBitmaps: Array<Bitmap?>
    private var weatherCondition: String
    private val gson: Gson
    private val customColors: MutableList<Int>
    /**
     * This cap bounds both the slot keys that are read or removed and the list length kept after
     * an add.
     */
    private val maxCustomColors: Int

    private var clockElement: ClockElement
    private var dateElement: ClockElement
    private var countdownElement: ClockElement

    private fun loadPreferences() {
        // Load custom colors
        loadCustomColors()
        
        // Load clock preferences
        clockElement.apply {
            // Handle color as string/hex value
            val colorValue = try {
                // getString throws ClassCastException when the key was stored as an int. The
                // fallback turns that int into 8-digit ARGB hex, so -1 becomes "#FFFFFFFF" and
                // both storage forms go through parseColor.
                prefs.getString("clock_color", "#FFFFFFFF")
            } catch (e: ClassCastException) {
                // Fallback for integer color values
                val intColor = prefs.getInt("clock_color", 0xFFFFFFFF.toInt())
                String.format("#%08X", intColor)
            }
            
            // parseColor throws on strings it cannot parse; those, and a null string, fall back to
            // opaque white.
            color = try {
                colorValue?.let { Color.parseColor(it) } ?: 0xFFFFFFFF.toInt()
            } catch (e: Exception) {
                0xFFFFFFFF.toInt() // Default to white if parsing fails
            }
            size = prefs.getInt("clock_size", 160)
            x = prefs.getInt("clock_position_x", 50)
            y = prefs.getInt("clock_position_y", 25)
            font = prefs.getString("clock_font", "sans-serif") ?: "sans-serif"
            useGradient = prefs.getBoolean("clock_use_gradient", false)
            startColor = prefs.getInt("clock_start_color", 0xFF00FFFF.toInt())
            endColor = prefs.getInt("clock_end_color", 0xFFFF00FF.toInt())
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
                    // When the date is disabled, none of these properties are touched and the
                    // element keeps its earlier values.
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
                size = prefs.getInt("date_size", 80)
                x = prefs.getInt("date_position_x", 50)
                y = prefs.getInt("date_position_y", 40)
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
                size = prefs.getInt("countdown_font_size", 120)
                x = prefs.getInt("countdown_position_x", 50)
                y = prefs.getInt("countdown_position_y", 75)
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
        // Clearing first keeps a repeated load from appending duplicates.
        customColors.clear()
        for (i in 0 until maxCustomColors) {
            // -1 marks an empty slot, so a stored -1 (opaque white) is skipped as if absent. Gaps
            // are closed up, so slots 0 and 2 load as list positions 0 and 1.
            val color = prefs.getInt("custom_color_$i", -1)
            if (color != -1) {
                customColors.add(color)
            }
        }
        Log.d("InteractivePreviewView", "Loaded ${customColors.size} custom colors from preferences")
    }

    private fun saveCustomColors() {
        val editor = prefs.edit()
        for (i in customColors.indices) {
            editor.putInt("custom_color_$i", customColors[i])
        }
        editor.apply()
    }

    private fun clearCustomColors() {
        customColors.clear()
        val editor = prefs.edit()
        // Every slot up to the cap is removed, not just the ones currently in the list.
        for (i in 0 until maxCustomColors) {
            editor.remove("custom_color_$i")
        }
        editor.apply()
        Log.d("InteractivePreviewView", "Cleared all custom colors")
    }

    private fun addCustomColor(color: Int) {
        // Remove if already exists
        customColors.removeAll { it == color }
        
        // Add to the end of the list
        customColors.add(color)
        
        // Keep only the most recent maxCustomColors colors
        while (customColors.size > maxCustomColors) {
            // Index 0 holds the oldest colour.
            customColors.removeAt(0)
        }
        
        saveCustomColors()
        Log.d("InteractivePreviewView", "Added custom color: ${String.format("#%08X", color)}, total custom colors: ${customColors.size}")
    }

    /**
     * Only slot 0 of each array gets a bitmap, and slots 1 and 2 are always null, so each array
     * needs at least 3 entries. Any exception stops the sequence, and the bitmaps after the
     * failing step stay unloaded.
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
        Log.d("InteractivePreviewView", "Weather enabled from prefs: $weatherEnabled")
        
        // FORCE ENABLE WEATHER FOR TESTING
        weatherEnabled = true
        Log.d("InteractivePreviewView", "FORCE ENABLING weather for testing")
        
        if (weatherEnabled) {
            // Load actual forecast data from preferences
            val forecastJson = prefs.getString("weather_forecast_json", null)
            Log.d("InteractivePreviewView", "Forecast JSON exists: ${forecastJson != null}")

            forecast = try {
                // Gson returns null for a null JSON string, so a missing forecast ends as null
                // without reaching the catch.
                gson.fromJson(forecastJson, ForecastResponse::class.java)
            } catch (e: Exception) {
                Log.e("InteractivePreviewView", "Error parsing forecast JSON: ${e.message}")
                null
            }
            // This reads the forecast field, so it must run after that field is assigned.
            weatherCondition = getCurrentWeatherCondition()
            Log.d("InteractivePreviewView", "Current weather condition: $weatherCondition")
            
            // FORCE RAIN CONDITION FOR TESTING
            weatherCondition = "Rain"
            Log.d("InteractivePreviewView", "FORCE SETTING to Rain for testing")
        } else {
            forecast = null
            Log.d("InteractivePreviewView", "Weather is disabled, setting forecast to null")
        }
    }

    private fun getCurrentWeatherCondition(): String {
        // A null forecast, a null list and an empty list all count as "Clear".
        if (forecast?.list.isNullOrEmpty()) return "Clear"
        // Dividing by 1000 makes the current time epoch seconds, the unit item.dt is compared in.
        val currentTime = System.currentTimeMillis() / 1000
        // Use the forecast entry closest to the current time
        val closestItem = forecast?.list?.minByOrNull { item ->
            kotlin.math.abs(item.dt - currentTime)
        }
        // Only the first weather entry of the closest item is used; if it is missing, the result
        // is "Clear".
        return closestItem?.weather?.firstOrNull()?.main ?: "Clear"
    }
    
    private fun updateTimeText() {
        try {
            // Load time format preference
            val timeFormat = prefs.getString("time_format", "24h") ?: "24h"
            // Only the exact string "12h" selects the 12-hour pattern with an am/pm marker; any
            // other value gives 24-hour time.
            val pattern = if (timeFormat == "12h") "hh:mm a" else "HH:mm"
            val sdf = SimpleDateFormat(pattern, appLocale)
            clockElement.text = sdf.format(Date())
            
            // Load date format preference
            var datePattern = prefs.getString("date_format", "MM/dd/yyyy") ?: "MM/dd/yyyy"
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
            
            // appLocale decides the language of month and weekday names.
            val dateFormat = SimpleDateFormat(datePattern, appLocale)
            dateElement.text = dateFormat.format(Date())
        } catch (e: Exception) {
            Log.e("InteractivePreviewView", "Error updating time text: ${e.message}")
            // Fallback to default format if there's an error
            try {
                // The fallback uses the device default locale rather than appLocale.
                val fallbackSdf = SimpleDateFormat("HH:mm", Locale.getDefault())
                clockElement.text = fallbackSdf.format(Date())
                val fallbackDateFormat = SimpleDateFormat("d MMMM", Locale.getDefault())
                dateElement.text = fallbackDateFormat.format(Date())
            } catch (fallbackException: Exception) {
                Log.e("InteractivePreviewView", "Fallback format also failed: ${fallbackException.message}")
                // Fixed text is shown when even the plain patterns fail.
                clockElement.text = "12:00"
                dateElement.text = "1 Jan"
            }
        }
    }

    private fun updateCountdownText() {
        // Check if countdown is enabled
        val countdownEnabled = prefs.getBoolean("countdown_enabled", false)
        // A disabled countdown shows an empty string rather than keeping stale text.
        if (!countdownEnabled) {
            countdownElement.text = ""
            return
        }
        
        // Load target date and time
        val targetTimeMillis = prefs.getLong("countdown_target_datetime", 0L)
        // 0 means no target has been stored.
        if (targetTimeMillis == 0L) {
            countdownElement.text = "No target set"
            return
        }
        
        val currentTime = System.currentTimeMillis()
        val timeDifference = targetTimeMillis - currentTime
        
        // A target at exactly the current millisecond counts as finished. With no completion
        // message, the countdown shows nothing.
        if (timeDifference <= 0) {
            // Countdown completed
            val completionMessage = prefs.getString("countdown_completion_message", "") ?: ""
            countdownElement.text = if (completionMessage.isNotEmpty()) completionMessage else ""
            return
        }
        
        // Load countdown format
        val countdownFormat = prefs.getString("countdown_format", "days_hours_minutes") ?: "days_hours_minutes"
        
        // Each value is a running total, not a component: 90,061,000 ms gives days 1, hours 25,
        // minutes 1501, seconds 90061, which the modulo operations below render as "1 days" and
        // "01:01:01". The divisors stay Int, and 86,400,000 still fits in one.
        val days = timeDifference / (1000 * 60 * 60 * 24)
        val hours = timeDifference / (1000 * 60 * 60)
        val minutes = timeDifference / (1000 * 60)
        val seconds = timeDifference / 1000
        
        val formattedTime = when (countdownFormat) {
            "days_hours_minutes" -> {
                // The first non-zero unit picks the branch, but "0 days" is still printed once
                // fewer than 24 hours remain.
                if (days > 0) {
                    String.format("%d days\n%02d:%02d:%02d", days, hours % 24, minutes % 60, seconds % 60)
                } else if (hours > 0) {
                    // Here days is 0, so hours is below 24 and needs no modulo.
                    String.format("0 days\n%02d:%02d:%02d", hours, minutes % 60, seconds % 60)
                } else if (minutes > 0) {
                    String.format("0 days\n00:%02d:%02d", minutes, seconds % 60)
                } else {
                    String.format("0 days\n00:00:%02d", seconds)
                }
            }
            "hours_minutes_seconds" -> {
                // Hours are not wrapped into days, so 50 hours left shows "50:00:00"; %02d only
                // sets a minimum width.
                String.format("%02d:%02d:%02d", hours, minutes % 60, seconds % 60)
            }
            "minutes_seconds" -> {
                // Minutes are not wrapped into hours, so 2 hours left shows "120:00".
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

}
