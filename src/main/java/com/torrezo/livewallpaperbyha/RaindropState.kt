/*
 * Fade phases of a Raindrop, kept in its state field.
 */
package com.torrezo.livewallpaperbyha

enum class RaindropState {
    VISIBLE,
    FADING_IN,
    FADING_OUT
}
