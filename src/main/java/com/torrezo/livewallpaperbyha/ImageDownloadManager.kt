package com.torrezo.livewallpaperbyha

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ImageDownloadManager(private val context: Context) {
    
    /**
     * Created on first access, not in the constructor; every method here goes through this
     * property.
     */
    private val cacheDir: File by lazy {
        File(context.cacheDir, CACHE_DIR).apply {
            if (!exists()) mkdirs()
        }
    }

    companion object {
        private const val TAG = "ImageDownloadManager"
        private const val CACHE_DIR = "wallpaper_images"
    }

    /**
     * Downloads an image from URL and caches it locally
     * @param imageUrl The URL of the image to download
     * @param forceDownload Whether to force download even if file exists
     * @return File object of the cached image, or null if failed
     */
    suspend fun downloadAndCacheImage(imageUrl: String, forceDownload: Boolean = false): File? {
        return withContext(Dispatchers.IO) {
            var retryCount = 0
            val maxRetries = 3
            
            while (retryCount < maxRetries) {
                try {
                    Log.d(TAG, "Starting download for: $imageUrl (attempt ${retryCount + 1}/$maxRetries)")
                    
                    // Create filename from URL path
                    val urlPath = imageUrl.removePrefix("https://wallpapers.example/")
                    // Strips the prefix and flattens the path, so "a/b/c.png" becomes "a_b_c.png".
                    // getCachedImage must build the same name or cached files are never found.
                    val fileName = urlPath.replace("/", "_").replace("\\", "_")
                    val cacheFile = File(cacheDir, fileName)
                    
                    Log.d(TAG, "URL path: $urlPath")
                    Log.d(TAG, "Cache file name: $fileName")
                    
                    // Check if file already exists and is not forced to download
                    if (cacheFile.exists() && !forceDownload) {
                        Log.d(TAG, "Image already cached: ${cacheFile.absolutePath}")
                        // Leaves the retry loop and the whole call, so a cached file never touches
                        // the network.
                        return@withContext cacheFile
                    }
                    
                    // If force downloading, remove existing file first
                    if (forceDownload && cacheFile.exists()) {
                        Log.d(TAG, "Force download requested, deleting existing cache file: ${cacheFile.absolutePath}")
                        // A forced download never falls back to the old copy, even if every
                        // attempt fails.
                        cacheFile.delete()
                    }
                    
                    // Download the image
                    val url = URL(imageUrl)
                    val connection = url.openConnection() as HttpURLConnection
                    connection.connectTimeout = 30000 // 30 seconds
                    connection.readTimeout = 30000 // 30 seconds
                    connection.requestMethod = "GET"
                    connection.setRequestProperty("User-Agent", "Android-Wallpaper-App")
                    
                    // Reading responseCode is what sends the request and waits for the reply.
                    val responseCode = connection.responseCode
                    // Only 200 counts as success; any other code, including other 2xx, is retried.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        // Download successful
                        try {
                            connection.inputStream.use { input ->
                                FileOutputStream(cacheFile).use { output ->
                                    input.copyTo(output)
                                }
                            }
                        } catch (e: Exception) {
                            // A drop mid-copy leaves no truncated file for the next attempt to
                            // take as cached.
                            cacheFile.delete()
                            connection.disconnect()
                            throw e
                        }
                        Log.d(TAG, "Image downloaded and cached: ${cacheFile.absolutePath}")
                        return@withContext cacheFile
                    } else {
                        Log.e(TAG, "HTTP error code: $responseCode for URL: $imageUrl")
                        connection.disconnect()
                        // On the last attempt a bad status returns null at once, skipping the
                        // sleep below.
                        if (retryCount >= maxRetries - 1) {
                            return@withContext null
                        }
                    }
                } catch (e: Exception) {
                    // Any exception falls through to the retry counter, just like a bad status.
                    Log.e(TAG, "Error downloading image from $imageUrl (attempt ${retryCount + 1}): ${e.message}", e)
                }
                // Three attempts in all, so the longest wait is 2 s plus 4 s between them.
                retryCount++
                if (retryCount < maxRetries) {
                    // Linear backoff between attempts: 2s, then 4s
                    Thread.sleep(retryCount * 2000L)
                }
            }
            
            // Reached only when the final attempt threw instead of getting a status.
            Log.e(TAG, "Failed to download image from $imageUrl after $maxRetries attempts")
            return@withContext null
        }
    }

    /**
     * Downloads all wallpaper layers (F, T, VT) for a wallpaper
     * @param wallpaper The DatabaseWallpaper containing URLs
     * @param forceDownload Whether to force download even if files exist
     * @return WallpaperLayers object with local file paths, or null if failed
     */
    suspend fun downloadWallpaperLayers(wallpaper: DatabaseWallpaper, forceDownload: Boolean = false): WallpaperLayers? {
        return withContext(Dispatchers.IO) {
            try {
                Log.d(TAG, "Downloading layers for wallpaper: ${wallpaper.wallpaperName}, forceDownload: $forceDownload")
                
                // Layers download one after another, each with its own retries. If any layer fails
                // the result is null, but layers that succeeded stay cached.
                val layerF = downloadAndCacheImage(wallpaper.wallpaperFUrl, forceDownload)
                val layerT = downloadAndCacheImage(wallpaper.wallpaperTUrl, forceDownload)
                val layerVt = downloadAndCacheImage(wallpaper.wallpaperVtUrl, forceDownload)
                
                if (layerF != null && layerT != null && layerVt != null) {
                    Log.d(TAG, "All layers downloaded successfully for wallpaper: ${wallpaper.wallpaperName}")
                    WallpaperLayers(layerF, layerT, layerVt)
                } else {
                    Log.e(TAG, "Failed to download some layers for wallpaper: ${wallpaper.wallpaperName}")
                    null
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error downloading wallpaper layers: ${e.message}", e)
                null
            }
        }
    }

    /**
     * Gets a cached image file if it exists
     * @param imageUrl The URL of the image
     * @return File object if cached, null otherwise
     */
    fun getCachedImage(imageUrl: String): File? {
        val fileName = imageUrl.removePrefix("https://wallpapers.example/").replace("/", "_").replace("\\", "_")
        val cacheFile = File(cacheDir, fileName)
        Log.d(TAG, "Looking for cached image: ${cacheFile.absolutePath}, exists: ${cacheFile.exists()}")
        return if (cacheFile.exists()) cacheFile else null
    }

    /**
     * Checks if an image needs to be re-downloaded based on modification date
     * @param imageUrl The URL of the image
     * @param modificationDate The modification date from database
     * @return True if image needs to be re-downloaded
     */
    fun needsRedownload(imageUrl: String, modificationDate: Date?): Boolean {
        val cachedFile = getCachedImage(imageUrl)
        if (cachedFile == null) {
            Log.d(TAG, "No cached file found for $imageUrl, needs download")
            return true // File doesn't exist, need to download
        }
        
        if (modificationDate == null) {
            Log.d(TAG, "No modification date provided for $imageUrl, keeping cached file")
            return false // No modification date available, keep existing file
        }
        
        // Compare file modification time with database modification date
        // Convert file timestamp (milliseconds) to Date object for comparison
        val cachedFileLastModified = Date(cachedFile.lastModified())
        // after() is strict: equal timestamps keep the cache. lastModified() returns 0 when it
        // can't be read, so any later date then forces a download.
        val needsUpdate = modificationDate.after(cachedFileLastModified)
        Log.d(TAG, "Cache check for $imageUrl:")
        Log.d(TAG, "  Cached file timestamp: $cachedFileLastModified (${cachedFile.lastModified()})")
        Log.d(TAG, "  Database modification: $modificationDate (${modificationDate.time})")
        Log.d(TAG, "  Time difference: ${modificationDate.time - cachedFile.lastModified()} ms")
        Log.d(TAG, "  Needs update: $needsUpdate")
        return needsUpdate
    }

    /**
     * Clears the image cache directory
     */
    fun clearCache() {
        try {
            // listFiles() returns null if the directory is missing, and then nothing is deleted.
            // Subdirectories are left in place.
            cacheDir.listFiles()?.forEach { file ->
                if (file.isFile) {
                    file.delete()
                }
            }
            Log.d(TAG, "Cache cleared successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Error clearing cache: ${e.message}", e)
        }
    }

    /**
     * Gets the total size of cached images in bytes
     */
    fun getCacheSize(): Long {
        return try {
            // Counts only top-level files; a missing directory yields 0.
            cacheDir.listFiles()?.sumOf { file ->
                if (file.isFile) file.length() else 0L
            } ?: 0L
        } catch (e: Exception) {
            Log.e(TAG, "Error calculating cache size: ${e.message}", e)
            0L
        }
    }
}
