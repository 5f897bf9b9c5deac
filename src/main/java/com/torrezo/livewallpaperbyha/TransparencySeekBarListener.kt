/*
 * Applies user drags of the transparency seek bar to a shared alpha ref, a percentage label and
 * the preview view's alpha.
 */
package com.torrezo.livewallpaperbyha

import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

class TransparencySeekBarListener(
    private val currentSliderAlpha: Ref.IntRef,
    private val transparencyLabel: TextView,
    private val transparencyPreview: View
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Only user changes apply, so setProgress calls made in code, which arrive with fromUser
        // false, leave the ref, label and preview untouched.
        if (fromUser) {
            currentSliderAlpha.element = progress
            transparencyLabel.text = "Transparency: ${progress * 100 / 255}%"
            // The view's alpha is 0..1, so progress 255 gives fully opaque and 0 gives invisible.
            transparencyPreview.alpha = progress / 255f
        }
    }
    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
