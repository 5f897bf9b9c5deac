package com.torrezo.livewallpaperbyha

import com.google.gson.annotations.SerializedName

// Weather entry of the weather response
data class Weather(
    @SerializedName("main") val main: String
)
