/*
 * Keeps the shared opacity ref in step with the seek bar, shows it as a percentage and repaints
 * the color preview from the shared alpha, hue, saturation and value refs.
 */
package com.torrezo.livewallpaperbyha

import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

class AlphaSeekBarListener(
    private val currentAlpha: Ref.IntRef,
    private val alphaLabel: TextView,
    private val currentHue: Ref.FloatRef,
    private val currentSaturation: Ref.FloatRef,
    private val currentValue: Ref.FloatRef,
    private val colorPreview: View
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        currentAlpha.element = progress
        // Progress is treated as a 0..255 alpha, and integer math truncates, so progress 128 shows
        // 128*100/255 = 50%.
        alphaLabel.text = "Opacity: ${progress * 100 / 255}%"
        // The ref is written first because updateColorPreview reads all four refs, so the preview
        // picks up the new alpha.
        InteractivePreviewView.updateColorPreview(currentAlpha, currentHue, currentSaturation, currentValue, colorPreview)
    }
    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
