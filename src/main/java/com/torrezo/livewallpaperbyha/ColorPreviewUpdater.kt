/*
 * Bundles the shared alpha, hue, saturation and value refs with a preview view, so a preview
 * refresh can be passed wherever a no-argument function is expected.
 */
package com.torrezo.livewallpaperbyha

import android.view.View
import kotlin.jvm.internal.Ref

/**
 * Function object that refreshes the color preview from the captured color state.
 */
class ColorPreviewUpdater(
    private val currentAlpha: Ref.IntRef,
    private val currentHue: Ref.FloatRef,
    private val currentSaturation: Ref.FloatRef,
    private val currentValue: Ref.FloatRef,
    private val colorPreview: View
) : () -> Unit {
    override fun invoke() {
        // The refs are read when the function is called, so the preview reflects whatever values
        // were written last.
        InteractivePreviewView.updateColorPreview(
            currentAlpha,
            currentHue,
            currentSaturation,
            currentValue,
            colorPreview
        )
    }
}
