package com.torrezo.livewallpaperbyha

/**
 * Pairs one day's average temperature and main weather with that day's hourly items.
 */
data class DailyForecast(
    val date: String,
    val avgTemp: Double,        // Átlagos hőmérséklet
    val mainWeather: String,    // Napi fő időjárás
    val hourlyForecasts: List<ForecastItem> // Órás lista
)
