/*
 * Opens JDBC connections to the wallpaper table and turns its rows into app values. The companion
 * reads the connection settings, and each suspend function calls them and then connects. All
 * database work runs on the IO dispatcher, so callers on the main thread do not block. The
 * category count connects in a loop of up to three attempts, runs one grouped query and closes the
 * connection in a finally block. The functions share no connection or other state.
 */
package com.torrezo.livewallpaperbyha

import android.util.Log
import java.sql.Connection
import java.sql.DriverManager
import java.sql.SQLException
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Properties
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The wallpaper database (table `wallpaper`, over JDBC). The Recent, Hot and Popular queries are
 * extensions of this class in their own files; each call opens and closes its own connection.
 */
class DatabaseService {

    /**
     * TAG labels this class's log lines. The leading slash in SETTINGS makes getResourceAsStream
     * look up the file from the classpath root rather than from this class's package.
     */
    companion object {
        private const val TAG = "DatabaseService"
        private const val SETTINGS = "/database.properties"

        /**
         * Reads the connection settings from the database.properties file that ships with the app.
         */
        fun fetchSecrets(): DatabaseSecrets {
            // If the resource is missing, getResourceAsStream gives null and the elvis throws. If
            // it is present, use closes the stream after loading. A key that is absent from the
            // file gives its empty default rather than null.
            val properties = Properties()
            DatabaseService::class.java.getResourceAsStream(SETTINGS)?.use { properties.load(it) }
                ?: throw IllegalStateException("Database settings $SETTINGS not found")
            return DatabaseSecrets(
                dbHost = properties.getProperty("host", ""),
                dbPort = properties.getProperty("port", ""),
                dbName = properties.getProperty("name", ""),
                dbUser = properties.getProperty("user", ""),
                dbPassword = properties.getProperty("password", "")
            )
        }
    }

    /**
     * Parses a DATETIME column's text ("2024-01-15 10:20:30", server time zone UTC). Null or
     * unreadable text gives null.
     */
    fun parseDate(value: String?): Date? {
        if (value == null) return null
        // A new formatter is built on each call, so concurrent calls never share
        // SimpleDateFormat's mutable parse state.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        // The text carries no zone, so it is read as UTC. Otherwise the device's zone would shift
        // every parsed instant.
        format.timeZone = TimeZone.getTimeZone("UTC")
        return try {
            format.parse(value)
        } catch (e: ParseException) {
            Log.w(TAG, "Unreadable date: $value")
            // A bad value is logged and gives null, so one malformed column does not fail the
            // whole row list.
            null
        }
    }

    /**
     * Builds the FetchWallpapersByCategory function object with this service and invokes it inside
     * the IO dispatcher.
     */
    suspend fun fetchWallpapersByCategory(category: String, deviceType: String?): List<DatabaseWallpaper> =
        withContext(Dispatchers.IO) { FetchWallpapersByCategory(category, deviceType, this@DatabaseService)() }

    /**
     * Invokes IncrementViewedCount on the IO dispatcher. When the database is stopped it gives
     * false instead of throwing, as DatabaseServiceTest checks.
     */
    suspend fun incrementViewedCount(wallpaperId: Int): Boolean =
        withContext(Dispatchers.IO) { IncrementViewedCount(wallpaperId)() }

    /**
     * Each category with the number of its wallpapers, by name. Connects as the category query does.
     */
    suspend fun fetchCategoriesWithCounts(): Map<String, Int> = withContext(Dispatchers.IO) {
        val secrets = fetchSecrets()
        var connection: Connection? = null
        var retryCount = 0
        val maxRetries = 3
        // Retry timing: after the first failure it sleeps 1000 ms, after the second 2000 ms, and
        // the third failure rethrows the exception. A dead server therefore costs about 3 s of
        // waiting plus the connect timeouts.
        while (retryCount < maxRetries) {
            try {
                Class.forName("com.mysql.jdbc.Driver")
                val jdbcUrl = "jdbc:mysql://${secrets.dbHost}:${secrets.dbPort}/${secrets.dbName}?useSSL=true&requireSSL=true&verifyServerCertificate=true&serverTimezone=UTC&connectTimeout=15000&socketTimeout=15000&autoReconnect=true"
                connection = DriverManager.getConnection(jdbcUrl, secrets.dbUser, secrets.dbPassword)
                break
            } catch (e: Exception) {
                retryCount++
                Log.w(TAG, "Database connection attempt $retryCount failed for categories: ${e.message}")
                if (retryCount >= maxRetries) throw e
                Thread.sleep(1000L * retryCount)
            }
        }
        // The loop either breaks with a connection or throws, so this check only guards the smart
        // cast of connection to non-null below.
        if (connection == null) {
            throw SQLException("Failed to establish database connection after $maxRetries attempts for categories")
        }
        try {
            // A LinkedHashMap keeps the SQL's ORDER BY category order for callers that iterate the
            // map.
            val categories = linkedMapOf<String, Int>()
            connection.prepareStatement(
                "SELECT category, COUNT(*) AS wallpaper_count FROM wallpaper WHERE category IS NOT NULL AND category <> ? GROUP BY category ORDER BY category"
            ).use { statement ->
                statement.setString(1, "")
                statement.executeQuery().use { resultSet ->
                    while (resultSet.next()) {
                        categories[resultSet.getString("category")] = resultSet.getInt("wallpaper_count")
                    }
                }
            }
            categories
        } finally {
            // Closes the connection whether the query succeeds or throws. The statement and result
            // set are already closed by their use blocks.
            connection.close()
        }
    }
}
