/*
 * Gson model that holds a single temperature read from the JSON field "temp".
 */
package com.torrezo.livewallpaperbyha

import com.google.gson.annotations.SerializedName

data class Main(
    @SerializedName("temp") val temp: Double,
)
