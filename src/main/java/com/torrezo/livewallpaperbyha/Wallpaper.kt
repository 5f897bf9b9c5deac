/*
 * Resource ids for a wallpaper's background and foreground layers, plus an optional third layer.
 */
package com.torrezo.livewallpaperbyha

data class Wallpaper(
    val backgroundResId: Int,
    val foregroundResId: Int,
    val thirdLayerResId: Int? = null  // Optional third layer
)
