/*
 * Describes one weather condition entry of an OpenWeatherMap response, read by Gson.
 */
package com.torrezo.livewallpaperbyha

import com.google.gson.annotations.SerializedName

/**
 * OpenWeatherMapCodeMapper matches on main, and unlisted values fall back to Clear.
 */
data class OpenWeatherWeather(
    @SerializedName("id")
    val id: Int,
    
    @SerializedName("main")
    val main: String, // Weather condition: "Clear", "Rain", "Snow", etc.
    
    @SerializedName("description")
    val description: String,
    
    @SerializedName("icon")
    val icon: String
)
