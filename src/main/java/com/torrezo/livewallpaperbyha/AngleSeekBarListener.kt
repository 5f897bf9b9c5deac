/*
 * Sets a clock element's gradient angle from the seek bar, relabels it and has the preview view
 * redraw the gradient at once.
 */
package com.torrezo.livewallpaperbyha

import android.widget.SeekBar
import android.widget.TextView

class AngleSeekBarListener(
    private val element: InteractivePreviewView.ClockElement,
    private val angleLabel: TextView,
    private val previewView: InteractivePreviewView
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Progress is used unscaled as degrees, so progress 90 becomes 90f.
        element.gradientAngle = progress.toFloat()
        angleLabel.text = "Angle: $progress°"
        // Update gradient immediately when angle changes
        InteractivePreviewView.updateGradientImmediately(previewView)
    }
    override fun onStartTrackingTouch(seekBar: SeekBar?) {}
    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
