/*
 * Shows a three-column grid of wallpapers and opens a preview screen for a tapped item. The user
 * switches the grid between recent, hot, popular and category lists from a bottom navigation bar.
 * onCreate applies the saved theme, binds the views, builds the adapter and selects the Recent
 * tab. Each tab's loader shows a downloading panel, fetches from WallpaperRepository on
 * Dispatchers.IO, then on the main thread refills the shared databaseWallpapers list and hands it
 * to the adapter, falling back to two built-in test entries when a fetch returns nothing.
 * Scrolling hides and shows the navigation bar, and a local broadcast or onResume refreshes the
 * interactive preview's preferences.
 */
package com.torrezo.livewallpaperbyha

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlin.math.abs

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {
    companion object {
        // Static variables to hold pre-loaded wallpapers
        var preLoadedWallpapers: List<DatabaseWallpaper>? = null
        /**
         * Shown in the new-wallpapers toast when the Recent tab uses the pre-loaded list; 0 or
         * less shows no toast.
         */
        var newWallpapersCount: Int = 0
        /**
         * Read together with preLoadedWallpapers: only when this is true and the list is non-null
         * does the Recent tab skip its fetch. The hot, popular and category loaders check the same
         * pair but only log it, then fetch anyway. Nothing in this class clears these fields, so
         * while they stay set every Recent selection reuses the same list and repeats the toast.
         */
        var wallpapersPreLoaded: Boolean = false
    }

    /**
     * Panel that replaces the grid while a fetch runs; showDownloadingIndicator and
     * hideDownloadingIndicator always toggle it opposite to wallpaperRecyclerView.
     */
    private lateinit var downloadingLayout: LinearLayout

    /**
     * Text set by showDownloadingIndicator, which defaults to Downloading... when no message is
     * passed; every loader here passes a string resource instead.
     */
    private lateinit var downloadingText: TextView

    private lateinit var downloadingProgress: ProgressBar

    /**
     * Overlay shown as soon as a grid item is tapped and hidden again in onResume, so it covers
     * the grid until PreviewActivity takes over and is gone when the user comes back.
     */
    private lateinit var previewLoadingLayout: LinearLayout

    /**
     * Only its visibility is checked here: the broadcast receiver and onResume call
     * refreshPreferences on it only while it is VISIBLE.
     */
    private lateinit var interactivePreviewView: InteractivePreviewView

    private lateinit var mainLayout: ConstraintLayout

    /**
     * Bottom bar that hideNavigationBar slides out by its own height and showNavigationBar slides
     * back; it is also hidden while the downloading panel shows.
     */
    private lateinit var navigationBar: LinearLayout

    /**
     * The four tab views are told apart by their view id in setActiveNavItem, not by object
     * identity.
     */
    private lateinit var navRecent: LinearLayout

    private lateinit var navHot: LinearLayout

    private lateinit var navPopular: LinearLayout

    private lateinit var navCategory: LinearLayout

    private lateinit var wallpaperRecyclerView: RecyclerView

    /**
     * Public and lateinit: assigned in onCreate before any loader runs, so every updateWallpapers
     * call below comes after it exists; reading it before onCreate throws
     * UninitializedPropertyAccessException.
     */
    lateinit var wallpaperAdapter: WallpaperAdapter

    /**
     * Public and assigned in onCreate; every fetch in this class goes through it.
     */
    lateinit var wallpaperRepository: WallpaperRepository
    private lateinit var imageDownloadManager: ImageDownloadManager

    /**
     * Set to the tab last tapped, including Category even when its dialog is closed without a
     * choice.
     */
    private var currentNavItem: LinearLayout? = null
    /**
     * Direction of the last accepted scroll. Together with lastScrollY it makes the bar hide once
     * per downward run and show once per upward run, instead of re-animating on every scroll
     * event.
     */
    private var isScrollingDown = false
    /**
     * Vertical offset in pixels at the last scroll event that passed the threshold; smaller events
     * leave it unchanged.
     */
    private var lastScrollY = 0
    /**
     * Compared with each event's dy in pixels: with 10, a 6 px step is ignored and a 12 px step is
     * acted on.
     */
    private val scrollThreshold = 10 // Minimum scroll distance to trigger hide/show

    // Store the current wallpapers and selected wallpaper
    val databaseWallpapers = mutableListOf<DatabaseWallpaper>()
    private var selectedWallpaper: DatabaseWallpaper? = null

    // App usage tracking
    private var lastAppUsageTime: Long = 0
    /**
     * Preference key that updateLastAppUsageTime writes and getLastAppUsageTime reads; the value
     * is epoch milliseconds from System.currentTimeMillis.
     */
    private val PREF_LAST_APP_USAGE = "last_app_usage"

    // BroadcastReceiver to listen for REFRESH_PREVIEW broadcasts
    private val previewRefreshReceiver = object : BroadcastReceiver() {
        // The action is checked again even though the filter already names it. Registered with
        // LocalBroadcastManager in onCreate and unregistered in onDestroy, so it receives only
        // broadcasts sent through that manager inside this process, and only while the activity
        // exists.
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == "com.torrezo.livewallpaperbyha.REFRESH_PREVIEW") {
                Log.d("MainActivity", "Received REFRESH_PREVIEW broadcast")

                // Only refresh if the preview is currently visible
                if (interactivePreviewView.visibility == View.VISIBLE) {
                    // runOnUiThread runs the block at once when already on the main thread and
                    // posts it otherwise, so refreshPreferences always runs on the main thread.
                    runOnUiThread {
                        // Force refresh the preview preferences
                        interactivePreviewView.refreshPreferences()
                        Log.d("MainActivity", "Refreshed preview preferences")
                    }
                } else {
                    Log.d("MainActivity", "Preview not visible, skipping refresh")
                }
            }
        }
    }

    /**
     * Whatever context ContextUtils.updateLocale returns becomes the activity's base context, so
     * every resource lookup, getString included, goes through it; a null base is passed on as
     * null.
     */
    override fun attachBaseContext(newBase: Context?) {
        val context = newBase?.let { ContextUtils.updateLocale(it) }
        super.attachBaseContext(context)
    }

    /**
     * Order matters here. applyTheme must precede setContentView, because a theme set after
     * inflation does not restyle views already created. The adapter must exist before the first
     * loader runs, since loaders call updateWallpapers on it. Both loadWallpapersFromDatabase and
     * setupNavigationBar (which selects Recent) run before updateLastAppUsageTime, so their
     * fetches measure newness against the previous session's stored time.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Apply theme before setContentView
        applyTheme()

        enableEdgeToEdge()
        setContentView(R.layout.activity_main)

        // Initialize repositories
        wallpaperRepository = WallpaperRepository(this)
        imageDownloadManager = ImageDownloadManager(this)

        // Initialize views
        mainLayout = findViewById(R.id.main)
        navigationBar = findViewById(R.id.navigationBar)
        navRecent = findViewById(R.id.nav_recent)
        navHot = findViewById(R.id.nav_hot)
        navPopular = findViewById(R.id.nav_popular)
        navCategory = findViewById(R.id.nav_category)
        wallpaperRecyclerView = findViewById(R.id.wallpaperRecyclerView)
        interactivePreviewView = findViewById(R.id.interactivePreviewView)
        downloadingLayout = findViewById(R.id.downloadingLayout)
        downloadingText = findViewById(R.id.downloadingText)
        downloadingProgress = findViewById(R.id.downloadingProgress)
        previewLoadingLayout = findViewById(R.id.previewLoadingLayout)

        // Setup RecyclerView
        wallpaperAdapter = WallpaperAdapter(
            this,
            emptyList(),
            wallpaperRepository
        ) { wallpaper ->
            // Show loading overlay immediately
            showPreviewLoadingOverlay()
            
            // Navigate to preview
            val intent = Intent(this, PreviewActivity::class.java)
            // The whole wallpaper object goes into the extra, so DatabaseWallpaper has to be a
            // type one of putExtra's overloads accepts, such as Parcelable or Serializable.
            intent.putExtra("wallpaper", wallpaper)
            startActivity(intent)
        }
        wallpaperRecyclerView.layoutManager = GridLayoutManager(this, 3)
        wallpaperRecyclerView.adapter = wallpaperAdapter

        // Optimize RecyclerView performance
        wallpaperRecyclerView.setHasFixedSize(true)
        // setHasFixedSize declares that adapter content changes do not change the RecyclerView's
        // own size, letting it skip a layout pass; setItemViewCacheSize(20) keeps up to 20
        // scrolled-off item views that can return without rebinding.
        wallpaperRecyclerView.setItemViewCacheSize(20)

        // Setup scroll listener for navigation bar auto-hide
        setupScrollListener()

        // Load wallpapers from database
        loadWallpapersFromDatabase()

        // Set up navigation bar clicks
        setupNavigationBar()

        // With edge-to-edge on, content draws under the status and navigation bars; padding the
        // root by the system-bar insets keeps the grid and the bottom bar clear of them. Returning
        // the insets unchanged lets child views still see them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        // Update last app usage time
        updateLastAppUsageTime()

        // Register BroadcastReceiver for preview refresh
        val filter = IntentFilter("com.torrezo.livewallpaperbyha.REFRESH_PREVIEW")
        // Must be undone in onDestroy; otherwise LocalBroadcastManager keeps a reference to this
        // receiver, and through it the activity, after the activity is destroyed.
        LocalBroadcastManager.getInstance(this)
            .registerReceiver(previewRefreshReceiver, filter)
        Log.d("MainActivity", "Registered preview refresh broadcast receiver")

        // Initialize the OnBackPressedCallback
        setupBackPressedCallback()
    }

    /**
     * Maps the app_theme preference to a theme resource and an AppCompat night mode. "light"
     * always gives the light theme; "dark", or "system" while the system is in night mode, picks
     * the OLED or the standard dark theme from oled_dark_mode. Any other stored string matches no
     * branch and leaves the manifest theme and the current night mode in place. Example: system,
     * night mode on, oled true gives Theme_LiveWallpaperbyHA_OLEDDark.
     */
    private fun applyTheme() {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val selectedTheme = sharedPreferences.getString("app_theme", "system") ?: "system"
        val oledDarkMode = sharedPreferences.getBoolean("oled_dark_mode", false)

        when (selectedTheme) {
            "light" -> {
                setTheme(R.style.Theme_LiveWallpaperbyHA_Light)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
            "dark" -> {
                if (oledDarkMode) {
                    setTheme(R.style.Theme_LiveWallpaperbyHA_OLEDDark)
                } else {
                    setTheme(R.style.Theme_LiveWallpaperbyHA_StandardDark)
                }
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
            "system" -> {
                // uiMode masked to its night bits gives UI_MODE_NIGHT_NO, UI_MODE_NIGHT_YES, or
                // UI_MODE_NIGHT_UNDEFINED, which falls to the else branch.
                val currentNightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
                when (currentNightMode) {
                    Configuration.UI_MODE_NIGHT_NO -> {
                        setTheme(R.style.Theme_LiveWallpaperbyHA_Light)
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                    }
                    Configuration.UI_MODE_NIGHT_YES -> {
                        if (oledDarkMode) {
                            setTheme(R.style.Theme_LiveWallpaperbyHA_OLEDDark)
                        } else {
                            setTheme(R.style.Theme_LiveWallpaperbyHA_StandardDark)
                        }
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                    }
                    else -> { // Default to light if mode is undefined
                        setTheme(R.style.Theme_LiveWallpaperbyHA_Light)
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                    }
                }
                // Runs after the inner when, so in system mode the night mode left in place is
                // FOLLOW_SYSTEM whatever the inner branch set; only the theme chosen there
                // remains.
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            }
        }
    }

    /**
     * apply() writes the preference asynchronously, while the cache is updated at once, so a later
     * getLastAppUsageTime in this process returns the new time without waiting for the write.
     */
    private fun updateLastAppUsageTime() {
        val currentTime = System.currentTimeMillis()
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        sharedPreferences.edit()
            .putLong(PREF_LAST_APP_USAGE, currentTime)
            .apply()
        lastAppUsageTime = currentTime
        Log.d("MainActivity", "Updated last app usage time: $currentTime")
    }

    /**
     * 0 doubles as "not loaded yet": the first call reads the stored value and later calls return
     * the cache. If nothing is stored, the value stays 0 and the preference is read again on each
     * call until updateLastAppUsageTime sets it.
     */
    private fun getLastAppUsageTime(): Long {
        if (lastAppUsageTime == 0L) {
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
            lastAppUsageTime = sharedPreferences.getLong(PREF_LAST_APP_USAGE, 0L)
        }
        return lastAppUsageTime
    }

    /**
     * Callable from any thread because every view change goes through runOnUiThread; the loaders
     * call this one from the main thread and hideDownloadingIndicator from their IO coroutine.
     */
    private fun showDownloadingIndicator(message: String = "Downloading...") {
        runOnUiThread {
            downloadingText.text = message
            downloadingLayout.visibility = View.VISIBLE
            wallpaperRecyclerView.visibility = View.GONE
            // Hide navigation bar during downloading
            hideNavigationBar()
        }
    }

    /**
     * Called from the IO coroutine after the main-thread update has been launched, on success and
     * on error alike, so the panel comes down and the navigation bar returns in both cases.
     */
    private fun hideDownloadingIndicator() {
        runOnUiThread {
            downloadingLayout.visibility = View.GONE
            wallpaperRecyclerView.visibility = View.VISIBLE
            // Show navigation bar after downloading
            showNavigationBar()
        }
    }

    /**
     * Shown by the grid item click right before PreviewActivity starts, and hidden by onResume
     * through hidePreviewLoadingOverlay.
     */
    private fun showPreviewLoadingOverlay() {
        runOnUiThread {
            previewLoadingLayout.visibility = View.VISIBLE
        }
    }

    private fun hidePreviewLoadingOverlay() {
        runOnUiThread {
            previewLoadingLayout.visibility = View.GONE
        }
    }

    /**
     * Recent tab loader. With a pre-loaded list it fills the grid synchronously and shows no
     * downloading panel. Otherwise it fetches on IO, using the stored last-usage time and the
     * user_device_type setting.
     */
    private fun loadWallpapersFromDatabase() {
        // Check if wallpapers were pre-loaded from splash screen
        if (wallpapersPreLoaded && preLoadedWallpapers != null) {
            Log.d("MainActivity", "Using pre-loaded wallpapers from splash screen")
            
            // Use pre-loaded wallpapers
            databaseWallpapers.clear()
            databaseWallpapers.addAll(preLoadedWallpapers!!)
            
            // Update adapter
            wallpaperAdapter.updateWallpapers(databaseWallpapers)
            
            // The adapter has already been given the list; if it is empty, loadFallbackWallpapers
            // replaces it with the two test entries, so the grid ends up with those rather than
            // nothing.
            if (databaseWallpapers.isEmpty()) {
                Log.w("MainActivity", "No pre-loaded wallpapers - loading fallback wallpapers")
                loadFallbackWallpapers()
            } else {
                Log.i("MainActivity", "Successfully loaded ${databaseWallpapers.size} pre-loaded wallpapers")
                
                // Show new wallpapers notification if any
                if (newWallpapersCount > 0) {
                    Toast.makeText(
                        this,
                        getString(R.string.new_wallpapers_loaded, newWallpapersCount),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
            
            return
        }

        // Fallback: load wallpapers normally if not pre-loaded
        Log.d("MainActivity", "Starting to load wallpapers from database...")
        showDownloadingIndicator(getString(R.string.downloading_wallpapers))

        // The scope is the activity's: its loads end with it. A coroutine started by one tab keeps
        // running after another tab is chosen, and whichever finishes last sets the list.
        // Get last app usage time for filtering, before onCreate records this use
        val lastUsageTime = getLastAppUsageTime()
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                Log.d("MainActivity", "Fetching wallpapers from repository...")

                // Get device type filter from settings
                val sharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(this@MainActivity)
                // null when the key has never been set; null is passed on unchanged, and the log
                // then leaves out the device clause.
                val deviceTypeFilter = sharedPreferences.getString("user_device_type", null)

                // Fetch wallpapers with previews, filtered by device type
                val (wallpapers, newWallpapersCount) = wallpaperRepository.fetchWallpapersWithPreviews(
                    lastUsageTime,
                    deviceTypeFilter
                )

                // The destructured newWallpapersCount is a local that shadows the companion field
                // of the same name. The toast below reads this local, and on this path the
                // companion value is neither read nor updated.
                Log.d(
                    "MainActivity",
                    "Fetched ${wallpapers.size} wallpapers from database (${newWallpapersCount} new)${if (deviceTypeFilter != null) " for $deviceTypeFilter devices" else ""}"
                )

                // Update wallpapers and adapter on UI thread, the only thread that touches the list
                launch(Dispatchers.Main) {
                    databaseWallpapers.clear()
                    databaseWallpapers.addAll(wallpapers)
                    Log.d(
                        "MainActivity",
                        "Updating adapter with ${wallpapers.size} wallpapers"
                    )
                    wallpaperAdapter.updateWallpapers(databaseWallpapers)

                    // Fall back to test wallpapers if the database returned none
                    if (wallpapers.isEmpty()) {
                        Log.w(
                            "MainActivity",
                            "No wallpapers found in database - loading fallback wallpapers"
                        )
                        // The adapter has already been handed the empty list;
                        // loadFallbackWallpapers then refills databaseWallpapers with the two test
                        // entries and updates the adapter again.
                        loadFallbackWallpapers()
                    } else {
                        Log.i(
                            "MainActivity",
                            "Successfully loaded ${wallpapers.size} wallpapers"
                        )
                        // The toast appears only when the repository reports a positive new count;
                        // 0 shows nothing.
                        if (newWallpapersCount > 0) {
                            Toast.makeText(
                                this@MainActivity,
                                getString(R.string.new_wallpapers_loaded, newWallpapersCount),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }

                // Hide downloading indicator
                hideDownloadingIndicator()

            } catch (e: Exception) {
                // Any exception from this block lands here, including one thrown while reading
                // preferences. The grid keeps whatever list it showed before, and a null e.message
                // is formatted into the toast as the text null.
                Log.e(
                    "MainActivity",
                    "Error loading wallpapers from database: ${e.message}",
                    e
                )
                launch(Dispatchers.Main) {
                    Toast.makeText(
                        this@MainActivity,
                        getString(R.string.database_error, e.message),
                        Toast.LENGTH_LONG
                    ).show()
                }

                // Hide downloading indicator on error
                hideDownloadingIndicator()
            }
        }
    }

    /**
     * Hot tab loader. The pre-loaded check only logs, so this list is always fetched again,
     * filtered by user_device_type. A non-empty result toasts its size; an empty one is replaced
     * by the two test entries, with no toast of its own.
     */
    private fun loadHotWallpapers() {
        // Check if wallpapers were pre-loaded from splash screen
        if (wallpapersPreLoaded && preLoadedWallpapers != null) {
            Log.d("MainActivity", "Using pre-loaded wallpapers for hot sorting")
            
            // The actual hot wallpaper logic will still fetch fresh data
        }

        // Load hot wallpapers from database
        Log.d("MainActivity", "Starting to load hot wallpapers...")
        showDownloadingIndicator(getString(R.string.loading_hot_wallpapers))

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                Log.d("MainActivity", "Fetching hot wallpapers from repository...")

                // Get device type filter from settings
                val sharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(this@MainActivity)
                val deviceTypeFilter = sharedPreferences.getString("user_device_type", null)

                // Fetch hot wallpapers from the repository
                val wallpapers =
                    wallpaperRepository.fetchHotWallpapersWithPreviews(deviceTypeFilter)

                Log.d(
                    "MainActivity",
                    "Fetched ${wallpapers.size} hot wallpapers from database${if (deviceTypeFilter != null) " (filtered by $deviceTypeFilter)" else ""}"
                )

                // Update wallpapers and adapter on UI thread, the only thread that touches the list
                launch(Dispatchers.Main) {
                    databaseWallpapers.clear()
                    databaseWallpapers.addAll(wallpapers)
                    Log.d(
                        "MainActivity",
                        "Updating adapter with ${wallpapers.size} hot wallpapers"
                    )
                    wallpaperAdapter.updateWallpapers(databaseWallpapers)

                    // Show success message
                    if (wallpapers.isEmpty()) {
                        Log.w(
                            "MainActivity",
                            "No hot wallpapers found in database"
                        )
                        loadFallbackWallpapers()
                    } else {
                        Log.i(
                            "MainActivity",
                            "Successfully loaded ${wallpapers.size} hot wallpapers"
                        )
                        Toast.makeText(
                            this@MainActivity,
                            getString(R.string.hot_wallpapers_available, wallpapers.size),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }

                // Hide downloading indicator
                hideDownloadingIndicator()

            } catch (e: Exception) {
                Log.e(
                    "MainActivity",
                    "Error loading hot wallpapers from database: ${e.message}",
                    e
                )
                // This error toast uses a fixed string resource and, unlike the Recent loader's,
                // does not include the exception message.
                launch(Dispatchers.Main) {
                    Toast.makeText(this@MainActivity, R.string.error_loading_hot_wallpapers, Toast.LENGTH_LONG).show()
                }

                // Hide downloading indicator on error
                hideDownloadingIndicator()
            }
        }
    }

    /**
     * Popular tab loader, with the same flow as loadHotWallpapers but a different fetch, loading
     * text and toasts. The four loaders share this shape, so a change to the update or error
     * handling in one has a twin in each of the others.
     */
    private fun loadPopularWallpapers() {
        // Check if wallpapers were pre-loaded from splash screen
        if (wallpapersPreLoaded && preLoadedWallpapers != null) {
            Log.d("MainActivity", "Using pre-loaded wallpapers for popular sorting")
            
            // The actual popular wallpaper logic will still fetch fresh data
        }

        // Load popular wallpapers from database
        Log.d("MainActivity", "Starting to load popular wallpapers...")
        showDownloadingIndicator(getString(R.string.loading_popular_wallpapers))

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                Log.d("MainActivity", "Fetching popular wallpapers from repository...")

                // Get device type filter from settings
                val sharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(this@MainActivity)
                val deviceTypeFilter = sharedPreferences.getString("user_device_type", null)

                // Fetch popular wallpapers from the repository
                val wallpapers =
                    wallpaperRepository.fetchPopularWallpapersWithPreviews(deviceTypeFilter)

                Log.d(
                    "MainActivity",
                    "Fetched ${wallpapers.size} popular wallpapers from database${if (deviceTypeFilter != null) " (filtered by $deviceTypeFilter)" else ""}"
                )

                // Update wallpapers and adapter on UI thread, the only thread that touches the list
                launch(Dispatchers.Main) {
                    databaseWallpapers.clear()
                    databaseWallpapers.addAll(wallpapers)
                    Log.d(
                        "MainActivity",
                        "Updating adapter with ${wallpapers.size} popular wallpapers"
                    )
                    wallpaperAdapter.updateWallpapers(databaseWallpapers)

                    // Show success message
                    if (wallpapers.isEmpty()) {
                        Log.w(
                            "MainActivity",
                            "No popular wallpapers found in database"
                        )
                        loadFallbackWallpapers()
                    } else {
                        Log.i(
                            "MainActivity",
                            "Successfully loaded ${wallpapers.size} popular wallpapers"
                        )
                        Toast.makeText(
                            this@MainActivity,
                            getString(R.string.popular_wallpapers_available, wallpapers.size),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }

                // Hide downloading indicator
                hideDownloadingIndicator()

            } catch (e: Exception) {
                Log.e(
                    "MainActivity",
                    "Error loading popular wallpapers from database: ${e.message}",
                    e
                )
                launch(Dispatchers.Main) {
                    Toast.makeText(this@MainActivity, R.string.error_loading_popular_wallpapers, Toast.LENGTH_LONG).show()
                }

                // Hide downloading indicator on error
                hideDownloadingIndicator()
            }
        }
    }

    /**
     * Shows the dialog first and only then looks up its views: an AlertDialog built with setView
     * installs its content when shown, and findViewById returns null before that. The lookups are
     * nullable, hence the ?. calls. Categories with counts are fetched on IO. A tap on one
     * dismisses the dialog and loads that category; an empty result or an error dismisses it with
     * a toast.
     */
    private fun showCategorySelectionDialog() {
        val categoryDialog = AlertDialog.Builder(this)
            .setView(R.layout.dialog_category_selection)
            .create()

        categoryDialog.show()

        // Setup category RecyclerView
        val categoryRecyclerView = categoryDialog.findViewById<RecyclerView>(R.id.categoryRecyclerView)
        
        // Setup close button
        val closeButton = categoryDialog.findViewById<ImageButton>(R.id.btn_close)
        closeButton?.setOnClickListener {
            categoryDialog.dismiss()
        }

        // Load categories from database with counts
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val categoryResults = wallpaperRepository.fetchCategoriesWithCounts()
                
                // Update UI on main thread
                launch(Dispatchers.Main) {
                    if (categoryResults.isNotEmpty()) {
                        // The repository's results go to CategoryAdapter unchanged. Its callback
                        // dismisses the dialog before the category loader shows the downloading
                        // panel.
                        val categoryAdapter = CategoryAdapter(categoryResults) { selectedCategory ->
                            categoryDialog.dismiss()
                            // Load wallpapers for selected category
                            loadWallpapersByCategory(selectedCategory)
                        }
                        // If the layout has no categoryRecyclerView, no adapter is set and the
                        // dialog stays open and empty.
                        categoryRecyclerView?.adapter = categoryAdapter
                    } else {
                        // No categories found
                        Toast.makeText(
                            this@MainActivity,
                            R.string.no_categories_found,
                            Toast.LENGTH_SHORT
                        ).show()
                        categoryDialog.dismiss()
                    }
                }
            } catch (e: Exception) {
                Log.e("MainActivity", "Error loading categories with counts: ${e.message}", e)
                
                // Update UI on main thread
                launch(Dispatchers.Main) {
                    Toast.makeText(
                        this@MainActivity,
                        R.string.error_loading_categories,
                        Toast.LENGTH_SHORT
                    ).show()
                    categoryDialog.dismiss()
                }
            }
        }
    }

    /**
     * Public, unlike the other loaders; inside this class it is reached only from the category
     * dialog's item callback. The category string goes unchanged to
     * fetchWallpapersByCategoryWithPreviews and into the toasts.
     */
    fun loadWallpapersByCategory(category: String) {
        // Check if wallpapers were pre-loaded from splash screen
        if (wallpapersPreLoaded && preLoadedWallpapers != null) {
            Log.d("MainActivity", "Using pre-loaded wallpapers for category filtering")
            
            // The actual category filtering logic will still fetch fresh data
        }

        // Load wallpapers from database for selected category
        Log.d("MainActivity", "Starting to load wallpapers by category: $category")
        showDownloadingIndicator(getString(R.string.downloading_wallpapers))

        lifecycleScope.launch(Dispatchers.IO) {
            try {
                Log.d(
                    "MainActivity",
                    "Fetching wallpapers by category from repository: $category"
                )

                // Get device type filter from settings
                val sharedPreferences =
                    PreferenceManager.getDefaultSharedPreferences(this@MainActivity)
                val deviceTypeFilter = sharedPreferences.getString("user_device_type", null)

                // Fetch wallpapers by category from the repository
                val wallpapers =
                    wallpaperRepository.fetchWallpapersByCategoryWithPreviews(category, deviceTypeFilter)

                Log.d(
                    "MainActivity",
                    "Fetched ${wallpapers.size} wallpapers by category '$category' from database${if (deviceTypeFilter != null) " (filtered by $deviceTypeFilter)" else ""}"
                )

                // Update wallpapers and adapter on UI thread, the only thread that touches the list
                launch(Dispatchers.Main) {
                    databaseWallpapers.clear()
                    databaseWallpapers.addAll(wallpapers)
                    Log.d(
                        "MainActivity",
                        "Updating adapter with ${wallpapers.size} category-filtered wallpapers"
                    )
                    wallpaperAdapter.updateWallpapers(databaseWallpapers)

                    // Show success message
                    if (wallpapers.isEmpty()) {
                        Log.w(
                            "MainActivity",
                            "No wallpapers found for category: $category"
                        )
                        // An empty category shows its own toast and then still gets the two test
                        // entries, whose category is Test rather than the one requested.
                        Toast.makeText(
                            this@MainActivity,
                            getString(R.string.no_wallpapers_category, category),
                            Toast.LENGTH_SHORT
                        ).show()
                        loadFallbackWallpapers()
                    } else {
                        Log.i(
                            "MainActivity",
                            "Successfully loaded ${wallpapers.size} wallpapers for category: $category"
                        )
                        Toast.makeText(
                            this@MainActivity,
                            getString(
                                R.string.wallpapers_category_loaded,
                                wallpapers.size,
                                category
                            ),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }

                // Hide downloading indicator
                hideDownloadingIndicator()

            } catch (e: Exception) {
                Log.e(
                    "MainActivity",
                    "Error loading wallpapers by category: ${e.message}",
                    e
                )
                launch(Dispatchers.Main) {
                    Toast.makeText(
                        this@MainActivity,
                        getString(R.string.error_loading_wallpapers_category, category),
                        Toast.LENGTH_LONG
                    ).show()
                }

                // Hide downloading indicator on error
                hideDownloadingIndicator()
            }
        }
    }

    /**
     * Replaces the list with two fixed entries, one with layout Mobil and one with Tablet, both
     * stamped with the current time. It touches the adapter directly, so it must run on the main
     * thread; every caller in this class calls it there.
     */
    fun loadFallbackWallpapers() {
        Log.d("MainActivity", "Loading fallback wallpapers for testing")

        // Create fallback wallpapers for testing
        val fallbackWallpapers = listOf(
            DatabaseWallpaper(
                wallpaperIdNr = 1,
                wallpaperName = "Test Wallpaper 1",
                category = "Test",
                wallpaperPreview = "test_preview_1.jpg",
                wallpaperF = "test_background_1.jpg",
                wallpaperT = "test_middle_1.png",
                wallpaperVt = "test_top_1.png",
                clockColor = "#FFFFFF",
                clockSize = 50f,
                dateSize = 25f,
                layout = "Mobil",
                dateColor = null,
                datePosX = null,
                datePosY = null,
                clockPosX = null,
                clockPosY = null,
                createdDate = java.util.Date(),
                modificationDate = java.util.Date(),
                viewed = 0,
                downloads = 0
            ),
            DatabaseWallpaper(
                wallpaperIdNr = 2,
                wallpaperName = "Test Wallpaper 2",
                category = "Test",
                wallpaperPreview = "test_preview_2.jpg",
                wallpaperF = "test_background_2.jpg",
                wallpaperT = "test_middle_2.png",
                wallpaperVt = "test_top_2.png",
                clockColor = "#00FF00",
                clockSize = 70f,
                dateSize = 30f,
                layout = "Tablet",
                dateColor = null,
                datePosX = null,
                datePosY = null,
                clockPosX = null,
                clockPosY = null,
                createdDate = java.util.Date(),
                modificationDate = java.util.Date(),
                viewed = 0,
                downloads = 0
            )
        )

        // Update wallpapers
        databaseWallpapers.clear()
        databaseWallpapers.addAll(fallbackWallpapers)

        // Update adapter
        wallpaperAdapter.updateWallpapers(databaseWallpapers)

        Log.d("MainActivity", "Fallback wallpapers loaded: ${fallbackWallpapers.size}")
    }

    private fun openSettings() {
        val intent = Intent(this, SettingsActivity::class.java).apply {
            putExtra("from_preview", false) // Indicate this is from MainActivity, not PreviewActivity
        }
        startActivity(intent)
        Log.d("MainActivity", "Opening settings")
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The action bar's way to the settings.
        menu.add(R.string.settings).apply {
            setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            setOnMenuItemClickListener { openSettings(); true }
        }
        // Returning true lets the menu built above be displayed.
        return true
    }

    /**
     * The callback always hands the press on. It first turns itself off, so that the dispatcher's
     * onBackPressed skips it instead of calling it again without end. It then lets the next
     * callback, or the activity's default of finishing, run, and finally turns itself back on for
     * the next press.
     */
    private fun setupBackPressedCallback() {
        onBackPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                Log.d("MainActivity", "Back button pressed - no preview to hide, performing default back action")
                // Disable this callback to prevent infinite loop
                isEnabled = false
                // Let the system handle the back press
                onBackPressedDispatcher.onBackPressed()
                // Re-enable the callback in case we stay on the activity
                isEnabled = true
            }
        }
        // Register the back press callback
        onBackPressedDispatcher.addCallback(this, onBackPressedCallback)
    }

    /**
     * Assigned in setupBackPressedCallback at the end of onCreate and used only there.
     */
    private lateinit var onBackPressedCallback: OnBackPressedCallback

    /**
     * Also runs on first start, when the overlay is already hidden and hiding it again changes
     * nothing.
     */
    override fun onResume() {
        super.onResume()
        Log.d("MainActivity", "onResume called")
        // Hide the loading overlay when returning from preview
        hidePreviewLoadingOverlay()
        
        // If preview is visible, refresh its preferences
        if (interactivePreviewView.visibility == View.VISIBLE) {
            Log.d("MainActivity", "Refreshing preview preferences in onResume")
            interactivePreviewView.refreshPreferences()
        }
    }

    /**
     * Pairs with the registration in onCreate, so the receiver is not left registered past the
     * activity's life.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Unregister the BroadcastReceiver
        LocalBroadcastManager.getInstance(this)
            .unregisterReceiver(previewRefreshReceiver)
        Log.d("MainActivity", "Unregistered preview refresh broadcast receiver")
    }

    /**
     * Selecting Recent at the end triggers its load at once. A tap on the tab that is already
     * active loads it again, because setActiveNavItem does not compare against currentNavItem.
     */
    private fun setupNavigationBar() {
        // Set up click listeners for navigation items
        navRecent.setOnClickListener { setActiveNavItem(navRecent) }
        navHot.setOnClickListener { setActiveNavItem(navHot) }
        navPopular.setOnClickListener { setActiveNavItem(navPopular) }
        navCategory.setOnClickListener { setActiveNavItem(navCategory) }

        // Set "Recent" as initially active
        setActiveNavItem(navRecent)
    }

    private fun setActiveNavItem(selectedItem: LinearLayout) {
        currentNavItem = selectedItem

        // Handle navigation based on which item is clicked
        when (selectedItem.id) {
            // Recent reuses the pre-loaded list while the companion flags stay set; the other
            // three always go to the repository, Category by way of its dialog.
            R.id.nav_recent -> loadWallpapersFromDatabase()
            R.id.nav_hot -> loadHotWallpapers()
            R.id.nav_popular -> loadPopularWallpapers()
            R.id.nav_category -> showCategorySelectionDialog()
        }
    }

    /**
     * Example: with lastScrollY at 200, a dy of +15 that brings the offset to 215 hides the bar
     * and sets isScrollingDown. A further +20 (offset 235) does nothing. A dy of -30 (offset 205)
     * shows the bar again. Offsets are recorded only for events of at least scrollThreshold, so
     * small steps between them count toward the next large one.
     */
    private fun setupScrollListener() {
        wallpaperRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // Only process significant scrolls
                if (abs(dy) < scrollThreshold) return

                // This is the total scroll position, so direction comes from how the position
                // changed rather than from the sign of dy.
                val currentScrollY = recyclerView.computeVerticalScrollOffset()

                // Determine scroll direction and hide/show navigation bar
                if (currentScrollY > lastScrollY && !isScrollingDown) {
                    // Scrolling down
                    isScrollingDown = true
                    hideNavigationBar()
                } else if (currentScrollY < lastScrollY && isScrollingDown) {
                    // Scrolling up
                    isScrollingDown = false
                    showNavigationBar()
                }

                lastScrollY = currentScrollY
            }
        })
    }

    /**
     * Does nothing when the bar is already GONE. Translating by the bar's height moves it just
     * below its laid-out place; a height of 0 before layout gives only the fade, with no slide.
     * The end listener stays attached to the view's animator, which is why showNavigationBar
     * clears it.
     */
    private fun hideNavigationBar() {
        if (navigationBar.visibility == View.VISIBLE) {
            navigationBar.animate()
                .translationY(navigationBar.height.toFloat())
                .alpha(0f)
                .setDuration(300)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        navigationBar.visibility = View.GONE
                    }
                })
        }
    }

    private fun showNavigationBar() {
        // Visibility is set before animating so the slide back up can be seen. The animation
        // starts from wherever the hide left translationY and alpha. A hide still running (the
        // bar is VISIBLE until it ends) is replaced too; its listener goes first, so that ending
        // it no longer makes the bar GONE.
        navigationBar.visibility = View.VISIBLE
        // There is no visibility check, so calling this on a bar that is already shown re-runs the
        // animation to the same values, with no visible change.
        navigationBar.animate()
            .setListener(null)
            .translationY(0f)
            .alpha(1f)
            .setDuration(300)
    }
}
