package com.torrezo.livewallpaperbyha

import android.app.Activity
import android.content.Intent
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
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        assertTrue(splash.isFinishing)
        return shadowOf(splash).nextStartedActivity
    }

    @Test
    fun firstStartAsksForTheDeviceTypeAndMobileOpensTheGrid() {
        val choice = nextAfterSplash()
        assertEquals(DeviceTypeSelectionActivity::class.java.name, choice.component!!.className)

        val chooser: Activity = Robolectric.buildActivity(DeviceTypeSelectionActivity::class.java, choice).setup().get()
        assertFalse(chooser.findViewById<Button>(R.id.tabletButton).isEnabled)
        chooser.findViewById<Button>(R.id.mobileButton).performClick()

        assertEquals("Mobil", prefs.getString("user_device_type", null))
        assertTrue(prefs.getBoolean("device_type_selected", false))
        val main = shadowOf(chooser).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertTrue(chooser.isFinishing)
        Robolectric.buildActivity(MainActivity::class.java, main).setup()
    }

    @Test
    fun storedDeviceTypeGoesStraightToTheGrid() {
        prefs.edit().putBoolean("device_type_selected", true).putString("user_device_type", "Mobil").commit()

        assertEquals(MainActivity::class.java.name, nextAfterSplash().component!!.className)
    }
}
