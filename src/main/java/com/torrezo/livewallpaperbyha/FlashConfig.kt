package com.torrezo.livewallpaperbyha

import android.graphics.Color

/**
 * A lightning flash: frequency in flashes a minute, duration in milliseconds, intensity 0..1 as
 * the flash's alpha. A data class, so configs compare by value.
 */
data class FlashConfig(
    val frequency: Float,
    val duration: Long,
    val intensity: Float,
    val color: Int = Color.WHITE
)
