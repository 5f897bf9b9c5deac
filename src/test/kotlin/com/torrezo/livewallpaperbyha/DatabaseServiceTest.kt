/*
 * Runs DatabaseService and WallpaperRepository against the rows StandIns provides. It covers
 * device-type filtering, the Hot fallback, UTC date parsing, counting new rows and behaviour with
 * a stopped database. StandIns.resetRows restores the rows after each test, and the
 * stopped-database test restarts the database in finally.
 */
package com.torrezo.livewallpaperbyha

import com.torrezo.livewallpaperbyha.DatabaseServiceFetchHotWallpapers.fetchHotWallpapers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.sql.SQLException

@RunWith(RobolectricTestRunner::class)
class DatabaseServiceTest {
    private val service = DatabaseService()

    @After
    fun restoreRows() = StandIns.resetRows()

    private fun List<DatabaseWallpaper>.names() = map { it.wallpaperName }

    @Test
    fun withoutADeviceTypeEveryLayoutIsListed() = runBlocking {
        // A null device type applies no layout filter, so all six rows are listed.
        assertEquals(listOf("Forest Dawn", "Mountain Lake", "Orbit", "Nebula", "Night Skyline", "Old Harbor"),
            service.fetchWallpapers(null).names())
    }

    @Test
    fun hotFallsBackToTheMostRecentlyModifiedWhenNothingChangedInThirtyDays() = runBlocking {
        // Shifting every row back 100 days leaves none inside the 30-day window, so the hot query
        // falls back to the most recently modified rows.
        StandIns.sql("UPDATE wallpaper SET modification_date = modification_date - INTERVAL 100 DAY")
        assertEquals(listOf("Forest Dawn", "Nebula", "Night Skyline", "Old Harbor"), service.fetchHotWallpapers("Mobil").names())
    }

    @Test
    fun parseDateReadsDatetimeTextAsUtcAndGivesNullOtherwise() {
        // The text is read as UTC, so the epoch millis do not depend on the test machine's zone.
        assertEquals(1705314030000L, service.parseDate("2024-01-15 10:20:30")!!.time)
        assertNull(service.parseDate(null))
        assertNull(service.parseDate("not a date"))
    }

    @Test
    fun noLastUseMeansNoWallpaperCountsAsNew() = runBlocking {
        // A last-use time of 0 means no earlier visit, and the new count is 0 rather than every
        // row.
        val (wallpapers, newCount) = WallpaperRepository(RuntimeEnvironment.getApplication()).fetchWallpapersWithPreviews(0L, "Mobil")
        assertEquals(4, wallpapers.size)
        assertEquals(0, newCount)
    }

    @Test
    fun withTheDatabaseStoppedFetchesThrowAfterTheirRetriesAndTheCountReportsFailure() = runBlocking {
        StandIns.script("stop-database")
        try {
            val started = System.currentTimeMillis()
            val error = runCatching { service.fetchWallpapers("Mobil") }.exceptionOrNull()
            assertTrue(error is SQLException)
            // The retries sleep 1 s and then 2 s before giving up, so at least 3000 ms pass before
            // the SQLException.
            assertTrue(System.currentTimeMillis() - started >= 3000)
            assertEquals(false, service.incrementViewedCount(1))
        } finally {
            StandIns.script("start")
        }
    }
}
