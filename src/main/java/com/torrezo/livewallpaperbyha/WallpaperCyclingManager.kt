package com.torrezo.livewallpaperbyha

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences

import androidx.preference.PreferenceManager

/**
 * Manager class for handling automatic wallpaper cycling
 */
class WallpaperCyclingManager(private val context: Context) {
    
    companion object {
        const val PREF_CYCLING_ENABLED = "wallpaper_cycling_enabled"
        const val PREF_CYCLING_INTERVAL = "wallpaper_cycling_interval"
        const val PREF_CYCLING_IMAGES = "wallpaper_cycling_images"
        const val PREF_CURRENT_WALLPAPER_INDEX = "current_wallpaper_index"
        const val ACTION_CHANGE_WALLPAPER = "com.torrezo.livewallpaperbyha.ACTION_CHANGE_WALLPAPER"
        
        // Default interval: 1 hour
        const val DEFAULT_INTERVAL_MINUTES = 60L
    }
    
    private val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    
    /**
     * Check if wallpaper cycling is enabled
     */
    fun isCyclingEnabled(): Boolean {
        return prefs.getBoolean(PREF_CYCLING_ENABLED, false)
    }
    
    /**
     * Enable or disable wallpaper cycling
     */
    fun setCyclingEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(PREF_CYCLING_ENABLED, enabled).apply()
        if (enabled) {
            scheduleNextWallpaperChange()
        } else {
            cancelWallpaperCycling()
        }
    }
    
    /**
     * Get the cycling interval in minutes
     */
    fun getCyclingIntervalMinutes(): Long {
        return prefs.getLong(PREF_CYCLING_INTERVAL, DEFAULT_INTERVAL_MINUTES)
    }
    
    /**
     * Set the cycling interval in minutes
     */
    fun setCyclingIntervalMinutes(minutes: Long) {
        prefs.edit().putLong(PREF_CYCLING_INTERVAL, minutes).apply()
        if (isCyclingEnabled()) {
            scheduleNextWallpaperChange()
        }
    }
    
    /**
     * Get the list of images for cycling
     */
    fun getCyclingImages(): List<String> {
        val imagesJson = prefs.getString(PREF_CYCLING_IMAGES, "") ?: ""
        return if (imagesJson.isNotEmpty()) {
            // Empty entries are dropped, so "a,,b" yields two images.
            imagesJson.split(",").filter { it.isNotEmpty() }
        } else {
            emptyList()
        }
    }
    
    /**
     * Set the list of images for cycling
     */
    fun setCyclingImages(imageUris: List<String>) {
        // Uses the same comma separator that getCyclingImages splits on.
        val imagesJson = imageUris.joinToString(",")
        prefs.edit().putString(PREF_CYCLING_IMAGES, imagesJson).apply()
        // Reset index when images change
        prefs.edit().putInt(PREF_CURRENT_WALLPAPER_INDEX, 0).apply()
    }
    
    /**
     * Get the current wallpaper index
     */
    fun getCurrentWallpaperIndex(): Int {
        return prefs.getInt(PREF_CURRENT_WALLPAPER_INDEX, 0)
    }
    
    /**
     * Schedule the next wallpaper change
     */
    fun scheduleNextWallpaperChange() {
        // Returns without scheduling when cycling is off or no images are stored; an alarm already
        // set is left as it is.
        if (!isCyclingEnabled()) return
        
        val images = getCyclingImages()
        if (images.isEmpty()) return
        
        // Minutes to milliseconds: the default 60 gives 3,600,000 ms.
        val intervalMillis = getCyclingIntervalMinutes() * 60 * 1000
        val nextChangeTime = System.currentTimeMillis() + intervalMillis
        
        // Explicit, so the manifest-registered receiver gets it on Android 8+.
        val intent = Intent(ACTION_CHANGE_WALLPAPER).setClass(context, WallpaperChangeReceiver::class.java)
        // Request code 0 and the same action are used in cancelWallpaperCycling, so both resolve
        // to one PendingIntent and a new alarm replaces the previous one.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        
        // Sets a single alarm that can fire during Doze; each further change needs another call
        // here.
        alarmManager.setExactAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            nextChangeTime,
            pendingIntent
        )
    }
    
    /**
     * Cancel wallpaper cycling
     */
    fun cancelWallpaperCycling() {
        // Explicit, so the manifest-registered receiver gets it on Android 8+.
        val intent = Intent(ACTION_CHANGE_WALLPAPER).setClass(context, WallpaperChangeReceiver::class.java)
        // With FLAG_NO_CREATE this is null when no matching PendingIntent exists, so there is
        // nothing to cancel.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            0,
            intent,
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        )
        
        pendingIntent?.let {
            alarmManager.cancel(it)
        }
    }
    
    /**
     * Get the next wallpaper URI to display
     */
    fun getNextWallpaperUri(): String? {
        val images = getCyclingImages()
        if (images.isEmpty()) return null
        
        val currentIndex = getCurrentWallpaperIndex()
        val nextIndex = (currentIndex + 1) % images.size
        
        prefs.edit().putInt(PREF_CURRENT_WALLPAPER_INDEX, nextIndex).apply()
        
        // Returns the image at the stored index and saves the following one. With 3 images and
        // index 2, this returns images[2] and stores 0.
        return images[currentIndex]
    }
    
    /**
     * Get the current wallpaper URI to display
     */
    fun getCurrentWallpaperUri(): String? {
        val images = getCyclingImages()
        if (images.isEmpty()) return null
        
        val currentIndex = getCurrentWallpaperIndex()
        return images[currentIndex]
    }
}
