package com.torrezo.livewallpaperbyha

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.ImageView

import androidx.preference.PreferenceManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class SplashActivity : Activity() {
    private lateinit var wallpaperRepository: WallpaperRepository
    /**
     * Fixed wait before navigating; preloading runs alongside it and is not awaited, so it may
     * finish after MainActivity starts.
     */
    private val splashDelay = 2000L // 2 seconds in milliseconds
    
    // Coroutine scope for background operations
    private val wallpaperScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Set full screen
        setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        
        // Create ImageView for background
        val imageView = ImageView(this).apply {
            setImageResource(R.drawable.splash_logo)
            scaleType = ImageView.ScaleType.CENTER_CROP
            // Set background color to match splash color
            setBackgroundColor(Color.parseColor("#56985685"))
        }
        
        setContentView(imageView)
        
        // Start pre-loading wallpapers in background
        initializeWallpaperLoading()
        
        // Check if user has already selected device type
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        // Read once here, so the destination is fixed when the splash appears, not when the delay
        // ends.
        val hasSelectedDeviceType = sharedPreferences.getBoolean("device_type_selected", false)
        
        // Handler for delay
        Handler(Looper.getMainLooper()).postDelayed({
            if (hasSelectedDeviceType) {
                // User has already selected device type, go to MainActivity
                startActivity(Intent(this@SplashActivity, MainActivity::class.java))
            } else {
                // First time user, go to device type selection
                startActivity(Intent(this@SplashActivity, DeviceTypeSelectionActivity::class.java))
            }
            // Finishing removes the splash from the back stack, so Back does not return to it.
            finish()
        }, splashDelay)
    }
    
    /**
     * Initialize wallpaper pre-loading during splash screen display
     */
    private fun initializeWallpaperLoading() {
        try {
            wallpaperRepository = WallpaperRepository(this)
            // Read before MainActivity records this use, as MainActivity's own fetch does.
            val lastAppUsageTime = PreferenceManager.getDefaultSharedPreferences(this).getLong("last_app_usage", 0L)
            
            // Launch pre-loading in background coroutine
            wallpaperScope.launch {
                try {
                    Log.d("SplashActivity", "Starting wallpaper pre-loading during splash screen...")
                    
                    // Get user's device type preference
                    val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this@SplashActivity)
                    // Null when no type was stored; the fetch receives null and the log omits the
                    // device suffix.
                    val deviceType = sharedPreferences.getString("user_device_type", null)
                    
                    // Pre-load wallpapers with thumbnails
                    val (wallpapers, newWallpapersCount) = wallpaperRepository.fetchWallpapersWithPreviews(lastAppUsageTime, deviceType)
                    
                    Log.d("SplashActivity", "Pre-loaded ${wallpapers.size} wallpapers from database (${newWallpapersCount} new)${if (deviceType != null) " for $deviceType devices" else ""}")
                    
                    // A type chosen while this ran makes the list stale; MainActivity then fetches its own.
                    if (sharedPreferences.getString("user_device_type", null) != deviceType) return@launch

                    // Store the pre-loaded wallpapers in MainActivity's static variables
                    MainActivity.preLoadedWallpapers = wallpapers.toMutableList()
                    // The list is assigned before the flag is raised.
                    MainActivity.wallpapersPreLoaded = true
                    MainActivity.newWallpapersCount = newWallpapersCount
                    
                    Log.i("SplashActivity", "Wallpapers pre-loaded successfully for MainActivity")
                    
                } catch (e: Exception) {
                    // Failure only clears the flag; the timed navigation still runs.
                    Log.e("SplashActivity", "Error pre-loading wallpapers: ${e.message}", e)
                    // Don't fail the app launch if pre-loading fails
                    MainActivity.wallpapersPreLoaded = false
                }
            }
            
        } catch (e: Exception) {
            // Covers repository construction failing on the main thread; the coroutine is then
            // never launched.
            Log.e("SplashActivity", "Error initializing wallpaper repository: ${e.message}", e)
            MainActivity.wallpapersPreLoaded = false
        }
    }
}
