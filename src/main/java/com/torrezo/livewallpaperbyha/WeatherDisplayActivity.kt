/*
 * Shows a full-screen forecast from a JSON string cached in default shared preferences. onCreate
 * hides the system bars, binds the views and calls loadWeatherData. loadWeatherData parses the
 * JSON with Gson into a ForecastResponse, then either displays it or shows a message.
 * displayWeatherData groups the entries into calendar days and gives the first two days to
 * WeatherForecastAdapter. It and showNoData toggle the same views' visibility.
 */
package com.torrezo.livewallpaperbyha

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class WeatherDisplayActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var cityNameText: TextView
    private lateinit var noDataText: TextView
    private val gson = Gson()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_weather_display)

        // Hide system UI
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                )

        recyclerView = findViewById(R.id.weatherRecyclerView)
        cityNameText = findViewById(R.id.cityNameText)
        noDataText = findViewById(R.id.noDataText)
        val closeButton = findViewById<ImageView>(R.id.closeButton)

        // Set before loadWeatherData runs, so the adapter attached there has a vertical list
        // layout from the start.
        recyclerView.layoutManager = LinearLayoutManager(this)

        loadWeatherData()

        closeButton.setOnClickListener {
            finish()
        }
    }

    private fun loadWeatherData() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val forecastJson = prefs.getString("weather_forecast_json", null)

        if (forecastJson != null) {
            // Any exception thrown while parsing or displaying, such as from malformed JSON, ends
            // in the error message instead of escaping onCreate.
            try {
                val forecast = gson.fromJson(forecastJson, ForecastResponse::class.java)
                displayWeatherData(forecast)
            } catch (e: Exception) {
                showNoData("Error loading weather data")
            }
        } else {
            showNoData("No weather data available")
        }
    }

    private fun displayWeatherData(forecast: ForecastResponse) {
        cityNameText.text = forecast.city.name
        cityNameText.visibility = View.VISIBLE
        noDataText.visibility = View.GONE

        // The days come back sorted by ascending date, so take(2) keeps the earliest two dates
        // present, whichever days those are.
        val dailyForecasts = groupForecastByDay(forecast.list)
        // Show only the next two days
        val nextTwoDays = dailyForecasts.take(2)

        val adapter = WeatherForecastAdapter(nextTwoDays)
        recyclerView.adapter = adapter
    }

    private fun groupForecastByDay(forecastList: List<ForecastItem>): List<DailyForecast> {
        val calendar = Calendar.getInstance()
        val dailyMap = mutableMapOf<String, MutableList<ForecastItem>>()

        // dt is in seconds, so it is scaled to milliseconds: 3600 becomes 3,600,000. The date key
        // uses the device's default time zone.
        forecastList.forEach { item ->
            calendar.timeInMillis = item.dt * 1000
            val dateKey = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(calendar.time)

            dailyMap.getOrPut(dateKey) { mutableListOf() }.add(item)
        }

        // Each group holds at least one item, so the average is always a real number. The
        // zero-padded yyyy-MM-dd keys sort chronologically as plain strings.
        return dailyMap.map { (dateStr, items) ->
            val avgTemp = items.map { it.main.temp }.average()
            // Picks the most frequent first-weather main value: Rain, Rain, Clouds gives Rain.
            // Items with no weather entry count under null, and a null winner falls back to
            // "Clear".
            val mainWeather = items
                .groupingBy { it.weather.firstOrNull()?.main }
                .eachCount()
                .maxByOrNull { it.value }
                ?.key ?: "Clear"

            DailyForecast(
                date = dateStr,
                avgTemp = avgTemp,
                mainWeather = mainWeather,
                hourlyForecasts = items
            )
        }.sortedBy { it.date }
    }

    private fun showNoData(message: String) {
        noDataText.text = message
        noDataText.visibility = View.VISIBLE
        cityNameText.visibility = View.GONE
        recyclerView.visibility = View.GONE
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }
}
