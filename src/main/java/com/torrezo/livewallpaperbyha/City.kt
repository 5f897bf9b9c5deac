/*
 * Gson model of a city entry holding its name and its sunrise and sunset values.
 */
package com.torrezo.livewallpaperbyha

import com.google.gson.annotations.SerializedName

data class City(
    @SerializedName("name") val name: String,
    @SerializedName("sunrise") val sunrise: Long,
    @SerializedName("sunset") val sunset: Long
)
