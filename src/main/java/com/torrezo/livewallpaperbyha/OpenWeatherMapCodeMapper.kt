package com.torrezo.livewallpaperbyha

object OpenWeatherMapCodeMapper {
    
    /**
     * Maps OpenWeatherMap weather conditions to our effect system
     */
    fun mapConditionToEffect(condition: String): String {
        // Unrecognised conditions fall back to Clear, so the result is never empty.
        return when (condition) {
            "Thunderstorm" -> "Thunderstorm"
            "Drizzle" -> "Drizzle"
            "Rain" -> "Rain"
            "Snow" -> "Snow"
            "Clear" -> "Clear"
            "Clouds" -> "Clouds"
            "Mist", "Smoke", "Haze", "Dust", "Fog", "Sand", "Ash", "Squall", "Tornado" -> "Fog"
            else -> "Clear" // Default fallback
        }
    }
    
    /**
     * Maps OpenWeatherMap weather conditions to WMO codes for weather effects
     */
    fun mapConditionToWmoCode(condition: String): Int {
        // Smoke, Dust, Sand and similar conditions fall to 0 here, while mapConditionToEffect
        // sends them to Fog.
        return when (condition) {
            "Thunderstorm" -> 95
            "Drizzle" -> 53
            "Rain" -> 63
            "Snow" -> 73
            "Clear" -> 0
            "Clouds" -> 2
            "Mist", "Fog", "Haze" -> 45
            else -> 0 // Default to clear
        }
    }
}
