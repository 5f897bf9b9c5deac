package com.torrezo.livewallpaperbyha

import com.google.gson.annotations.SerializedName

/**
 * One place found by the geocoding endpoint; state is absent for many countries.
 */
data class GeoResponse(
    @SerializedName("name") val name: String,
    @SerializedName("lat") val lat: Double,
    @SerializedName("lon") val lon: Double,
    @SerializedName("country") val country: String,
    @SerializedName("state") val state: String?
)
