/*
 * Parses a typed hex color into the shared HSV and alpha refs, moves the four seek bars to match
 * and refreshes the color preview.
 */
package com.torrezo.livewallpaperbyha

import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.SeekBar
import kotlin.jvm.internal.Ref

class HexInputWatcher(
    private val currentHue: Ref.FloatRef,
    private val currentSaturation: Ref.FloatRef,
    private val currentValue: Ref.FloatRef,
    private val currentAlpha: Ref.IntRef,
    private val hueSeekBar: SeekBar,
    private val saturationSeekBar: SeekBar,
    private val brightnessSeekBar: SeekBar,
    private val alphaSeekBar: SeekBar,
    private val colorPreview: View
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        try {
            val hex = s.toString()
            // The whole text must match, so partial input typed so far is ignored until a complete
            // code is entered.
            if (hex.matches(Regex("#[0-9A-Fa-f]{6,8}"))) {
                val color = Color.parseColor(hex)
                val hsv = FloatArray(3)
                Color.colorToHSV(color, hsv)
                currentHue.element = hsv[0]
                currentSaturation.element = hsv[1]
                currentValue.element = hsv[2]
                // For six-digit codes Color.alpha returns 255, because parseColor treats them as
                // opaque.
                currentAlpha.element = Color.alpha(color)

                // Hue is truncated to whole degrees, saturation and value are scaled to 0..100 so
                // 0.5 becomes 50, and alpha goes in as 0..255.
                hueSeekBar.progress = currentHue.element.toInt()
                saturationSeekBar.progress = (currentSaturation.element * 100).toInt()
                brightnessSeekBar.progress = (currentValue.element * 100).toInt()
                alphaSeekBar.progress = currentAlpha.element

                InteractivePreviewView.updateColorPreview(
                    currentAlpha, currentHue, currentSaturation, currentValue, colorPreview
                )
            }
        } catch (_: Exception) {
        }
    }
}
