package com.torrezo.livewallpaperbyha

/**
 * Size and speed are inclusive float ranges and alpha an int range. The null defaults mean no
 * overlay or flash.
 */
data class WeatherEffectConfig(
    val effectType: WeatherEffectType,
    val intensity: Float,
    val particleCount: Int,         // Számuk
    val particleSize: ClosedFloatingPointRange<Float>,
    val particleSpeed: ClosedFloatingPointRange<Float>,
    val particleAlpha: IntRange,
    val particleColor: Int,
    val particleShape: ParticleShape = ParticleShape.CIRCLE,
    val gravity: Float,             // Milyen erősen esik
    val windStrength: Float,        // Vízszintes mozgás
    val turbulence: Float,          // Kaotikusság
    val backgroundOverlay: Int? = null,
    val flashEffect: FlashConfig? = null,  // Villámlás config
    val soundIntensity: Float = 0f,  // Hangerő intenzitás
    val spawnRate: Float,           // Részecskék spawn sebessége
    val fadeInTime: Long = 300,     // Betöltődési idő
    val fadeOutTime: Long = 500     // Kifutási idő
)
