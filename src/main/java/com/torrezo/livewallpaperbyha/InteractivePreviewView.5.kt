package com.torrezo.livewallpaperbyha

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.net.Uri
import android.util.Log
import android.view.Surface
import android.view.TextureView
import android.view.ViewGroup
import androidx.core.content.edit
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.io.File
import kotlin.math.max

class InteractivePreviewView(context: Context) : ViewGroup(context) {
    // Layer bitmaps
    private var backgroundBitmap: Bitmap? = null
    private var foregroundBitmap: Bitmap? = null
    private var thirdLayerBitmap: Bitmap? = null

    // Clock, date, and countdown element properties
    private lateinit var clockElement: ClockElement
    private lateinit var dateElement: ClockElement
    private lateinit var countdownElement: ClockElement

    // Preferences
    private val prefs: SharedPreferences = context.getSharedPreferences("app_background_prefs", Context.MODE_PRIVATE)

    // Video playback support
    private var exoPlayer: ExoPlayer? = null
    private var textureView: TextureView? = null
    private var isVideoBackground = false

    // Parallax and scrolling support
    private var xOffset = 0f
    private var yOffset = 0f
    /**
     * This is the fraction of the remaining offset gap closed per draw, and it should stay within
     * 0..1.
     */
    private val smoothingFactor = 0.1f
    private var targetXOffset = 0f
    private var targetYOffset = 0f
    private var lastCanvasWidth = 0f
    private var lastCanvasHeight = 0f

    companion object {
        private const val LOG_TAG = "InteractivePreviewView"

        private fun drawLayerCentered(canvasWidth: Float, canvasHeight: Float, canvas: Canvas, bitmap: Bitmap?) {
            bitmap?.let {
                val bitmapWidth = it.width.toFloat()
                val bitmapHeight = it.height.toFloat()
                // The larger ratio means the bitmap covers the whole canvas and overflows on one
                // axis. For example, a 2000x3000 bitmap on a 1080x1920 canvas gives max(0.54,
                // 0.64) = 0.64, so it is drawn at 1280x1920 with left = -100.
                val scale = max(canvasWidth / bitmapWidth, canvasHeight / bitmapHeight)
                val scaledWidth = bitmapWidth * scale
                val scaledHeight = bitmapHeight * scale
                val left = (canvasWidth - scaledWidth) / 2f
                val top = (canvasHeight - scaledHeight) / 2f
                val srcRect = Rect(0, 0, it.width, it.height)
                val dstRect = RectF(left, top, left + scaledWidth, top + scaledHeight)
                canvas.drawBitmap(it, srcRect, dstRect, null)
            }
        }
    }

    /**
     * All three elements must be initialized before this runs, or the lateinit access throws.
     */
    private fun saveElementPreferences() {
        prefs.edit {
            // Clock element properties
            putInt("clock_size", clockElement.size.toInt())
            putInt("clock_position_x", clockElement.x.toInt())
            putInt("clock_position_y", clockElement.y.toInt())
            // Main color is stored as an 8-digit ARGB hex string, while start and end colors are
            // stored as raw ints. Negative ints format as their two's-complement hex, so
            // 0xFF112233 becomes "#FF112233".
            putString("clock_color", String.format("#%08X", clockElement.color))
            putString("clock_font", clockElement.font)
            putBoolean("clock_use_gradient", clockElement.useGradient)
            putInt("clock_start_color", clockElement.startColor)
            putInt("clock_end_color", clockElement.endColor)
            putFloat("clock_gradient_angle", clockElement.gradientAngle)
            putInt("clock_alpha", clockElement.alpha)

            // Date element properties
            putInt("date_size", dateElement.size.toInt())
            putInt("date_position_x", dateElement.x.toInt())
            putInt("date_position_y", dateElement.y.toInt())
            putString("date_color", String.format("#%08X", dateElement.color))
            putString("date_font", dateElement.font)
            putBoolean("date_use_gradient", dateElement.useGradient)
            putInt("date_start_color", dateElement.startColor)
            putInt("date_end_color", dateElement.endColor)
            putFloat("date_gradient_angle", dateElement.gradientAngle)
            putInt("date_alpha", dateElement.alpha)

            // Countdown element properties
            putInt("countdown_font_size", countdownElement.size.toInt())
            putInt("countdown_position_x", countdownElement.x.toInt())
            putInt("countdown_position_y", countdownElement.y.toInt())
            putString("countdown_color", String.format("#%08X", countdownElement.color))
            putString("countdown_font", countdownElement.font)
            putBoolean("countdown_use_gradient", countdownElement.useGradient)
            putInt("countdown_start_color", countdownElement.startColor)
            putInt("countdown_end_color", countdownElement.endColor)
            putFloat("countdown_gradient_angle", countdownElement.gradientAngle)
            putInt("countdown_alpha", countdownElement.alpha)
        }
    }

    /**
     * This sets the view's own background drawable. It does not touch backgroundBitmap or any
     * running video.
     */
    fun setWallpaperBackground(resId: Int) {
        setBackgroundResource(resId)
    }

    fun setWallpaperForeground(resId: Int) {
        // A failed decode leaves the layer null, and null layers are skipped when drawing.
        foregroundBitmap = try { BitmapFactory.decodeResource(resources, resId) } catch (e: Exception) { null }
        invalidate()
    }

    fun setWallpaperThirdLayer(resId: Int) {
        thirdLayerBitmap = try { BitmapFactory.decodeResource(resources, resId) } catch (e: Exception) { null }
        invalidate()
    }

    fun setWallpaperBackgroundFromFile(file: File) {
        // Check if it's a video file
        if (file.name.lowercase().endsWith(".mp4") || 
            file.name.lowercase().endsWith(".webm") || 
            file.name.lowercase().endsWith(".mkv")) {
            
            Log.d(LOG_TAG, "Loading video background from: ${file.absolutePath}")
            
            // Clean up existing video resources
            exoPlayer?.release()
            exoPlayer = null
            textureView?.let { removeView(it) }
            textureView = null
            
            // Initialize ExoPlayer
            Log.d(LOG_TAG, "Creating ExoPlayer instance")
            exoPlayer = ExoPlayer.Builder(context).build().apply {
                // Repeat-one makes the video loop forever.
                repeatMode = Player.REPEAT_MODE_ONE
                // Volume 0 keeps the preview silent.
                volume = 0f // Always mute
                Log.d(LOG_TAG, "ExoPlayer created with repeat mode ONE and muted")
            }
            
            // Create TextureView for video rendering
            textureView = TextureView(context).apply {
                layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
                surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                        Log.d(LOG_TAG, "SurfaceTexture available, setting video surface")
                        try {
                            // A new Surface wraps the texture each time the callback fires.
                            exoPlayer?.setVideoSurface(Surface(surface))
                            Log.d(LOG_TAG, "Video surface set successfully")
                            
                            // Start playback if we're in video mode
                            if (isVideoBackground) {
                                exoPlayer?.play()
                                Log.d(LOG_TAG, "Video playback started")
                            }
                        } catch (e: Exception) {
                            Log.e(LOG_TAG, "Error setting video surface: ${e.message}", e)
                        }
                        // Posting the redraw queues it after the current callback instead of
                        // redrawing from inside it.
                        post { invalidate() }
                    }
                    
                    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
                        Log.d(LOG_TAG, "SurfaceTexture size changed, updating video surface")
                        try {
                            exoPlayer?.setVideoSurface(Surface(surface))
                            Log.d(LOG_TAG, "Video surface updated successfully")
                            
                            // Ensure video continues playing if we're in video mode
                            if (isVideoBackground && exoPlayer?.isPlaying == false) {
                                exoPlayer?.play()
                                Log.d(LOG_TAG, "Video playback resumed after surface change")
                            }
                        } catch (e: Exception) {
                            Log.e(LOG_TAG, "Error updating video surface: ${e.message}", e)
                        }
                    }
                    
                    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                        Log.d(LOG_TAG, "SurfaceTexture destroyed")
                        try {
                            exoPlayer?.setVideoSurface(null)
                        } catch (e: Exception) {
                            Log.e(LOG_TAG, "Error clearing video surface: ${e.message}", e)
                        }
                        // Returning true lets the TextureView release the SurfaceTexture itself
                        // after the player has been detached from it.
                        return true
                    }
                    
                    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
                }
                
                // Make the TextureView non-interactive
                isFocusable = false
                isFocusableInTouchMode = false
                // Returning false leaves touches unconsumed, so they reach other handlers.
                setOnTouchListener { _, _ -> false } // Let touch events pass through
            }
            
            // Index 0 puts the video behind any other child views.
            addView(textureView, 0)
            
            // Set up media item
            Log.d(LOG_TAG, "Setting media item from file: ${file.absolutePath}")
            val mediaItem = MediaItem.fromUri(Uri.fromFile(file))
            exoPlayer?.setMediaItem(mediaItem)
            Log.d(LOG_TAG, "Media item set, preparing player")
            exoPlayer?.prepare()
            Log.d(LOG_TAG, "Player prepared")
            
            // The surface callbacks only start playback while this flag is true, and play() is
            // never called from this method itself.
            isVideoBackground = true
            // Dropping the bitmap stops drawForegroundLayer from painting a stale image while
            // video mode is active.
            backgroundBitmap = null
            
            // Redraw on the next frame
            post {
                invalidate()
            }
            
            Log.d(LOG_TAG, "Video setup complete, waiting for surface")
        } else {
            // Handle as image file
            backgroundBitmap = try { 
                BitmapFactory.decodeFile(file.absolutePath) 
            } catch (e: Exception) {
                Log.e(LOG_TAG, "Error loading background from file: ${e.message}", e)
                null
            }
            
            // Clean up video resources
            exoPlayer?.release()
            exoPlayer = null
            textureView?.let { removeView(it) }
            textureView = null
            // An image background always tears down any video player and its view.
            isVideoBackground = false
        }
        invalidate()
    }

    fun setWallpaperForegroundFromFile(file: File) {
        foregroundBitmap = try { BitmapFactory.decodeFile(file.absolutePath) } catch (e: Exception) {
            Log.e(LOG_TAG, "Error loading foreground from file: ${e.message}", e)
            null
        }
        invalidate()
    }

    fun setWallpaperThirdLayerFromFile(file: File) {
        thirdLayerBitmap = try { BitmapFactory.decodeFile(file.absolutePath) } catch (e: Exception) {
            Log.e(LOG_TAG, "Error loading third layer from file: ${e.message}", e)
            null
        }
        invalidate()
    }

    fun setWallpaperLayersFromFiles(layers: WallpaperLayers) {
        Log.d(LOG_TAG, "Setting wallpaper layers from files")
        
        // First, completely clean up any existing video resources
        Log.d(LOG_TAG, "Cleaning up existing video resources")
        exoPlayer?.release()
        exoPlayer = null
        textureView?.let { removeView(it) }
        textureView = null
        isVideoBackground = false
        Log.d(LOG_TAG, "Video resources cleaned up")
        
        // Then set the new layers
        setWallpaperBackgroundFromFile(layers.layerF)    // Background
        setWallpaperForegroundFromFile(layers.layerT)    // Foreground
        setWallpaperThirdLayerFromFile(layers.layerVt)   // Third layer
        
        // Save the layer paths to preferences
        prefs.edit {
            putString("selected_background_path", layers.layerF.absolutePath)
            putString("selected_foreground_path", layers.layerT.absolutePath)
            putString("selected_third_layer_path", layers.layerVt.absolutePath)
        }
        
        Log.d(LOG_TAG, "Saved wallpaper paths to preferences:")
        Log.d(LOG_TAG, "Background: ${layers.layerF.absolutePath}")
        Log.d(LOG_TAG, "Foreground: ${layers.layerT.absolutePath}")
        Log.d(LOG_TAG, "Third layer: ${layers.layerVt.absolutePath}")
        
        invalidate()
    }
    
    /**
     * Set wallpaper layers for preview only without saving to preferences.
     */
    fun setWallpaperLayersForPreviewOnly(layers: WallpaperLayers) {
        Log.d(LOG_TAG, "Setting wallpaper layers for preview only (no preferences save)")
        
        // First, completely clean up any existing video resources
        Log.d(LOG_TAG, "Cleaning up existing video resources for wallpaper save")
        exoPlayer?.release()
        exoPlayer = null
        textureView?.let { removeView(it) }
        textureView = null
        isVideoBackground = false
        Log.d(LOG_TAG, "Video resources cleaned up for wallpaper save")
        
        // Set the new layers for preview only
        setWallpaperBackgroundFromFile(layers.layerF)    // Background
        setWallpaperForegroundFromFile(layers.layerT)    // Foreground
        setWallpaperThirdLayerFromFile(layers.layerVt)   // Third layer
        
        Log.d(LOG_TAG, "Wallpaper layers set for preview without saving to preferences")
        
        invalidate()
    }

    private fun drawBackgroundLayer(canvas: Canvas) {
        drawCenterCroppedBitmap(canvas, backgroundBitmap, 0f, 0f) // Background layer stays static
    }

    private fun drawForegroundLayerWithParallax(canvas: Canvas) {
        // Remember canvas dimensions
        lastCanvasWidth = canvas.width.toFloat()
        lastCanvasHeight = canvas.height.toFloat()
        
        // Update offsets with smoothing for a more natural feel
        xOffset += (targetXOffset - xOffset) * smoothingFactor
        yOffset += (targetYOffset - yOffset) * smoothingFactor
        
        // Apply bounds to prevent overscrolling
        val maxOffsetX = canvas.width * 0.1f // 10% of screen width
        val maxOffsetY = canvas.height * 0.1f // 10% of screen height
        xOffset = xOffset.coerceIn(-maxOffsetX, maxOffsetX)
        yOffset = yOffset.coerceIn(-maxOffsetY, maxOffsetY)
        
        drawCenterCroppedBitmap(canvas, foregroundBitmap, xOffset, yOffset)
    }

    private fun drawThirdLayer(canvas: Canvas) {
        drawCenterCroppedBitmap(canvas, thirdLayerBitmap, 0f, 0f) // Third layer stays static
    }

    private fun drawForegroundLayer(canvas: Canvas) {
        val canvasWidth = canvas.width.toFloat()
        val canvasHeight = canvas.height.toFloat()

        // Only draw background bitmap if it's not video mode
        if (!isVideoBackground) {
            drawLayerCentered(canvasWidth, canvasHeight, canvas, backgroundBitmap)
        }
        drawLayerCentered(canvasWidth, canvasHeight, canvas, foregroundBitmap)
        drawLayerCentered(canvasWidth, canvasHeight, canvas, thirdLayerBitmap)
    }

    /**
     * Parallax moves the center-cropped rectangle. On the axis where the scaled bitmap exactly
     * fits, any nonzero offset leaves an undrawn strip of that many pixels at one edge.
     */
    private fun drawCenterCroppedBitmap(canvas: Canvas, bitmap: Bitmap?, parallaxX: Float = 0f, parallaxY: Float = 0f) {
        if (bitmap == null) return

        val canvasWidth = canvas.width.toFloat()
        val canvasHeight = canvas.height.toFloat()
        
        // Calculate scale to fill the screen while maintaining aspect ratio
        val scale = maxOf(
            canvasWidth / bitmap.width,
            canvasHeight / bitmap.height
        )
        
        val scaledWidth = bitmap.width * scale
        val scaledHeight = bitmap.height * scale
        
        // Center the image
        val left = (canvasWidth - scaledWidth) / 2 + parallaxX
        val top = (canvasHeight - scaledHeight) / 2 + parallaxY
        
        val srcRect = Rect(0, 0, bitmap.width, bitmap.height)
        val dstRect = RectF(left, top, left + scaledWidth, top + scaledHeight)
        
        canvas.drawBitmap(bitmap, srcRect, dstRect, null)
    }

    private fun cropToScreenAspectRatio(bitmap: Bitmap, screenWidth: Int, screenHeight: Int): Bitmap {
        // A zero screen size would make the aspect division meaningless, so the bitmap is returned
        // unchanged.
        if (screenWidth == 0 || screenHeight == 0) return bitmap

        val screenAspect = screenWidth.toFloat() / screenHeight
        val bitmapAspect = bitmap.width.toFloat() / bitmap.height

        return if (bitmapAspect > screenAspect) {
            // Image is too wide, crop sides
            val targetWidth = (bitmap.height * screenAspect).toInt()
            val x = (bitmap.width - targetWidth) / 2
            
            // Validate bounds before creating bitmap
            if (x >= 0 && targetWidth > 0 && targetWidth <= bitmap.width) {
                Bitmap.createBitmap(bitmap, x, 0, targetWidth, bitmap.height)
            } else {
                bitmap // Return original bitmap if bounds are invalid
            }
        } else {
            // Image is too tall, crop top/bottom
            val targetHeight = (bitmap.width / screenAspect).toInt()
            val y = (bitmap.height - targetHeight) / 2
            
            // Validate bounds before creating bitmap
            if (y >= 0 && targetHeight > 0 && targetHeight <= bitmap.height) {
                Bitmap.createBitmap(bitmap, 0, y, bitmap.width, targetHeight)
            } else {
                bitmap // Return original bitmap if bounds are invalid
            }
        }
    }
}
