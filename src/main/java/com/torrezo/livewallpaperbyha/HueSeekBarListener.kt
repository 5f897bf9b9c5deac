/*
 * Stores the seek bar's hue in the shared ref, labels it in degrees and refreshes the color
 * preview from all the shared color refs.
 */
package com.torrezo.livewallpaperbyha

import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

class HueSeekBarListener(
    private val currentHue: Ref.FloatRef,
    private val hueLabel: TextView,
    private val currentAlpha: Ref.IntRef,
    private val currentSaturation: Ref.FloatRef,
    private val currentValue: Ref.FloatRef,
    private val colorPreview: View
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Progress is used directly as hue degrees, with no scaling, unlike saturation and
        // brightness, which divide by 100.
        currentHue.element = progress.toFloat()
        hueLabel.text = "Hue: ${progress}°"
        InteractivePreviewView.updateColorPreview(currentAlpha, currentHue, currentSaturation, currentValue, colorPreview)
    }
    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
