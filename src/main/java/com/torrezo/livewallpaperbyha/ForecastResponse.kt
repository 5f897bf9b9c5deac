package com.torrezo.livewallpaperbyha

import com.google.gson.annotations.SerializedName

/**
 * The forecast endpoint's answer: 3-hour steps in "list" and the city they belong to.
 */
data class ForecastResponse(
    @SerializedName("list") val list: List<ForecastItem>,
    @SerializedName("city") val city: City
)
