/*
 * Enumerates particle shapes, with NONE as a choice beside CIRCLE and LINE.
 */
package com.torrezo.livewallpaperbyha

enum class ParticleShape {
    CIRCLE,
    LINE,
    NONE
}
