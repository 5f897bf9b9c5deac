/*
 * Wraps a database service and an image download manager so that each list of wallpaper records
 * comes back only after its preview images have been checked against the cache. Every fetch method
 * reads the records on the IO dispatcher, then walks them one at a time. For each record it asks
 * the manager whether the cached preview is stale for the record's modification date, then
 * downloads it with that flag. Each record is kept in the result whether or not its preview
 * arrived. Layer downloads, cache lookups, cache clearing and cache size all go through the same
 * manager instance, so they all see one shared cache.
 */
package com.torrezo.livewallpaperbyha

import android.content.Context
import android.util.Log
import com.torrezo.livewallpaperbyha.DatabaseServiceFetchHotWallpapers.fetchHotWallpapers
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The context is not stored as a property; it is only handed to ImageDownloadManager when that
 * field is built.
 */
class WallpaperRepository(
    context: Context
) {

    /**
     * Built once per repository, so every fetch, increment and category call in this class goes
     * through this single instance.
     */
    private val databaseService = DatabaseService()
    /**
     * Holds the cache that the fetch and layer methods fill. getCachedPreviewImage,
     * clearImageCache and getCacheSize act on that same cache, so clearing it affects what every
     * other method here finds.
     */
    private val imageDownloadManager = ImageDownloadManager(context)

    companion object {
        private const val TAG = "WallpaperRepository"
    }

    /**
     * Fetch wallpapers from database and download their preview images
     */
    suspend fun fetchWallpapersWithPreviews(
        lastAppUsageTime: Long = 0L,
        deviceType: String? = null
    ): Pair<List<DatabaseWallpaper>, Int> = withContext(Dispatchers.IO) {
        // The outer try covers only failures outside the per-wallpaper loop, such as
        // fetchWallpapers throwing. Those are logged and rethrown, while errors for a single
        // wallpaper are caught inside the loop and never reach here.
        try {
            Log.d(TAG, "Starting to fetch wallpapers with previews")
            
            // Fetch wallpapers from database (with device type filter)
            val wallpapers = databaseService.fetchWallpapers(deviceType)
            Log.d(TAG, "Fetched ${wallpapers.size} wallpapers from database${if (deviceType != null) " (filtered by $deviceType)" else ""}")
            
            // An empty result skips the download loop entirely and reports zero new wallpapers.
            if (wallpapers.isEmpty()) {
                Log.w(TAG, "No wallpapers returned from database service")
                return@withContext Pair(emptyList(), 0)
            }
            
            // Download preview images one after another
            val wallpapersWithPreviews = mutableListOf<DatabaseWallpaper>()
            // These counters only feed the summary logs. After the loop, successCount plus
            // failCount equals the number of wallpapers processed.
            var successCount = 0
            var failCount = 0
            // Counted before the download is attempted, so a wallpaper whose preview fails still
            // adds to the new count returned in the Pair.
            var newWallpapersCount = 0
            
            // Runs one wallpaper at a time, with no parallel downloads, and each iteration has its
            // own try. A failure on one wallpaper neither stops the rest nor drops that wallpaper,
            // so the output keeps the input's order and size.
            wallpapers.forEachIndexed { index, wallpaper ->
                try {
                    Log.d(TAG, "Processing wallpaper ${index + 1}/${wallpapers.size}: ${wallpaper.wallpaperName}")
                    Log.d(TAG, "Preview URL: ${wallpaper.previewUrl}")
                    
                    // Check if this wallpaper is new (created or modified after last app usage)
                    val isNewWallpaper = if (lastAppUsageTime > 0L) {
                        // A missing date becomes 0, which can never exceed a positive
                        // lastAppUsageTime, so null dates never mark a wallpaper as new. For
                        // example, with lastAppUsageTime 1000, createdDate null and
                        // modificationDate 1500, created is false, modified is true, and the
                        // wallpaper counts as new.
                        val createdAfterLastUsage = (wallpaper.createdDate?.time ?: 0L) > lastAppUsageTime
                        val modifiedAfterLastUsage = (wallpaper.modificationDate?.time ?: 0L) > lastAppUsageTime
                        createdAfterLastUsage || modifiedAfterLastUsage
                    } else {
                        // With the default lastAppUsageTime of 0, no wallpaper is counted as new,
                        // so the second element of the returned Pair is 0.
                        false // No last usage time means no comparison possible
                    }
                    
                    if (isNewWallpaper) {
                        newWallpapersCount++
                        Log.d(TAG, "New wallpaper detected: ${wallpaper.wallpaperName}")
                    }
                    
                    // Check if image needs to be redownloaded based on modification date
                    val needsRedownload = imageDownloadManager.needsRedownload(wallpaper.previewUrl, wallpaper.modificationDate)
                    
                    Log.d(TAG, "Wallpaper ${wallpaper.wallpaperName}: isNew=$isNewWallpaper, needsRedownload=$needsRedownload")
                    
                    // The staleness check above decides forceDownload. A record whose modification
                    // date makes the cached preview stale is downloaded again rather than served
                    // from the cache the manager keeps.
                    val downloadedImage = imageDownloadManager.downloadAndCacheImage(
                        imageUrl = wallpaper.previewUrl,
                        forceDownload = needsRedownload
                    )
                    // Both branches add the wallpaper; only the counter and the log level differ.
                    // A null result therefore costs the caller nothing but a missing preview.
                    if (downloadedImage != null) {
                        Log.d(TAG, "Preview downloaded successfully for wallpaper: ${wallpaper.wallpaperName}")
                        successCount++
                        wallpapersWithPreviews.add(wallpaper)
                    } else {
                        Log.w(TAG, "Failed to download preview for wallpaper: ${wallpaper.wallpaperName}")
                        failCount++
                        // Still add the wallpaper even if preview download fails
                        wallpapersWithPreviews.add(wallpaper)
                    }
                } catch (e: Exception) {
                    // The catch also counts as a failure and still keeps the wallpaper, matching
                    // the null-download branch above.
                    Log.e(TAG, "Error processing wallpaper ${wallpaper.wallpaperName}: ${e.message}", e)
                    failCount++
                    // Still add the wallpaper even if preview download fails
                    wallpapersWithPreviews.add(wallpaper)
                }
            }
            
            Log.d(TAG, "Preview download summary: $successCount successful, $failCount failed")
            Log.d(TAG, "New wallpapers count: $newWallpapersCount")
            Log.d(TAG, "Returning ${wallpapersWithPreviews.size} wallpapers (all wallpapers, regardless of preview download status)")
            // The first element holds all fetched wallpapers in database order; the second is the
            // number judged new against lastAppUsageTime.
            Pair(wallpapersWithPreviews, newWallpapersCount)
            
        } catch (e: Exception) {
            Log.e(TAG, "Error fetching wallpapers with previews: ${e.message}", e)
            // Rethrown after logging, so callers must handle database errors themselves; no
            // partial list is returned.
            throw e
        }
    }

    /**
     * Fetch hot wallpapers from database and download their preview images
     */
    suspend fun fetchHotWallpapersWithPreviews(
        deviceType: String? = null
    ): List<DatabaseWallpaper> = withContext(Dispatchers.IO) {
        // Same flow as fetchWallpapersWithPreviews, but it reads through fetchHotWallpapers and
        // returns only the list, with no new-wallpaper count.
        try {
            Log.d(TAG, "Starting to fetch hot wallpapers with previews")
            
            // Fetch hot wallpapers from database (with device type filter)
            val wallpapers = databaseService.fetchHotWallpapers(deviceType)
            Log.d(TAG, "Fetched ${wallpapers.size} hot wallpapers from database${if (deviceType != null) " (filtered by $deviceType)" else ""}")
            
            // An empty hot list returns early without touching the download manager.
            if (wallpapers.isEmpty()) {
                Log.w(TAG, "No hot wallpapers returned from database service")
                return@withContext emptyList()
            }
            
            // Download preview images one after another
            val wallpapersWithPreviews = mutableListOf<DatabaseWallpaper>()
            var successCount = 0
            var failCount = 0
            
            // Sequential, with a try per item, so every hot wallpaper stays in the result in its
            // original order even when its preview fails.
            wallpapers.forEachIndexed { index, wallpaper ->
                try {
                    Log.d(TAG, "Processing hot wallpaper ${index + 1}/${wallpapers.size}: ${wallpaper.wallpaperName}")
                    Log.d(TAG, "Preview URL: ${wallpaper.previewUrl}")
                    
                    // Check if image needs to be redownloaded based on modification date
                    val needsRedownload = imageDownloadManager.needsRedownload(wallpaper.previewUrl, wallpaper.modificationDate)
                    
                    Log.d(TAG, "Hot wallpaper ${wallpaper.wallpaperName}: needsRedownload=$needsRedownload")
                    
                    val downloadedImage = imageDownloadManager.downloadAndCacheImage(
                        imageUrl = wallpaper.previewUrl,
                        forceDownload = needsRedownload
                    )
                    // Success and failure both add the wallpaper; only the counters and logs tell
                    // them apart.
                    if (downloadedImage != null) {
                        Log.d(TAG, "Preview downloaded successfully for hot wallpaper: ${wallpaper.wallpaperName}")
                        successCount++
                        wallpapersWithPreviews.add(wallpaper)
                    } else {
                        Log.w(TAG, "Failed to download preview for hot wallpaper: ${wallpaper.wallpaperName}")
                        failCount++
                        // Still add the wallpaper even if preview download fails
                        wallpapersWithPreviews.add(wallpaper)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error processing hot wallpaper ${wallpaper.wallpaperName}: ${e.message}", e)
                    failCount++
                    // Still add the wallpaper even if preview download fails
                    wallpapersWithPreviews.add(wallpaper)
                }
            }
            
            Log.d(TAG, "Hot wallpaper preview download summary: $successCount successful, $failCount failed")
            Log.d(TAG, "Returning ${wallpapersWithPreviews.size} hot wallpapers (all wallpapers, regardless of preview download status)")
            wallpapersWithPreviews
            
        } catch (e: Exception) {
            Log.e(TAG, "Error fetching hot wallpapers with previews: ${e.message}", e)
            throw e
        }
    }

    /**
     * Fetch popular wallpapers from database and download their preview images
     */
    suspend fun fetchPopularWallpapersWithPreviews(
        deviceType: String? = null
    ): List<DatabaseWallpaper> = withContext(Dispatchers.IO) {
        // Same flow as the hot variant, reading fetchPopularWallpapers; errors from that call are
        // logged and rethrown below.
        try {
            Log.d(TAG, "Starting to fetch popular wallpapers with previews")
            
            // Fetch popular wallpapers from database (with device type filter)
            val wallpapers = databaseService.fetchPopularWallpapers(deviceType)
            Log.d(TAG, "Fetched ${wallpapers.size} popular wallpapers from database${if (deviceType != null) " (filtered by $deviceType)" else ""}")
            
            if (wallpapers.isEmpty()) {
                Log.w(TAG, "No popular wallpapers returned from database service")
                return@withContext emptyList()
            }
            
            // Download preview images one after another
            val wallpapersWithPreviews = mutableListOf<DatabaseWallpaper>()
            var successCount = 0
            var failCount = 0
            
            // Each popular wallpaper is checked for staleness, downloaded with that flag, and kept
            // regardless of the outcome.
            wallpapers.forEachIndexed { index, wallpaper ->
                try {
                    Log.d(TAG, "Processing popular wallpaper ${index + 1}/${wallpapers.size}: ${wallpaper.wallpaperName}")
                    Log.d(TAG, "Preview URL: ${wallpaper.previewUrl}")
                    
                    // Check if image needs to be redownloaded based on modification date
                    val needsRedownload = imageDownloadManager.needsRedownload(wallpaper.previewUrl, wallpaper.modificationDate)
                    
                    Log.d(TAG, "Popular wallpaper ${wallpaper.wallpaperName}: needsRedownload=$needsRedownload")
                    
                    val downloadedImage = imageDownloadManager.downloadAndCacheImage(
                        imageUrl = wallpaper.previewUrl,
                        forceDownload = needsRedownload
                    )
                    if (downloadedImage != null) {
                        Log.d(TAG, "Preview downloaded successfully for popular wallpaper: ${wallpaper.wallpaperName}")
                        successCount++
                        wallpapersWithPreviews.add(wallpaper)
                    } else {
                        Log.w(TAG, "Failed to download preview for popular wallpaper: ${wallpaper.wallpaperName}")
                        failCount++
                        // Still add the wallpaper even if preview download fails
                        wallpapersWithPreviews.add(wallpaper)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error processing popular wallpaper ${wallpaper.wallpaperName}: ${e.message}", e)
                    failCount++
                    // Still add the wallpaper even if preview download fails
                    wallpapersWithPreviews.add(wallpaper)
                }
            }
            
            Log.d(TAG, "Popular wallpaper preview download summary: $successCount successful, $failCount failed")
            Log.d(TAG, "Returning ${wallpapersWithPreviews.size} popular wallpapers (all wallpapers, regardless of preview download status)")
            wallpapersWithPreviews
            
        } catch (e: Exception) {
            Log.e(TAG, "Error fetching popular wallpapers with previews: ${e.message}", e)
            throw e
        }
    }

    /**
     * Fetch wallpapers by category from database and download their preview images
     */
    suspend fun fetchWallpapersByCategoryWithPreviews(
        category: String,
        deviceType: String? = null
    ): List<DatabaseWallpaper> = withContext(Dispatchers.IO) {
        // Same flow as the other list fetches, with the category passed through to the database
        // together with the optional device type.
        try {
            Log.d(TAG, "Starting to fetch wallpapers by category with previews: $category")
            
            // Fetch wallpapers by category from database (with device type filter)
            val wallpapers = databaseService.fetchWallpapersByCategory(category, deviceType)
            Log.d(TAG, "Fetched ${wallpapers.size} wallpapers by category '$category' from database${if (deviceType != null) " (filtered by $deviceType)" else ""}")
            
            // An empty category result returns an empty list rather than throwing.
            if (wallpapers.isEmpty()) {
                Log.w(TAG, "No wallpapers returned from database service for category: $category")
                return@withContext emptyList()
            }
            
            // Download preview images one after another
            val wallpapersWithPreviews = mutableListOf<DatabaseWallpaper>()
            var successCount = 0
            var failCount = 0
            
            // Processed one by one, with failures kept in the list like the other fetch methods.
            wallpapers.forEachIndexed { index, wallpaper ->
                try {
                    Log.d(TAG, "Processing category-filtered wallpaper ${index + 1}/${wallpapers.size}: ${wallpaper.wallpaperName}")
                    Log.d(TAG, "Preview URL: ${wallpaper.previewUrl}")
                    
                    // Check if image needs to be redownloaded based on modification date
                    val needsRedownload = imageDownloadManager.needsRedownload(wallpaper.previewUrl, wallpaper.modificationDate)
                    
                    Log.d(TAG, "Category-filtered wallpaper ${wallpaper.wallpaperName}: needsRedownload=$needsRedownload")
                    
                    val downloadedImage = imageDownloadManager.downloadAndCacheImage(
                        imageUrl = wallpaper.previewUrl,
                        forceDownload = needsRedownload
                    )
                    if (downloadedImage != null) {
                        Log.d(TAG, "Preview downloaded successfully for category-filtered wallpaper: ${wallpaper.wallpaperName}")
                        successCount++
                        wallpapersWithPreviews.add(wallpaper)
                    } else {
                        Log.w(TAG, "Failed to download preview for category-filtered wallpaper: ${wallpaper.wallpaperName}")
                        failCount++
                        // Still add the wallpaper even if preview download fails
                        wallpapersWithPreviews.add(wallpaper)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error processing category-filtered wallpaper ${wallpaper.wallpaperName}: ${e.message}", e)
                    failCount++
                    // Still add the wallpaper even if preview download fails
                    wallpapersWithPreviews.add(wallpaper)
                }
            }
            
            Log.d(TAG, "Category-filtered wallpaper preview download summary: $successCount successful, $failCount failed")
            Log.d(TAG, "Returning ${wallpapersWithPreviews.size} category-filtered wallpapers (all wallpapers, regardless of preview download status)")
            wallpapersWithPreviews
            
        } catch (e: Exception) {
            Log.e(TAG, "Error fetching wallpapers by category with previews: ${e.message}", e)
            throw e
        }
    }

    /**
     * Download all layers for a wallpaper
     */
    suspend fun downloadWallpaperLayers(wallpaper: DatabaseWallpaper): WallpaperLayers? {
        // Not wrapped in withContext(Dispatchers.IO), unlike the list fetches, so it runs on
        // whatever dispatcher the caller uses. Any exception becomes a null result instead of
        // being rethrown.
        return try {
            Log.d(TAG, "Downloading layers for wallpaper: ${wallpaper.wallpaperName}")
            
            // Check if layers need redownload based on modification date
            val needsRedownloadF = imageDownloadManager.needsRedownload(wallpaper.wallpaperFUrl, wallpaper.modificationDate)
            val needsRedownloadT = imageDownloadManager.needsRedownload(wallpaper.wallpaperTUrl, wallpaper.modificationDate)
            val needsRedownloadVt = imageDownloadManager.needsRedownload(wallpaper.wallpaperVtUrl, wallpaper.modificationDate)
            
            // The three layers share one flag: if any single layer is stale, forceDownload is true
            // for the whole set. For example, F false, T true and VT false gives true.
            val forceDownload = needsRedownloadF || needsRedownloadT || needsRedownloadVt
            Log.d(TAG, "Layer update check for ${wallpaper.wallpaperName}: F=$needsRedownloadF, T=$needsRedownloadT, VT=$needsRedownloadVt, forceDownload=$forceDownload")
            
            val layers = imageDownloadManager.downloadWallpaperLayers(wallpaper, forceDownload)
            
            // Both branches return layers unchanged; the split exists only to log success or
            // failure, so a null from the manager passes straight to the caller.
            if (layers != null) {
                Log.d(TAG, "Successfully downloaded all layers for wallpaper: ${wallpaper.wallpaperName}")
                layers
            } else {
                Log.e(TAG, "Failed to download layers for wallpaper: ${wallpaper.wallpaperName}")
                layers
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error downloading wallpaper layers: ${e.message}", e)
            null
        }
    }

    /**
     * Download only the F layer for a wallpaper
     */
    suspend fun downloadWallpaperLayerF(wallpaper: DatabaseWallpaper): File? {
        // Checks only the F layer URL against the modification date and downloads just that one
        // file, using the same per-URL call as the preview downloads.
        return try {
            Log.d(TAG, "Downloading layer F for wallpaper: ${wallpaper.wallpaperName}")
            
            // Check if layer F needs redownload based on modification date
            val needsRedownload = imageDownloadManager.needsRedownload(wallpaper.wallpaperFUrl, wallpaper.modificationDate)
            Log.d(TAG, "Layer F update check for ${wallpaper.wallpaperName}: needsUpdate=$needsRedownload")
            
            val layerF = imageDownloadManager.downloadAndCacheImage(wallpaper.wallpaperFUrl, forceDownload = needsRedownload)
            
            // A null from the manager is returned as is after an error log, so callers see the
            // same null for a failed download as for a caught exception.
            if (layerF != null) {
                Log.d(TAG, "Successfully downloaded layer F for wallpaper: ${wallpaper.wallpaperName}")
                layerF
            } else {
                Log.e(TAG, "Failed to download layer F for wallpaper: ${wallpaper.wallpaperName}")
                layerF
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error downloading wallpaper layer F: ${e.message}", e)
            null
        }
    }

    /**
     * Get cached preview image
     */
    fun getCachedPreviewImage(wallpaper: DatabaseWallpaper): File? {
        // Looked up by previewUrl, the same URL the fetch methods pass to downloadAndCacheImage.
        return imageDownloadManager.getCachedImage(wallpaper.previewUrl)
    }

    /**
     * Clear image cache
     */
    fun clearImageCache() {
        imageDownloadManager.clearCache()
    }
    
    /**
     * Increment viewed count for a wallpaper
     */
    suspend fun incrementViewedCount(wallpaper: DatabaseWallpaper): Boolean {
        // Calls the database with wallpaperIdNr. It returns false both when the service reports
        // failure and when it throws, so callers cannot tell the two apart.
        return try {
            Log.d(TAG, "Incrementing viewed count for wallpaper: ${wallpaper.wallpaperName} (ID: ${wallpaper.wallpaperIdNr})")
            val result = databaseService.incrementViewedCount(wallpaper.wallpaperIdNr)
            if (result) {
                Log.d(TAG, "Successfully incremented viewed count for wallpaper: ${wallpaper.wallpaperName}")
            } else {
                Log.w(TAG, "Failed to increment viewed count for wallpaper: ${wallpaper.wallpaperName}")
            }
            result
        } catch (e: Exception) {
            Log.e(TAG, "Error incrementing viewed count for wallpaper ${wallpaper.wallpaperName}: ${e.message}", e)
            false
        }
    }

    /**
     * Fetch categories with their wallpaper counts
     */
    suspend fun fetchCategoriesWithCounts(): Map<String, Int> = withContext(Dispatchers.IO) {
        // There is no try here, so any exception from fetchCategoriesWithCounts reaches the
        // caller, unlike incrementViewedCount, which turns errors into false.
        return@withContext databaseService.fetchCategoriesWithCounts()
    }

    /**
     * Get cache size
     */
    fun getCacheSize(): Long {
        // Not a suspend function, so the size is computed on the calling thread.
        return imageDownloadManager.getCacheSize()
    }
}
