package com.torrezo.livewallpaperbyha

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class ImageDownloadManagerTest {
    private val manager = ImageDownloadManager(RuntimeEnvironment.getApplication())
    private val url = "https://wallpaper-media.example/wallpapers/nebula/t.png"

    @Test
    fun cachedFilesAreNamedAfterTheWholeUrlAndRedownloadedOnlyWhenTheRowIsNewer() {
        assertNull(manager.getCachedImage(url))
        assertTrue(manager.needsRedownload(url, null))

        val dir = File(RuntimeEnvironment.getApplication().cacheDir, "wallpaper_images").apply { mkdirs() }
        val cached = File(dir, "https:__wallpaper-media.example_wallpapers_nebula_t.png").apply { writeText("x") }
        cached.setLastModified(1_700_000_000_000L)
        assertEquals(cached, manager.getCachedImage(url))

        assertFalse(manager.needsRedownload(url, null))
        assertFalse(manager.needsRedownload(url, Date(1_600_000_000_000L)))
        assertTrue(manager.needsRedownload(url, Date(1_800_000_000_000L)))
    }
}
