/*
 * Reacts to the cycling broadcast by setting the system wallpaper to the next image URI from
 * WallpaperCyclingManager and then scheduling the following change. Broadcasts with any other
 * action are ignored. changeWallpaper opens the URI through the content resolver, decodes it to a
 * bitmap and hands it to WallpaperManager, throwing when the stream or the bitmap can't be
 * obtained. onReceive catches that error, so a failed change is logged and no further change is
 * scheduled.
 */
package com.torrezo.livewallpaperbyha

import android.app.WallpaperManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Log

class WallpaperChangeReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == WallpaperCyclingManager.ACTION_CHANGE_WALLPAPER) {
            Log.d("WallpaperCycling", "Received wallpaper change broadcast")
            
            // A fresh manager is built for each broadcast; the receiver keeps no state between
            // broadcasts.
            val cyclingManager = WallpaperCyclingManager(context)
            val nextWallpaperUri = cyclingManager.getNextWallpaperUri()
            
            if (nextWallpaperUri != null) {
                try {
                    changeWallpaper(context, nextWallpaperUri)
                    
                    // Schedule next change only after successful setting
                    cyclingManager.scheduleNextWallpaperChange()
                    Log.d("WallpaperCycling", "Wallpaper changed successfully to: $nextWallpaperUri")
                } catch (e: Exception) {
                    Log.e("WallpaperCycling", "Failed to change wallpaper", e)
                }
            } else {
                Log.w("WallpaperCycling", "No wallpaper URI available for cycling")
            }
        }
    }

    private fun changeWallpaper(context: Context, imageUri: String) {
        try {
            val uri = Uri.parse(imageUri)
            val wallpaperManager = WallpaperManager.getInstance(context)
            
            // A null stream from openInputStream falls through to the elvis throw; use closes the
            // stream whether decoding succeeds or throws.
            context.contentResolver.openInputStream(uri)?.use { inputStream ->
                val bitmap = BitmapFactory.decodeStream(inputStream)
                    ?: throw IllegalArgumentException("Could not decode bitmap from URI: $imageUri")
                
                wallpaperManager.setBitmap(bitmap)
                // Freed as soon as setBitmap returns instead of waiting for garbage collection.
                bitmap.recycle()
            } ?: throw IllegalArgumentException("Could not open input stream for URI: $imageUri")
        } catch (e: Exception) {
            Log.e("WallpaperCycling", "Error changing wallpaper to $imageUri", e)
            throw e // Re-throw to handle in caller
        }
    }
}
