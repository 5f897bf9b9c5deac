/*
 * Draws an animated weather layer on a Canvas from a WeatherEffectConfig: falling particles, an
 * optional full-screen tint and timed full-screen flashes. Each render call measures the seconds
 * since the previous call and advances the particle system and the flash timer by that step. It
 * then draws the tint, the particles and the flash in that order, so the flash lands on top. The
 * three private helpers read the outer config, width and height, and updateConfig pushes a new
 * config to all of them at once. Changing the config discards every live particle, so the particle
 * field restarts from the top.
 */
package com.torrezo.livewallpaperbyha

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.os.SystemClock
import android.util.Log
import kotlin.math.sin
import kotlin.random.Random

class UnifiedWeatherEffect(
    private val context: Context,
    private val canvas: Canvas,
    private val width: Float,
    private val height: Float,
    initialConfig: WeatherEffectConfig
) {
    /**
     * Current settings; Particle.render reads its shape from here rather than from the config
     * passed to Particle.update.
     */
    private var config: WeatherEffectConfig = initialConfig
    /**
     * Declared after config, so the ParticleSystem initializer that copies config reads a value
     * that is already set.
     */
    private val particleSystem = ParticleSystem(width, height)
    private val backgroundRenderer = BackgroundRenderer()
    private val lightningRenderer = LightningRenderer(width, height)
    /**
     * Starts at construction time, so the first render's step covers the whole gap since the
     * effect was built.
     */
    private var lastUpdateTime = SystemClock.elapsedRealtime()

    init {
        // Initialize the effect with initial configuration
        updateConfig(initialConfig)
    }

    /**
     * Also runs from init, so every helper gets the initial config; each call clears the live
     * particles through ParticleSystem.updateConfig.
     */
    fun updateConfig(newConfig: WeatherEffectConfig) {
        config = newConfig
        particleSystem.updateConfig(config)
        backgroundRenderer.updateOverlay(config.backgroundOverlay)
        lightningRenderer.updateConfig(config.flashEffect)
    }

    fun getConfig(): WeatherEffectConfig = config

    fun render(canvas: Canvas) {
        val currentTime = SystemClock.elapsedRealtime()
        // Milliseconds to seconds: 16 ms between frames gives a step of 0.016.
        val deltaTime = (currentTime - lastUpdateTime) / 1000f
        lastUpdateTime = currentTime

        Log.d("WeatherEffect", "Rendering weather: ${config.effectType}, particles: ${config.particleCount}, intensity: ${config.intensity}")

        // Update particles
        particleSystem.update(deltaTime)

        // Update lightning
        lightningRenderer.update(deltaTime)

        // Render background overlay
        config.backgroundOverlay?.let { overlay ->
            Log.d("WeatherEffect", "Rendering background overlay: ${String.format("#%08X", overlay)}")
            // Drawn before the particles, so the tint covers what was already on the canvas but
            // not the particles drawn after it.
            backgroundRenderer.render(canvas, overlay)
        }

        // Render particles
        particleSystem.render(canvas)

        // Render lightning effects
        lightningRenderer.render(canvas)
    }

    /**
     * One drop or flake with its own position, fixed size, speed and alpha, and a Paint built once
     * and reused on every draw.
     */
    private inner class Particle(
        var x: Float,
        var y: Float,
        val size: Float,
        val speed: Float,
        val alpha: Int,
        val color: Int
    ) {
        private val paint = Paint().apply {
            color = this@Particle.color
            // Set after color, so this alpha replaces the alpha byte of the configured color.
            alpha = this@Particle.alpha
            style = Paint.Style.FILL
            isAntiAlias = true
        }

        /**
         * Movement is pixels per second scaled by the step: speed 5, step 0.016 and gravity 1 give
         * 5 × 0.016 × 1 × 100 = 8 px down.
         */
        fun update(deltaTime: Float, config: WeatherEffectConfig, windDirection: Float) {
            // Update position with wind and gravity
            y += speed * deltaTime * config.gravity * 100
            
            // Apply wind effect
            val windEffect = config.windStrength * deltaTime * 50 * windDirection
            // Wind shifts every particle the same way; windStrength 2 at step 0.016 moves 2 ×
            // 0.016 × 50 = 1.6 px, with the sign taken from windDirection.
            x += windEffect
            
            // Add turbulence
            val turbulenceEffect = config.turbulence * deltaTime * 20 * windDirection
            // The sine phase mixes height and clock time, so particles at different heights sway
            // out of step; the amplitude is turbulence × step × 20 and flips with the wind.
            val turbulenceX = sin(y * 0.01f + SystemClock.elapsedRealtime() * 0.001f) * turbulenceEffect
            x += turbulenceX
        }

        fun render(canvas: Canvas) {
            paint.alpha = alpha
            
            when (config.particleShape) {
                ParticleShape.CIRCLE -> {
                    canvas.drawCircle(x, y, size, paint)
                }
                ParticleShape.LINE -> {
                    // LINE draws a streak eight sizes long below the point, with a stroke width of
                    // two thirds of size; the style is switched back so the shared Paint stays in
                    // FILL.
                    paint.strokeWidth = size / 1.5f
                    paint.style = Paint.Style.STROKE
                    canvas.drawLine(x, y, x, y + size * 8, paint)
                    paint.style = Paint.Style.FILL
                }
                ParticleShape.NONE -> {
                    // No particle shape
                }
            }
        }
    }

    /**
     * Owns the live particles, spawns them at a steady rate up to a cap, flips the wind every five
     * seconds and drops particles past the screen margins.
     */
    private inner class ParticleSystem(
        private val screenWidth: Float,
        private val screenHeight: Float
    ) {
        private var particles = mutableListOf<Particle>()
        private var currentConfig = config
        private var lastSpawnTime = 0f
        private var windDirection = 1f // 1 for right, -1 for left
        private var windChangeTimer = 0f
        private val windChangeInterval = 5f // Change wind direction every 5 seconds

        fun updateConfig(config: WeatherEffectConfig) {
            currentConfig = config
            // Clearing means a config change never mixes particles built from old and new
            // settings.
            particles.clear()
        }

        fun update(deltaTime: Float) {
            // Update wind direction
            windChangeTimer += deltaTime
            // Reset to zero rather than reduced by the interval, so any overshoot past five
            // seconds is dropped.
            if (windChangeTimer >= windChangeInterval) {
                windDirection *= -1f
                windChangeTimer = 0f
                Log.d("WeatherEffect", "Wind direction changed to: ${if (windDirection > 0) "RIGHT" else "LEFT"}")
            }

            // Accumulate time since last spawn
            lastSpawnTime += deltaTime
            // spawnRate is particles per second: a rate of 20 gives one spawn every 0.05 s.
            val spawnInterval = 1f / currentConfig.spawnRate

            // Spawn new particles
            while (lastSpawnTime >= spawnInterval && particles.size < currentConfig.particleCount) {
                // Several spawns can happen in one frame: a 0.1 s step at interval 0.05 spawns
                // two. When the cap stops the loop, the unused time stays in lastSpawnTime, so
                // freed slots later fill in a burst.
                spawnParticle()
                lastSpawnTime -= spawnInterval
            }

            // Update and remove particles
            val iterator = particles.iterator()
            // Removing through the iterator lets particles be dropped in the same pass that moves
            // them.
            while (iterator.hasNext()) {
                val particle = iterator.next()
                particle.update(deltaTime, currentConfig, windDirection)

                // Remove particles that are off screen
                if (particle.y > screenHeight + 50f || 
                    particle.x < -50f || 
                    particle.x > screenWidth + 50f) {
                    // Particles leave 50 px past the bottom or either side; nothing removes them
                    // above the top, where they spawn at y = -10.
                    iterator.remove()
                }
            }
        }

        fun render(canvas: Canvas) {
            Log.d("WeatherEffect", "Rendering ${particles.size} particles")
            if (particles.isEmpty()) {
                Log.w("WeatherEffect", "No particles to render!")
                return
            }
            particles.forEach { it.render(canvas) }
        }

        private fun spawnParticle() {
            // x spans -50 to width + 50, matching the removal margin, so wind can carry particles
            // in from beyond the side edges.
            val x = Random.nextFloat() * (screenWidth + 100) - 50
            val y = -10f
            
            // Pick size, speed and alpha randomly within the configured ranges
            val size = Random.nextFloat() * (currentConfig.particleSize.endInclusive - currentConfig.particleSize.start) + 
                      currentConfig.particleSize.start
            
            // Size and speed are uniform over their configured ranges, from start up to end; a
            // size range of 2 to 6 gives 2 + r × 4.
            val speed = Random.nextFloat() * (currentConfig.particleSpeed.endInclusive - currentConfig.particleSpeed.start) + 
                       currentConfig.particleSpeed.start

            // The + 1 makes the upper bound inclusive, so alpha 100..200 can yield 200; a range
            // whose last is below its first makes nextInt throw.
            val alpha = Random.nextInt(currentConfig.particleAlpha.first, currentConfig.particleAlpha.last + 1)

            Log.d("WeatherEffect", "Spawning particle: size=$size, speed=$speed, alpha=$alpha, color=${String.format("#%08X", currentConfig.particleColor)}")

            particles.add(Particle(x, y, size, speed, alpha, currentConfig.particleColor))
        }
    }

    /**
     * Fills the whole width by height of the effect with the single color passed to render.
     */
    private inner class BackgroundRenderer {
        private var overlayColor: Int? = null
        private val paint = Paint().apply {
            style = Paint.Style.FILL
        }

        fun updateOverlay(color: Int?) {
            overlayColor = color
        }

        fun render(canvas: Canvas, color: Int) {
            paint.color = color
            canvas.drawRect(0f, 0f, width, height, paint)
        }
    }

    /**
     * Lights the screen for config.duration ms at most once per 60000 / frequency ms, timed by the
     * clock rather than by the frame step.
     */
    private inner class LightningRenderer(
        private val screenWidth: Float,
        private val screenHeight: Float
    ) {
        private var flashConfig: FlashConfig? = null
        private var isFlashing = false
        private var flashEndTime = 0L
        private var lastFlashTime = 0L
        private val paint = Paint().apply {
            style = Paint.Style.FILL
            // ADD blending brightens the pixels already drawn instead of covering them.
            xfermode = PorterDuffXfermode(PorterDuff.Mode.ADD)
        }

        fun updateConfig(config: FlashConfig?) {
            flashConfig = config
        }

        fun update(deltaTime: Float) {
            flashConfig?.let { config ->
                val currentTime = SystemClock.elapsedRealtime()
                
                // Check if we should start a new flash
                if (!isFlashing && 
                    currentTime - lastFlashTime > (60000L / config.frequency)) {
                    // A frequency of 6 gives 60000 / 6 = 10000 ms between flash starts;
                    // lastFlashTime starts at 0 and elapsedRealtime counts from boot, so the first
                    // flash starts once uptime passes that interval.
                    isFlashing = true
                    flashEndTime = currentTime + config.duration
                    lastFlashTime = currentTime
                }
                
                // Check if current flash should end
                if (isFlashing && currentTime >= flashEndTime) {
                    // The end is checked in the same call, so a duration shorter than one frame
                    // can start and end before any render sees it.
                    isFlashing = false
                }
            }
        }

        fun render(canvas: Canvas) {
            if (isFlashing) {
                flashConfig?.let { config ->
                    paint.color = config.color
                    // intensity scales alpha, so 0.5 gives 127; set after color, it overrides the
                    // color's own alpha.
                    paint.alpha = (255 * config.intensity).toInt()
                    canvas.drawRect(0f, 0f, screenWidth, screenHeight, paint)
                }
            }
        }
    }
}
