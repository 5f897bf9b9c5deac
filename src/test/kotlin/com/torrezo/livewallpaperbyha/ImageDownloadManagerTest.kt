/*
 * Tests ImageDownloadManager's file cache under wallpaper_images in the app cache dir, and its
 * download path. The download test runs a minimal loopback HTTP server on a background thread.
 * That server answers two connections in turn, so a broken first response and a whole second one
 * are served to a single download call.
 */
package com.torrezo.livewallpaperbyha

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.runBlocking
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Date
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class ImageDownloadManagerTest {
    private val manager = ImageDownloadManager(RuntimeEnvironment.getApplication())
    private val url = "https://wallpaper-media.example/wallpapers/nebula/t.png"

    @Test
    fun cachedFilesAreNamedAfterTheWholeUrlAndRedownloadedOnlyWhenTheRowIsNewer() {
        assertNull(manager.getCachedImage(url))
        assertTrue(manager.needsRedownload(url, null))

        val dir = File(RuntimeEnvironment.getApplication().cacheDir, "wallpaper_images").apply { mkdirs() }
        // The expected cache name is the whole URL with each slash replaced by an underscore.
        val cached = File(dir, "https:__wallpaper-media.example_wallpapers_nebula_t.png").apply { writeText("x") }
        cached.setLastModified(1_700_000_000_000L)
        assertEquals(cached, manager.getCachedImage(url))

        // With a cached file and no row date, no new download is needed. A row date only forces a
        // download when it is newer than the file's last-modified time.
        assertFalse(manager.needsRedownload(url, null))
        assertFalse(manager.needsRedownload(url, Date(1_600_000_000_000L)))
        assertTrue(manager.needsRedownload(url, Date(1_800_000_000_000L)))
    }

    @Test
    fun aDownloadCutOffMidwayIsFetchedAgainAndNotTakenFromTheCache() {
        val body = "the whole image"
        // Port 0 picks a free port, and a backlog of 2 holds both connections the download makes.
        ServerSocket(0, 2, InetAddress.getLoopbackAddress()).use { server ->
            // The first answer breaks off after five bytes of its body, the second one is whole.
            thread {
                // The first response sends a single 5-byte chunk and then closes without the
                // terminating zero-length chunk, so its body ends early. The second response sends
                // the whole body with a Content-Length.
                for (answer in listOf("Transfer-Encoding: chunked\r\n\r\n5\r\nthe w\r\n",
                        "Content-Length: ${body.length}\r\nConnection: close\r\n\r\n$body")) {
                    server.accept().use { socket ->
                        val request = socket.getInputStream().bufferedReader()
                        // Reads and discards the request headers up to the blank line before
                        // answering.
                        while (!request.readLine().isNullOrEmpty()) Unit
                        socket.getOutputStream().write("HTTP/1.1 200 OK\r\n$answer".toByteArray())
                    }
                }
            }
            val file = runBlocking { manager.downloadAndCacheImage("http://127.0.0.1:${server.localPort}/cut/f.png") }
            // The returned file must hold the full second body, which shows that the cut-off first
            // body was not returned as the result.
            assertEquals(body, file!!.readText())
        }
    }
}
