/*
 * Maps the seek bar to HSV saturation in the shared ref, shows it as a percentage and refreshes
 * the color preview from all the shared color refs.
 */
package com.torrezo.livewallpaperbyha

import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

class SaturationSeekBarListener(
    private val currentSaturation: Ref.FloatRef,
    private val saturationLabel: TextView,
    private val currentAlpha: Ref.IntRef,
    private val currentHue: Ref.FloatRef,
    private val currentValue: Ref.FloatRef,
    private val colorPreview: View
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Progress is read as a percent, so 40 stores 0.4f, which is the 0..1 range HSV saturation
        // uses.
        currentSaturation.element = progress / 100f
        saturationLabel.text = "Saturation: $progress%"
        InteractivePreviewView.updateColorPreview(currentAlpha, currentHue, currentSaturation, currentValue, colorPreview)
    }
    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
