/*
 * Robolectric tests of the start flow from SplashActivity to either DeviceTypeSelectionActivity or
 * MainActivity. nextAfterSplash clears MainActivity's static pre-load flag and runs the splash
 * through its delay. It then waits until the background pre-load sets the flag again and returns
 * the intent the splash started. The chooser saves the device type to preferences and opens the
 * grid, which loads only that type's rows.
 */
package com.torrezo.livewallpaperbyha

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartFlowTest {
    private val prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    private fun nextAfterSplash(): Intent {
        // Cleared so the wait below sees this splash's own pre-load, not one left from an earlier
        // test.
        MainActivity.wallpapersPreLoaded = false
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Moves the looper clock on two seconds, so the splash's delayed start runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        // Its pre-load ends here, so none is left to land in a later test.
        StandIns.waitUntil { MainActivity.wallpapersPreLoaded }
        assertTrue(splash.isFinishing)
        return shadowOf(splash).nextStartedActivity
    }

    @Test
    fun firstStartAsksForTheDeviceTypeAndMobileOpensTheGridOfMobileRows() {
        val choice = nextAfterSplash()
        assertEquals(DeviceTypeSelectionActivity::class.java.name, choice.component!!.className)
        // The splash pre-loaded the list of every layout before the choice.
        assertEquals(6, MainActivity.preLoadedWallpapers!!.size)
        val chooser: Activity = Robolectric.buildActivity(DeviceTypeSelectionActivity::class.java, choice).setup().get()
        // Only the mobile choice is enabled.
        assertFalse(chooser.findViewById<Button>(R.id.tabletButton).isEnabled)
        chooser.findViewById<Button>(R.id.mobileButton).performClick()

        // The choice is saved as "Mobil", together with the flag that skips the chooser on later
        // starts.
        assertEquals("Mobil", prefs.getString("user_device_type", null))
        assertTrue(prefs.getBoolean("device_type_selected", false))
        val main = shadowOf(chooser).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertTrue(chooser.isFinishing)
        val grid = Robolectric.buildActivity(MainActivity::class.java, main).setup().get()
        StandIns.waitUntil { grid.databaseWallpapers.isNotEmpty() && grid.findViewById<View>(R.id.downloadingLayout).visibility == View.GONE }
        // Only the four Mobil rows, in this order.
        assertEquals(listOf("Forest Dawn", "Nebula", "Night Skyline", "Old Harbor"), grid.databaseWallpapers.map { it.wallpaperName })
        // The load ended while the bar's hide was still running: once that is over the bar stays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertEquals(View.VISIBLE, grid.findViewById<View>(R.id.navigationBar).visibility)
    }

    @Test
    fun storedDeviceTypeGoesStraightToTheGrid() {
        // Both values are set just as the chooser saves them.
        prefs.edit().putBoolean("device_type_selected", true).putString("user_device_type", "Mobil").commit()

        assertEquals(MainActivity::class.java.name, nextAfterSplash().component!!.className)
    }
}
