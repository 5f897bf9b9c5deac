/*
 * Groups three files into one read-only value, compared and copied field by field.
 */
package com.torrezo.livewallpaperbyha

import java.io.File

data class WallpaperLayers(
    val layerF: File,
    val layerT: File,
    val layerVt: File
)
