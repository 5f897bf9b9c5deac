/*
 * Drives MainActivity and SplashActivity under Robolectric against the wallpaper table that
 * StandIns controls. A test checks the listed names, the adapter count and the latest toast.
 * awaitList waits until the list matches and the loading layout is gone, because loads finish on
 * background threads. Before each test, the companion's static preload state is cleared and a
 * mobile device type is stored. After each test, StandIns.resetRows restores the rows that a
 * test's SQL changed.
 */
package com.torrezo.livewallpaperbyha

import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import android.view.View

@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    private val prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    @Before
    fun mobileUser() {
        // These companion fields outlive an activity and a test, so a list preloaded by the splash
        // test would otherwise leak into later tests.
        MainActivity.wallpapersPreLoaded = false
        MainActivity.preLoadedWallpapers = null
        prefs.edit().putBoolean("device_type_selected", true).putString("user_device_type", "Mobil").commit()
    }

    @After
    fun restoreRows() = StandIns.resetRows()

    private fun names(activity: MainActivity) = activity.databaseWallpapers.map { it.wallpaperName }

    /** Starts MainActivity and waits until the list shows [expected] with no load in progress. */
    private fun mainShowing(vararg expected: String): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        awaitList(activity, *expected)
        return activity
    }

    /**
     * All three conditions must hold at once. Matching names alone can be seen before the adapter
     * is notified or while a later load is still showing its progress layout.
     */
    private fun awaitList(activity: MainActivity, vararg expected: String) = StandIns.waitUntil {
        names(activity) == expected.toList() && activity.wallpaperAdapter.itemCount == expected.size &&
            activity.findViewById<View>(R.id.downloadingLayout).visibility == View.GONE
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun splashPreloadsTheRecentListForTheStoredTypeAndMainUsesItWithTheNewCount() {
        // Last visit between the two "Tablet" rows' modifications (2 and 3 days ago).
        prefs.edit().putString("user_device_type", "Tablet").putLong("last_app_usage", System.currentTimeMillis() - 60 * 3_600_000L).commit()
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        StandIns.waitUntil { MainActivity.wallpapersPreLoaded }
        assertEquals(listOf("Mountain Lake", "Orbit"), MainActivity.preLoadedWallpapers!!.map { it.wallpaperName })

        // Emptying the table before MainActivity starts proves that it shows the splash's
        // preloaded list rather than querying again.
        StandIns.sql("DELETE FROM wallpaper")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(listOf("Mountain Lake", "Orbit"), names(main))
        assertEquals("1 new wallpapers since your last visit", toast())
    }

    @Test
    fun recentListsTheDeviceTypesRowsNewestFirstAndCountsTheNewOnes() {
        // Six days back, two of the four Mobil rows count as new.
        prefs.edit().putLong("last_app_usage", System.currentTimeMillis() - 6 * 86_400_000L).commit()
        mainShowing("Forest Dawn", "Nebula", "Night Skyline", "Old Harbor")
        assertEquals("2 new wallpapers since your last visit", toast())
    }

    @Test
    fun hotAndPopularTabsListTheirRankings() {
        val main = mainShowing("Forest Dawn", "Nebula", "Night Skyline", "Old Harbor")
        main.findViewById<View>(R.id.nav_hot).performClick()
        awaitList(main, "Night Skyline", "Forest Dawn", "Nebula")
        assertEquals("3 hot wallpapers available", toast())

        main.findViewById<View>(R.id.nav_popular).performClick()
        awaitList(main, "Old Harbor", "Night Skyline", "Forest Dawn", "Nebula")
        assertEquals("4 popular wallpapers available", toast())
    }

    @Test
    fun categoryDialogListsCountsAndChoosingOneListsItsWallpapers() {
        val main = mainShowing("Forest Dawn", "Nebula", "Night Skyline", "Old Harbor")
        main.findViewById<View>(R.id.nav_category).performClick()
        val list = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.categoryRecyclerView)
        StandIns.waitUntil { (list.adapter?.itemCount ?: 0) == 3 }
        // RecyclerView creates no child views until it is measured and laid out, so the rows could
        // not be read without this.
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        val rows = (0 until list.childCount).map { list.getChildAt(it) as TextView }
        assertEquals(listOf("City (2)", "Nature (2)", "Space (2)"), rows.map { it.text.toString() })

        rows[0].performClick()
        awaitList(main, "Night Skyline", "Old Harbor")
        assertEquals("2 wallpapers loaded in category City", toast())
    }

    @Test
    fun aCategoryWithoutWallpapersForTheTypeShowsItsToastAndTheFallbackList() {
        // No Tablet row is in the City category, so the category load shows its toast and then the
        // fallback list.
        prefs.edit().putString("user_device_type", "Tablet").commit()
        val main = mainShowing("Mountain Lake", "Orbit")
        main.loadWallpapersByCategory("City")
        awaitList(main, "Test Wallpaper 1", "Test Wallpaper 2")
        assertEquals("No wallpapers in category City", toast())
    }

    @Test
    fun anEmptyTableShowsTheFallbackList() {
        StandIns.sql("DELETE FROM wallpaper")
        mainShowing("Test Wallpaper 1", "Test Wallpaper 2")
    }

    @Test
    fun withTheDatabaseStoppedEachTabEndsWithoutACrash() {
        // With the database stopped, the test checks that each tab ends its loading state and
        // shows its error. The finally block restarts the database so that later tests are
        // unaffected.
        StandIns.script("stop-database")
        try {
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            StandIns.waitUntil { toast()?.startsWith("Database error: ") == true }
            for (tab in listOf(R.id.nav_hot, R.id.nav_popular)) {
                main.findViewById<View>(tab).performClick()
                StandIns.waitUntil { main.findViewById<View>(R.id.downloadingLayout).visibility == View.GONE }
            }
            main.findViewById<View>(R.id.nav_category).performClick()
            StandIns.waitUntil { toast() == "Error loading categories" }
            assertEquals(emptyList<String>(), names(main))
        } finally {
            StandIns.script("start")
        }
    }
}
