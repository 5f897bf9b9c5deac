/*
 * Exercises WallpaperCyclingManager and WallpaperChangeReceiver through Robolectric's AlarmManager
 * and WallpaperManager shadows. Images are written as PNG files in the cache dir and passed as
 * file URIs. Firing the queued alarm's PendingIntent and idling the main looper runs the receiver
 * as the system would. Because the set bitmap is recycled, each image has a different square size,
 * and the width of the system wallpaper identifies which image was applied.
 */
package com.torrezo.livewallpaperbyha

import android.app.AlarmManager
import android.app.WallpaperManager
import android.content.Context
import android.graphics.Bitmap
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CyclingTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = WallpaperCyclingManager(app)
    private val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val wallpapers = shadowOf(WallpaperManager.getInstance(app))

    private fun image(name: String, size: Int): String {
        val file = File(app.cacheDir, "$name.png")
        file.outputStream().use {
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        // The manager takes URI strings, so the path is given the file scheme.
        return "file://${file.absolutePath}"
    }

    /** Fires the scheduled alarm the way AlarmManager would, and lets the receiver run. */
    private fun fireAlarm() {
        // nextScheduledAlarm removes the alarm from the shadow's queue, so a later peek sees only
        // an alarm that the receiver scheduled anew.
        alarms.nextScheduledAlarm!!.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The receiver recycles the bitmap once it is set, so images are told apart by their size. */
    private fun wallpaperSize() = wallpapers.getBitmap(WallpaperManager.FLAG_SYSTEM)?.width

    @Test
    fun enabledCyclingSetsTheNextImageWhenTheAlarmFiresAndSchedulesTheNextChange() {
        manager.setCyclingImages(listOf(image("small", 4), image("large", 6)))
        manager.setCyclingIntervalMinutes(30)
        val before = System.currentTimeMillis()
        manager.setCyclingEnabled(true)

        val alarm = alarms.peekNextScheduledAlarm()!!
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        // 30 minutes is 1,800,000 ms, so the trigger time must be at least that far past the time
        // read just before enabling.
        assertTrue(alarm.triggerAtTime >= before + 30 * 60_000L)

        fireAlarm()
        assertEquals(4, wallpaperSize())
        fireAlarm()
        assertEquals(6, wallpaperSize())
        assertTrue(alarms.peekNextScheduledAlarm() != null)

        manager.setCyclingEnabled(false)
        assertNull(alarms.peekNextScheduledAlarm())
    }

    @Test
    fun theOrderWrapsAroundAndANewListStartsFromItsFirstImage() {
        manager.setCyclingImages(listOf("a", "b", "c"))
        // Three images are taken four times: the index wraps after c back to a.
        assertEquals(listOf("a", "b", "c", "a"), List(4) { manager.getNextWallpaperUri() })
        manager.setCyclingImages(listOf("x", "y"))
        assertEquals("x", manager.getNextWallpaperUri())
    }

    @Test
    fun withNoImagesOrAnUndecodableImageNothingIsSetAndNoChangeIsScheduled() {
        manager.setCyclingEnabled(true)
        // With no images, enabling schedules no alarm.
        assertNull(alarms.peekNextScheduledAlarm())
        WallpaperChangeReceiver().onReceive(app, android.content.Intent(WallpaperCyclingManager.ACTION_CHANGE_WALLPAPER))
        assertNull(wallpaperSize())

        val text = File(app.cacheDir, "not-an-image.png").apply { writeText("text") }
        manager.setCyclingImages(listOf("file://${text.absolutePath}"))
        manager.scheduleNextWallpaperChange()
        // Pops the alarm just scheduled, so the assert below only sees an alarm the receiver would
        // have added.
        alarms.nextScheduledAlarm
        WallpaperChangeReceiver().onReceive(app, android.content.Intent(WallpaperCyclingManager.ACTION_CHANGE_WALLPAPER))
        assertNull(wallpaperSize())
        assertNull(alarms.peekNextScheduledAlarm())
    }
}
