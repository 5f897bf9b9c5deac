package com.torrezo.livewallpaperbyha

import com.google.gson.annotations.SerializedName

/**
 * One 3-hour forecast step; dt is in epoch seconds.
 */
data class ForecastItem(
    @SerializedName("dt") val dt: Long,
    @SerializedName("main") val main: Main,
    @SerializedName("weather") val weather: List<Weather>
)
