/*
 * Shows a preview of one wallpaper passed in the launching intent and lets the user apply it as a
 * live wallpaper. onCreate applies the saved theme, reads the wallpaper extra, wires the preview
 * view's two buttons and starts loading; without the extra the screen closes at once. Loading
 * picks the video or image path from the URL extensions, downloads files on an IO coroutine
 * through WallpaperRepository, and hands the result to InteractivePreviewView on the main thread.
 * Applying downloads the layers again, passes them to the view, sets a preference flag and opens
 * the system live-wallpaper chooser for the matching service. Lifecycle calls reach the preview
 * view only once it has been assigned.
 */
package com.torrezo.livewallpaperbyha

import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.drawable.Animatable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PreviewActivity : AppCompatActivity() {

    private lateinit var interactivePreviewView: InteractivePreviewView
    private lateinit var loadingAnimationImageView: ImageView
    /**
     * Stays null only when the intent has no "wallpaper" extra, in which case onCreate finishes;
     * later methods still reach it through ?.let.
     */
    private var selectedWallpaper: DatabaseWallpaper? = null

    /**
     * Created on first access, and the directory is made then if absent; only the video path uses
     * it, for the placeholder file.
     */
    private val wallpaperCacheDir: File by lazy {
        File(applicationContext.cacheDir, "wallpaper_images").apply { if (!exists()) mkdirs() }
    }

    override fun attachBaseContext(newBase: Context?) {
        // The base context is swapped for a locale-adjusted one before any resources are resolved;
        // a null base is passed on as null.
        super.attachBaseContext(newBase?.let { ContextUtils.updateLocale(it) })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before setContentView, because setTheme only affects views inflated after it.
        applyTheme()
        setContentView(R.layout.activity_preview)

        selectedWallpaper = intent.getParcelableExtra("wallpaper")
        if (selectedWallpaper == null) {
            Toast.makeText(this, R.string.no_wallpaper_selected, Toast.LENGTH_SHORT).show()
            finish()
            return
        }

        interactivePreviewView = findViewById(R.id.interactivePreviewView)
        loadingAnimationImageView = findViewById(R.id.loadingAnimationImageView)

        setupPreviewButtonListeners()
        loadWallpaperForPreview()
    }

    private fun applyTheme() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // A missing or null stored value falls back to "system"; any other unknown string matches
        // no branch below and leaves the manifest theme in place.
        val appTheme = prefs.getString("app_theme", "system") ?: "system"
        val oledDarkMode = prefs.getBoolean("oled_dark_mode", false)

        when (appTheme) {
            "system" -> {
                // Example: system night mode on and oled_dark_mode true selects the OLED dark
                // theme; night mode undefined falls to the else branch and uses the light theme.
                when (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                    Configuration.UI_MODE_NIGHT_YES -> {
                        if (oledDarkMode) setTheme(R.style.Theme_LiveWallpaperbyHA_OLEDDark) else setTheme(R.style.Theme_LiveWallpaperbyHA_StandardDark)
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                    }
                    Configuration.UI_MODE_NIGHT_NO -> {
                        setTheme(R.style.Theme_LiveWallpaperbyHA_Light)
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                    }
                    else -> {
                        setTheme(R.style.Theme_LiveWallpaperbyHA_Light)
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                    }
                }
                // Whatever the inner branch set, the default night mode ends at follow-system in
                // this case.
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            }
            "dark" -> {
                if (oledDarkMode) setTheme(R.style.Theme_LiveWallpaperbyHA_OLEDDark) else setTheme(R.style.Theme_LiveWallpaperbyHA_StandardDark)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
            "light" -> {
                setTheme(R.style.Theme_LiveWallpaperbyHA_Light)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
        }
    }

    private fun setupPreviewButtonListeners() {
        // The view owns the buttons; these callbacks route its clicks to handleSetWallpaper and
        // openSettings.
        interactivePreviewView.setOnSetWallpaperClickListener(object : InteractivePreviewView.OnSetWallpaperClickListener {
            override fun onSetWallpaperClicked() { handleSetWallpaper() }
        })
        interactivePreviewView.setOnSettingsClickListener(object : InteractivePreviewView.OnSettingsClickListener {
            override fun onSettingsClicked() { openSettings() }
        })
    }

    private fun loadWallpaperForPreview() {
        // The view-count update runs in a new, unscoped coroutine, so it is not cancelled when
        // this activity is destroyed.
        selectedWallpaper?.let { wallpaper ->
            val wallpaperRepository = WallpaperRepository(this)
            // Increment viewed count
            CoroutineScope(Dispatchers.IO).launch {
                wallpaperRepository.incrementViewedCount(wallpaper)
            }

            Toast.makeText(this, R.string.loading_preview, Toast.LENGTH_SHORT).show()
            // Shown here and hidden in every success, null and exception branch of both loaders.
            showLoadingAnimation()

            val isVideoWallpaper = isVideoWallpaper(wallpaper)
            Log.d("PreviewActivity", "Wallpaper type check: ${wallpaper.wallpaperName}, isVideo=$isVideoWallpaper")

            if (isVideoWallpaper) {
                loadVideoWallpaperPreview(wallpaper)
            } else {
                loadImageWallpaperPreview(wallpaper)
            }
        }
    }

    /**
     * Any of the three URLs ending in a listed extension makes it a video; example: a
     * wallpaperTUrl ending ".MP4" lowercases to ".mp4" and returns true, while a URL with a query
     * string after the extension does not match.
     */
    private fun isVideoWallpaper(wallpaper: DatabaseWallpaper): Boolean {
        val videoExtensions = listOf(".mp4", ".webm", ".mkv", ".avi", ".mov")
        val wallpaperFUrl = wallpaper.wallpaperFUrl.lowercase()
        val wallpaperTUrl = wallpaper.wallpaperTUrl.lowercase()
        val wallpaperVtUrl = wallpaper.wallpaperVtUrl.lowercase()
        return videoExtensions.any { ext ->
            wallpaperFUrl.endsWith(ext) || wallpaperTUrl.endsWith(ext) || wallpaperVtUrl.endsWith(ext)
        }
    }

    private fun loadVideoWallpaperPreview(wallpaper: DatabaseWallpaper) {
        val wallpaperRepository = WallpaperRepository(this)
        // lifecycleScope cancels the work when the activity is destroyed; the download runs on IO
        // and a child coroutine on Main touches the views.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // Only layer F is fetched for videos; the other two layer slots are filled with a
                // placeholder below.
                val videoFile = wallpaperRepository.downloadWallpaperLayerF(wallpaper)
                launch(Dispatchers.Main) {
                    hideLoadingAnimation()
                    if (videoFile != null) {
                        // createNewFile leaves an existing file untouched, so the same zero-length
                        // file is reused for both remaining layers on every load.
                        val emptyTempFile = File(wallpaperCacheDir, "empty.png").apply { createNewFile() }
                        val wallpaperLayers = WallpaperLayers(videoFile, emptyTempFile, emptyTempFile)
                        interactivePreviewView.setWallpaperLayersForPreviewOnly(wallpaperLayers)
                        // Called after the layers are set so the view picks up the current
                        // settings for the new content.
                        interactivePreviewView.refreshPreferences()
                        Log.d("PreviewActivity", "Video wallpaper loaded for preview: ${wallpaper.wallpaperName}")
                        Toast.makeText(this@PreviewActivity, R.string.preview_ready, Toast.LENGTH_SHORT).show()
                    } else {
                        Log.e("PreviewActivity", "Failed to download video wallpaper")
                        Toast.makeText(this@PreviewActivity, R.string.failed_load_preview, Toast.LENGTH_SHORT).show()
                        // A null download leaves nothing to show, so the screen closes instead of
                        // staying on the loading state.
                        finish()
                    }
                }
            } catch (e: Exception) {
                Log.e("PreviewActivity", "Error loading video wallpaper preview", e)
                launch(Dispatchers.Main) {
                    hideLoadingAnimation()
                    Toast.makeText(this@PreviewActivity, R.string.error_loading_preview, Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
        }
    }

    /**
     * The image path fetches all layers through downloadWallpaperLayers rather than layer F alone.
     */
    private fun loadImageWallpaperPreview(wallpaper: DatabaseWallpaper) {
        val wallpaperRepository = WallpaperRepository(this)
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val wallpaperLayers = wallpaperRepository.downloadWallpaperLayers(wallpaper)
                launch(Dispatchers.Main) {
                    hideLoadingAnimation()
                    if (wallpaperLayers != null) {
                        interactivePreviewView.setWallpaperLayersForPreviewOnly(wallpaperLayers)
                        interactivePreviewView.refreshPreferences()
                        Log.d("PreviewActivity", "Image wallpaper layers loaded for preview")
                        Toast.makeText(this@PreviewActivity, R.string.preview_ready, Toast.LENGTH_SHORT).show()
                    } else {
                        Log.e("PreviewActivity", "Failed to download image wallpaper layers")
                        Toast.makeText(this@PreviewActivity, R.string.failed_load_preview, Toast.LENGTH_SHORT).show()
                        finish()
                    }
                }
            } catch (e: Exception) {
                Log.e("PreviewActivity", "Error loading image wallpaper preview", e)
                launch(Dispatchers.Main) {
                    hideLoadingAnimation()
                    Toast.makeText(this@PreviewActivity, R.string.error_loading_preview, Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
        }
    }

    private fun handleSetWallpaper() {
        selectedWallpaper?.let { wallpaper ->
            val wallpaperRepository = WallpaperRepository(this)
            // Decided before the coroutine so the chooser opens the service that matches this
            // wallpaper's type.
            val isVideoWallpaper = isVideoWallpaper(wallpaper)
            lifecycleScope.launch(Dispatchers.IO) {
                try {
                    // Downloads independently of the preview loaders, so applying does not depend
                    // on the preview having finished.
                    val wallpaperLayers = wallpaperRepository.downloadWallpaperLayers(wallpaper)
                    launch(Dispatchers.Main) {
                        if (wallpaperLayers != null) {
                            // Unlike the preview-only setter used while loading, this setter is
                            // the one called just before the wallpaper is applied.
                            interactivePreviewView.setWallpaperLayersFromFiles(wallpaperLayers)
                            val prefs = PreferenceManager.getDefaultSharedPreferences(this@PreviewActivity)
                            // The flag is written with apply(), which updates the in-memory
                            // preferences immediately and writes to disk in the background, before
                            // the chooser starts.
                            prefs.edit().putBoolean("wallpaper_apply_now", true).apply()

                            val serviceName = if (isVideoWallpaper) {
                                ComponentName(this@PreviewActivity, MyVideoWallpaperService::class.java)
                            } else {
                                ComponentName(this@PreviewActivity, MyImageWallpaperService::class.java)
                            }

                            // ACTION_CHANGE_LIVE_WALLPAPER with EXTRA_LIVE_WALLPAPER_COMPONENT
                            // opens the system preview for that specific service instead of the
                            // general picker.
                            val intent = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER).apply {
                                putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, serviceName)
                            }
                            startActivity(intent)

                        Toast.makeText(this@PreviewActivity, R.string.setting_wallpaper, Toast.LENGTH_SHORT).show()
                            Log.d("PreviewActivity", "Wallpaper config saved. Starting service chooser for ${serviceName.className}")
                        // Finishing after startActivity returns the user to the previous screen
                        // once the chooser closes.
                        finish()
                        } else {
                            // Unlike the loaders, failures here do not finish the activity, so the
                            // user can press the button again.
                            Log.e("PreviewActivity", "Failed to download wallpaper layers for setting.")
                            Toast.makeText(this@PreviewActivity, R.string.failed_save_wallpaper, Toast.LENGTH_SHORT).show()
                        }
                    }
                } catch (e: Exception) {
                    Log.e("PreviewActivity", "Error setting wallpaper", e)
                    launch(Dispatchers.Main) {
                        Toast.makeText(this@PreviewActivity, R.string.error_setting_wallpaper, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    private fun openSettings() {
        val intent = Intent(this, SettingsActivity::class.java)
        // The "from_preview" extra is set to true before SettingsActivity is started.
        intent.putExtra("from_preview", true)
        startActivity(intent)
    }

    /**
     * The isInitialized guards matter because onCreate can finish before the view is looked up,
     * yet the lifecycle callbacks still run.
     */
    override fun onResume() { super.onResume(); if (::interactivePreviewView.isInitialized) interactivePreviewView.onResume() }
    override fun onPause() { super.onPause(); if (::interactivePreviewView.isInitialized) interactivePreviewView.onPause() }
    override fun onDestroy() { super.onDestroy(); if (::interactivePreviewView.isInitialized) interactivePreviewView.onDestroy() }

    private fun showLoadingAnimation() {
        loadingAnimationImageView.visibility = View.VISIBLE
        (loadingAnimationImageView.drawable as? Animatable)?.start()
    }

    private fun hideLoadingAnimation() {
        loadingAnimationImageView.visibility = View.GONE
        (loadingAnimationImageView.drawable as? Animatable)?.stop()
    }

    /**
     * finish is called again after the default back handling.
     */
    override fun onBackPressed() { super.onBackPressed(); finish() }
}
