package com.torrezo.livewallpaperbyha

import com.google.gson.annotations.SerializedName

// Additional data classes for OpenWeatherMap response
data class OpenWeatherSys(
    @SerializedName("country")
    val country: String,
    
    @SerializedName("sunrise")
    val sunrise: Long,
    
    @SerializedName("sunset")
    val sunset: Long
)
