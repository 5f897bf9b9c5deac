/*
 * Holds the readings block of an OpenWeatherMap response, which Gson fills by the SerializedName
 * keys.
 */
package com.torrezo.livewallpaperbyha

import com.google.gson.annotations.SerializedName

/**
 * Snake_case JSON keys such as feels_like and temp_min map onto these camelCase properties.
 */
data class OpenWeatherMain(
    @SerializedName("temp")
    val temp: Double,
    
    @SerializedName("feels_like")
    val feelsLike: Double,
    
    @SerializedName("temp_min")
    val tempMin: Double,
    
    @SerializedName("temp_max")
    val tempMax: Double,
    
    @SerializedName("pressure")
    val pressure: Int,
    
    @SerializedName("humidity")
    val humidity: Int
)
