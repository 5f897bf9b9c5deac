/*
 * Gson model of a current-weather reply: the weather list, the Main block and the place name.
 */
package com.torrezo.livewallpaperbyha

import com.google.gson.annotations.SerializedName

data class CurrentWeatherResponse(
    @SerializedName("weather") val weather: List<Weather>,
    @SerializedName("main") val main: Main,
    @SerializedName("name") val name: String
)
