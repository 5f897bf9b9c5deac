package com.torrezo.livewallpaperbyha

/**
 * Reordering constants changes their ordinal values.
 */
enum class WeatherEffectType {
    CLEAR,                    // Tiszta ég
    RAIN,                     // Eső
    SNOW,                     // Hó
    CLOUDS,                   // Felhős
    LIGHTNING,                // Villámlás
    FOG                       // Köd
}
