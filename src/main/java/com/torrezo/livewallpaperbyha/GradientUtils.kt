/*
 * Builds an angled two-color LinearGradient over a view-sized box and installs it as a TextView's
 * text shader; the math matches GradientColorPickerActivity's, plus a size check.
 */
package com.torrezo.livewallpaperbyha

import android.graphics.LinearGradient
import android.graphics.Shader
import android.widget.TextView
import kotlin.math.cos
import kotlin.math.sin

fun TextView.applyGradient(startColor: Int, endColor: Int, angle: Float) {
    // Calculate gradient coordinates based on angle
    val gradient = createLinearGradient(startColor, endColor, angle, width, height)
    paint.shader = gradient
    invalidate()
}

fun createLinearGradient(startColor: Int, endColor: Int, angle: Float, width: Int, height: Int): Shader {
    // With no size, both colors are the start color, so the text draws solid startColor until the
    // gradient is applied again after layout.
    if (width <= 0 || height <= 0) {
        // Return a default shader if dimensions are invalid
        return LinearGradient(0f, 0f, 1f, 1f, startColor, startColor, Shader.TileMode.CLAMP)
    }

    val angleRad = Math.toRadians(angle.toDouble())
    val centerX = width / 2f
    val centerY = height / 2f
    val dx = cos(angleRad).toFloat()
    val dy = sin(angleRad).toFloat()

    val startX = centerX - dx * width / 2
    val startY = centerY - dy * height / 2
    val endX = centerX + dx * width / 2
    val endY = centerY + dy * height / 2

    return LinearGradient(startX, startY, endX, endY, startColor, endColor, Shader.TileMode.CLAMP)
}
