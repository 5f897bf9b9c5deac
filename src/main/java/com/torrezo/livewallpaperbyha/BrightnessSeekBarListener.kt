/*
 * Maps the seek bar to the HSV value component in the shared ref, shows it as a percentage and
 * refreshes the color preview from all the shared color refs.
 */
package com.torrezo.livewallpaperbyha

import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

class BrightnessSeekBarListener(
    private val currentValue: Ref.FloatRef,
    private val brightnessLabel: TextView,
    private val currentAlpha: Ref.IntRef,
    private val currentHue: Ref.FloatRef,
    private val currentSaturation: Ref.FloatRef,
    private val colorPreview: View
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Progress is read as a percent, so 75 stores 0.75f, the 0..1 range that HSV value uses,
        // while the label shows the raw 75.
        currentValue.element = progress / 100f
        brightnessLabel.text = "Brightness: $progress%"
        // The other refs are passed through unchanged, so only brightness differs from the
        // previous preview.
        InteractivePreviewView.updateColorPreview(currentAlpha, currentHue, currentSaturation, currentValue, colorPreview)
    }
    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
