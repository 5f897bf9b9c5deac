/*
 * Turns a weather condition name into a WeatherEffectConfig by choosing an effect type and an
 * intensity, then scaling a fixed preset by that intensity. Condition names go through
 * mapConditionToEffect to get a type and intensity, and createConfig builds the config from the
 * matching preset in BaseEffects using the private range helpers at the bottom. Thunderstorm skips
 * that mapping: getCombinedConfig builds a rain config and adds the flash settings of a lightning
 * config to it. getConfigFromOpenWeatherCondition reduces a wider set of condition names to the
 * ones getConfig understands.
 */
package com.torrezo.livewallpaperbyha

import android.graphics.Color

object WeatherConfigFactory {

    /**
     * Values for a particle effect at intensity 1; createConfig multiplies the count, both ends of
     * each range and most of the physics values by the requested intensity. Of the presets, only
     * FOG sets backgroundOverlay.
     */
    data class EffectBase(
        val particleCount: Int,
        val particleSize: ClosedFloatingPointRange<Float>,
        val particleSpeed: ClosedFloatingPointRange<Float>,
        val particleAlpha: IntRange,
        val particleColor: Int,
        val gravity: Float,
        val windStrength: Float,
        val turbulence: Float,
        val spawnRate: Float,
        val backgroundOverlay: Int? = null
    )

    /**
     * Lightning ranges; createConfig does not scale these but picks one point inside each range by
     * linear interpolation with the intensity.
     */
    data class FlashBase(
        val frequency: ClosedFloatingPointRange<Float>,
        val duration: LongRange,
        val intensity: ClosedFloatingPointRange<Float>
    )

    private object BaseEffects {
        /**
         * At the Drizzle intensity of 0.25 this gives 100 particles, size 0.75..1.5, speed 3..5,
         * alpha 63..63 (255 × 0.25 = 63.75, truncated) and gravity 0.175.
         */
        val RAIN = EffectBase(
            particleCount = 400,
            particleSize = 3f..6f,
            particleSpeed = 12f..20f,
            particleAlpha = 255..255,
            particleColor = Color.parseColor("#B0BEC5"),
            gravity = 0.7f,
            windStrength = 0.3f,
            turbulence = 0.15f,
            spawnRate = 80f
        )

        val SNOW = EffectBase(
            particleCount = 150,
            particleSize = 2f..5f,
            particleSpeed = 1f..2f,
            particleAlpha = 200..255,
            particleColor = Color.WHITE,
            gravity = 0.08f,
            windStrength = 0.1f,
            turbulence = 0.3f,
            spawnRate = 10f
        )

        /**
         * Gravity is 0 and createConfig copies it unscaled, and the overlay colour is passed
         * through as is, so intensity only changes the remaining fields.
         */
        val FOG = EffectBase(
            particleCount = 40,
            particleSize = 15f..30f,
            particleSpeed = 0.1f..0.5f,
            particleAlpha = 30..60,
            particleColor = Color.parseColor("#E0E0E0"),
            gravity = 0.0f,
            windStrength = 0.02f,
            turbulence = 0.05f,
            spawnRate = 3f,
            backgroundOverlay = Color.parseColor("#33FFFFFF")
        )

        /**
         * At the Thunderstorm lightning intensity of 0.8 this yields frequency 1.7, duration 270
         * and flash intensity 0.94.
         */
        val LIGHTNING = FlashBase(
            frequency = 0.5f..2f,
            duration = 150L..300L,
            intensity = 0.7f..1.0f
        )
    }

    fun getConfig(weatherCondition: String): WeatherEffectConfig {
        // Checked before the lookup so the result carries lightning flash settings on top of rain,
        // which a single type from mapConditionToEffect could not express.
        if (weatherCondition == "Thunderstorm") {
            return getCombinedConfig(
                primaryEffect = WeatherEffectType.RAIN,
                primaryIntensity = 0.9f,
                secondaryEffect = WeatherEffectType.LIGHTNING,
                secondaryIntensity = 0.8f
            )
        }

        // Every other name yields exactly one effect type and one intensity.
        val (effectType, intensity) = mapConditionToEffect(weatherCondition)
        return createConfig(effectType, intensity)
    }

    /**
     * Matching is exact and case-sensitive, so any other string, including an empty one, falls to
     * CLEAR at intensity 0.
     */
    private fun mapConditionToEffect(condition: String): Pair<WeatherEffectType, Float> {
        return when (condition) {
            "Thunderstorm" -> WeatherEffectType.RAIN to 0.9f
            "Drizzle" -> WeatherEffectType.RAIN to 0.25f
            "Fog", "Haze", "Mist" -> WeatherEffectType.FOG to 0.5f
            "Rain" -> WeatherEffectType.RAIN to 0.7f
            "Snow" -> WeatherEffectType.SNOW to 0.6f
            "Clear" -> WeatherEffectType.CLEAR to 0.0f
            "Atmosphere" -> WeatherEffectType.FOG to 0.5f
            "Clouds" -> WeatherEffectType.CLOUDS to 0.0f
            else -> WeatherEffectType.CLEAR to 0.0f
        }
    }

    /**
     * Each call builds a new config from the preset, so the BaseEffects values are never changed.
     * For RAIN, SNOW and FOG the count is raised to at least 1, so intensity 0 still yields one
     * particle.
     */
    private fun createConfig(effectType: WeatherEffectType, intensity: Float): WeatherEffectConfig {
        return when (effectType) {
            // Every particle field is zero whatever the intensity; the intensity is only stored.
            WeatherEffectType.CLEAR -> WeatherEffectConfig(
                effectType = effectType,
                intensity = intensity,
                particleCount = 0,
                particleSize = 0f..0f,
                particleSpeed = 0f..0f,
                particleAlpha = 0..0,
                particleColor = 0,
                gravity = 0f,
                windStrength = 0f,
                turbulence = 0f,
                spawnRate = 0f
            )

            WeatherEffectType.RAIN -> {
                val base = BaseEffects.RAIN
                // Only this branch sets particleShape, choosing LINE; the SNOW and FOG branches
                // leave it unset.
                WeatherEffectConfig(
                    effectType = effectType,
                    intensity = intensity,
                    particleCount = (base.particleCount * intensity).toInt().coerceAtLeast(1),
                    particleSize = base.particleSize.scaleRange(intensity),
                    particleSpeed = base.particleSpeed.scaleRange(intensity),
                    particleAlpha = base.particleAlpha.scaleIntRange(intensity),
                    particleColor = base.particleColor,
                    particleShape = ParticleShape.LINE,
                    gravity = base.gravity * intensity,
                    windStrength = base.windStrength * intensity,
                    turbulence = base.turbulence * intensity,
                    spawnRate = base.spawnRate * intensity
                )
            }
            WeatherEffectType.SNOW -> {
                val base = BaseEffects.SNOW
                WeatherEffectConfig(
                    effectType = effectType,
                    intensity = intensity,
                    particleCount = (base.particleCount * intensity).toInt().coerceAtLeast(1),
                    particleSize = base.particleSize.scaleRange(intensity),
                    particleSpeed = base.particleSpeed.scaleRange(intensity),
                    particleAlpha = base.particleAlpha.scaleIntRange(intensity),
                    particleColor = base.particleColor,
                    gravity = base.gravity * intensity,
                    windStrength = base.windStrength * intensity,
                    turbulence = base.turbulence * intensity,
                    spawnRate = base.spawnRate * intensity
                )
            }
            WeatherEffectType.FOG -> {
                val base = BaseEffects.FOG
                // At intensity 0.5 this gives 20 particles, size 7.5..15, speed 0.05..0.25 and
                // alpha 15..30.
                WeatherEffectConfig(
                    effectType = effectType,
                    intensity = intensity,
                    particleCount = (base.particleCount * intensity).toInt().coerceAtLeast(1),
                    particleSize = base.particleSize.scaleRange(intensity),
                    particleSpeed = base.particleSpeed.scaleRange(intensity),
                    particleAlpha = base.particleAlpha.scaleIntRange(intensity),
                    particleColor = base.particleColor,
                    gravity = base.gravity,
                    windStrength = base.windStrength * intensity,
                    turbulence = base.turbulence * intensity,
                    spawnRate = base.spawnRate * intensity,
                    backgroundOverlay = base.backgroundOverlay
                )
            }

            // These fields are the same zeroed ones as CLEAR, so only effectType tells the two
            // configs apart.
            WeatherEffectType.CLOUDS -> WeatherEffectConfig(
                effectType = effectType,
                intensity = intensity,
                particleCount = 0,
                particleSize = 0f..0f,
                particleSpeed = 0f..0f,
                particleAlpha = 0..0,
                particleColor = 0,
                gravity = 0f,
                windStrength = 0f,
                turbulence = 0f,
                spawnRate = 0f
            )

            WeatherEffectType.LIGHTNING -> {
                val base = BaseEffects.LIGHTNING
                // No particles; all of this effect's values are in flashEffect, each interpolated
                // inside its FlashBase range.
                WeatherEffectConfig(
                    effectType = effectType,
                    intensity = intensity,
                    particleCount = 0,
                    particleSize = 0f..0f,
                    particleSpeed = 0f..0f,
                    particleAlpha = 0..0,
                    particleColor = 0,
                    gravity = 0f,
                    windStrength = 0f,
                    turbulence = 0f,
                    flashEffect = FlashConfig(
                        frequency = base.frequency.lerp(intensity),
                        duration = base.duration.lerp(intensity),
                        intensity = base.intensity.lerp(intensity)
                    ),
                    spawnRate = 0f
                )
            }
        }
    }

    /**
     * Names not listed here, and the nine dust-like or fog-like names, become Clear or Fog before
     * getConfig is called, so the result is always one of the configs getConfig can produce.
     */
    fun getConfigFromOpenWeatherCondition(condition: String): WeatherEffectConfig {
        return when (condition) {
            "Thunderstorm" -> getConfig("Thunderstorm")
            "Drizzle" -> getConfig("Drizzle")
            "Rain" -> getConfig("Rain")
            "Snow" -> getConfig("Snow")
            "Clear" -> getConfig("Clear")
            "Clouds" -> getConfig("Clouds")
            "Fog", "Mist", "Haze", "Smoke", "Dust", "Sand", "Ash", "Tornado", "Squall" ->
                getConfig("Fog")
            else -> getConfig("Clear")
        }
    }

    /**
     * The primary config is kept whole. From the secondary only backgroundOverlay and flashEffect
     * are taken, and each is used only when it is not null.
     */
    fun getCombinedConfig(
        primaryEffect: WeatherEffectType,
        primaryIntensity: Float,
        secondaryEffect: WeatherEffectType? = null,
        secondaryIntensity: Float = 0f
    ): WeatherEffectConfig {
        val primaryConfig = createConfig(primaryEffect, primaryIntensity)

        // A null secondary, or a secondary intensity of zero or less, returns the primary config
        // unchanged without building the secondary config.
        return if (secondaryEffect != null && secondaryIntensity > 0f) {
            val secondaryConfig = createConfig(secondaryEffect, secondaryIntensity)
            // copy keeps the primary's effectType, intensity and particle fields, so Thunderstorm
            // reports RAIN at 0.9 with a lightning flash attached.
            primaryConfig.copy(
                backgroundOverlay = secondaryConfig.backgroundOverlay ?: primaryConfig.backgroundOverlay,
                flashEffect = secondaryConfig.flashEffect ?: primaryConfig.flashEffect
            )
        } else {
            primaryConfig
        }
    }

    // Extension functions
    private fun ClosedFloatingPointRange<Float>.scaleRange(intensity: Float) =
        start * intensity..endInclusive * intensity

    /**
     * toInt truncates toward zero, so scaled alpha ends lose their fraction, for example 255 × 0.6
     * gives 153.
     */
    private fun IntRange.scaleIntRange(intensity: Float) =
        (first * intensity).toInt()..(last * intensity).toInt()

    /**
     * Intensity 0 gives start and 1 gives endInclusive; the intensity is not clamped, so values
     * outside 0..1 land outside the range.
     */
    private fun ClosedFloatingPointRange<Float>.lerp(intensity: Float) =
        start + (endInclusive - start) * intensity

    /**
     * The Float result is truncated to Long, so a fractional duration is rounded down.
     */
    private fun LongRange.lerp(intensity: Float) =
        (first + (last - first) * intensity).toLong()
}
