/*
 * Mutable state of one raindrop: bounds, alpha, fade state and animation timing.
 */
package com.torrezo.livewallpaperbyha

import android.graphics.RectF

data class Raindrop(
    var rect: RectF,
    var alpha: Int,
    var state: RaindropState,
    var animationStartTime: Long,
    var animationDuration: Long
)
