/*
 * Fetches up to 50 "hot" wallpapers from a MySQL database over JDBC and maps each row into a
 * DatabaseWallpaper. It first opens a connection with up to three attempts and growing pauses
 * between them. It then ranks rows modified in the last 30 days by views per day, optionally
 * restricted to one layout. If that gives no rows, it runs a second query for the most recently
 * modified wallpapers on the same connection. The connection and the last result set are closed in
 * a finally block whatever the outcome, and errors are logged and rethrown.
 */
package com.torrezo.livewallpaperbyha

import android.util.Log
import java.sql.Connection
import java.sql.DriverManager
import java.sql.ResultSet
import java.sql.SQLException

object DatabaseServiceFetchHotWallpapers {
    private const val TAG = "DatabaseService"

    /**
     * Declared as an extension inside the object, so callers need this object in scope to call it;
     * the receiver itself is not referenced in the body. A null deviceType means no layout filter.
     */
    suspend fun DatabaseService.fetchHotWallpapers(deviceType: String?): List<DatabaseWallpaper> {
        val wallpapers = mutableListOf<DatabaseWallpaper>()

        // Host, port, database name, user and password for the connection URL all come from these
        // secrets.
        val secrets = DatabaseService.fetchSecrets()
        var connection: Connection? = null
        var resultSet: ResultSet? = null
        val maxRetries = 3
        var retryCount = 0

        Log.d(TAG, "Starting hot wallpapers fetch operation...")

        while (retryCount < maxRetries) {
            try {
                // Loading the driver class registers it with DriverManager before getConnection is
                // called.
                Class.forName("com.mysql.jdbc.Driver")
                // The URL is rebuilt on each attempt and asks for verified SSL and 15000 ms
                // connect and socket timeouts.
                val connectionUrl = "jdbc:mysql://${secrets.dbHost}:${secrets.dbPort}/${secrets.dbName}?" +
                        "useSSL=true&requireSSL=true&verifyServerCertificate=true&" +
                        "serverTimezone=UTC&connectTimeout=15000&socketTimeout=15000&" +
                        "autoReconnect=true"

                Log.d(TAG, "Connecting to database for hot wallpapers (attempt ${retryCount + 1}/$maxRetries)...")
                connection = DriverManager.getConnection(connectionUrl, secrets.dbUser, secrets.dbPassword)
                Log.d(TAG, "Database connection established for hot wallpapers")
                // Leaves the retry loop as soon as one attempt succeeds.
                break
            } catch (e: Exception) {
                // The attempt number counts up to 3; on the third failure the original exception
                // is rethrown instead of waiting again.
                retryCount++
                Log.w(TAG, "Database connection attempt $retryCount failed for hot wallpapers: ${e.message}")

                if (retryCount >= maxRetries) {
                    Log.e(TAG, "Failed to connect to database after $maxRetries attempts for hot wallpapers")
                    throw e
                }

                // Linear backoff: 1000 ms after the first failure and 2000 ms after the second, so
                // at most 3 s of waiting before giving up.
                Thread.sleep(1000L * retryCount)
            }
        }

        // Turns the nullable var into a known non-null value so the later calls on connection
        // compile without null checks.
        if (connection == null) {
            throw SQLException("Failed to establish database connection after $maxRetries attempts for hot wallpapers")
        }

        // Hotness is viewed divided by the age in days, floored at 1: 300 views modified 10 days
        // ago scores 30, and a row modified today (DATEDIFF 0) is divided by 1 and scores its full
        // view count.
        try {
            // Hot wallpapers query: wallpapers modified in the last 30 days, scored by views per day
            var query = """
                SELECT wallpaper_id_nr, wallpaper_name, category, wallpaper_preview,
                        wallpaper_f, wallpaper_t, wallpaper_vt, date_color, date_posx,
                        date_posy, date_size, clock_color, clock_posx, clock_posy,
                        clock_size, layout, premium, token_cost, created_date, modification_date,
                        viewed, downloads, dummy1, dummy2, dummy3, dummy4,
                        GREATEST(1, DATEDIFF(CURDATE(), DATE(modification_date))) as age_in_days,
                        (viewed / GREATEST(1, DATEDIFF(CURDATE(), DATE(modification_date)))) as hotness_score
                FROM wallpaper
                WHERE modification_date >= DATE_SUB(CURDATE(), INTERVAL 30 DAY)
            """.trimIndent()

            // Filter by device type if provided
            if (deviceType != null) {
                // AND is used because the base query already has a WHERE clause; this is the only
                // placeholder, so it is bound at index 1.
                query += " AND layout = ?"
            }

            // Order by hotness score (views per day), at most 50 rows
            query += " ORDER BY hotness_score DESC LIMIT 50"

            Log.d(TAG, "Executing hot wallpapers SQL query: $query")
            val statement = connection.prepareStatement(query)
            if (deviceType != null) {
                statement.setString(1, deviceType)
            }
            resultSet = statement.executeQuery()

            Log.d(TAG, "Hot wallpapers query executed, processing results...")
            var processedRows = 0

            // Rows arrive highest hotness first, so the list keeps that order.
            while (resultSet.next()) {
                processedRows++
                val wallpaperId = resultSet.getInt("wallpaper_id_nr")
                // A null name or preview becomes an empty string, while category, colours, layout
                // and the dummy columns keep whatever getString returns, possibly null.
                val name = resultSet.getString("wallpaper_name") ?: ""
                val preview = resultSet.getString("wallpaper_preview") ?: ""
                // These two computed columns are only logged and are not stored in the wallpaper.
                val hotnessScore = resultSet.getDouble("hotness_score")
                val ageInDays = resultSet.getInt("age_in_days")

                Log.d(TAG, "Processing hot wallpaper $processedRows: ID=$wallpaperId, Name=$name, Score=$hotnessScore, Age=$ageInDays")

                // By JDBC rules getFloat and getInt give 0 and getBoolean gives false when the
                // column is SQL NULL.
                val wallpaper = DatabaseWallpaper(
                    wallpaperIdNr = wallpaperId,
                    wallpaperName = name,
                    category = resultSet.getString("category"),
                    wallpaperPreview = preview,
                    wallpaperF = resultSet.getString("wallpaper_f") ?: "",
                    wallpaperT = resultSet.getString("wallpaper_t") ?: "",
                    wallpaperVt = resultSet.getString("wallpaper_vt") ?: "",
                    dateColor = resultSet.getString("date_color"),
                    datePosX = resultSet.getFloat("date_posx"),
                    datePosY = resultSet.getFloat("date_posy"),
                    dateSize = resultSet.getFloat("date_size"),
                    clockColor = resultSet.getString("clock_color"),
                    clockPosX = resultSet.getFloat("clock_posx"),
                    clockPosY = resultSet.getFloat("clock_posy"),
                    clockSize = resultSet.getFloat("clock_size"),
                    layout = resultSet.getString("layout"),
                    premium = resultSet.getBoolean("premium"),
                    tokenCost = resultSet.getInt("token_cost"),
                    createdDate = parseDate(resultSet.getString("created_date")),
                    modificationDate = parseDate(resultSet.getString("modification_date")),
                    viewed = resultSet.getInt("viewed"),
                    downloads = resultSet.getInt("downloads"),
                    dummy1 = resultSet.getString("dummy1"),
                    dummy2 = resultSet.getString("dummy2"),
                    dummy3 = resultSet.getString("dummy3"),
                    dummy4 = resultSet.getString("dummy4")
                )

                wallpapers.add(wallpaper)
            }

            // The first statement is closed before any fallback so only one statement is open at a
            // time.
            resultSet?.close()
            statement.close()

            // If no recent wallpapers found, fall back to most recent ones
            if (wallpapers.isEmpty()) {
                Log.w(TAG, "No hot wallpapers found in last 30 days, falling back to recent wallpapers")
                
                // SELECT * returns every wallpaper column but not the computed hotness columns, so
                // the fallback mapping below does not read them.
                var fallbackQuery = """
                    SELECT * FROM wallpaper
                """.trimIndent()

                if (deviceType != null) {
                    // Here WHERE is needed because the fallback query starts without any filter.
                    fallbackQuery += " WHERE layout = ?"
                }

                fallbackQuery += " ORDER BY modification_date DESC LIMIT 50"

                Log.d(TAG, "Executing fallback query: $fallbackQuery")
                val fallbackStatement = connection.prepareStatement(fallbackQuery)
                if (deviceType != null) {
                    fallbackStatement.setString(1, deviceType)
                }
                // Reassigning resultSet lets the finally block close the fallback result set.
                resultSet = fallbackStatement.executeQuery()

                Log.d(TAG, "Fallback query executed, processing results...")
                // Reset so the completion log reports the rows read by the fallback query rather
                // than the first one.
                processedRows = 0

                while (resultSet.next()) {
                    processedRows++
                    val wallpaperId = resultSet.getInt("wallpaper_id_nr")
                    val name = resultSet.getString("wallpaper_name") ?: ""
                    val preview = resultSet.getString("wallpaper_preview") ?: ""

                    Log.d(TAG, "Processing fallback wallpaper $processedRows: ID=$wallpaperId, Name=$name")

                    // Same row-to-object mapping as the hot query, so a change to one should be
                    // mirrored in the other.
                    val wallpaper = DatabaseWallpaper(
                        wallpaperIdNr = wallpaperId,
                        wallpaperName = name,
                        category = resultSet.getString("category"),
                        wallpaperPreview = preview,
                        wallpaperF = resultSet.getString("wallpaper_f") ?: "",
                        wallpaperT = resultSet.getString("wallpaper_t") ?: "",
                        wallpaperVt = resultSet.getString("wallpaper_vt") ?: "",
                        dateColor = resultSet.getString("date_color"),
                        datePosX = resultSet.getFloat("date_posx"),
                        datePosY = resultSet.getFloat("date_posy"),
                        dateSize = resultSet.getFloat("date_size"),
                        clockColor = resultSet.getString("clock_color"),
                        clockPosX = resultSet.getFloat("clock_posx"),
                        clockPosY = resultSet.getFloat("clock_posy"),
                        clockSize = resultSet.getFloat("clock_size"),
                        layout = resultSet.getString("layout"),
                        premium = resultSet.getBoolean("premium"),
                        tokenCost = resultSet.getInt("token_cost"),
                        createdDate = parseDate(resultSet.getString("created_date")),
                        modificationDate = parseDate(resultSet.getString("modification_date")),
                        viewed = resultSet.getInt("viewed"),
                        downloads = resultSet.getInt("downloads"),
                        dummy1 = resultSet.getString("dummy1"),
                        dummy2 = resultSet.getString("dummy2"),
                        dummy3 = resultSet.getString("dummy3"),
                        dummy4 = resultSet.getString("dummy4")
                    )

                    wallpapers.add(wallpaper)
                }

                fallbackStatement.close()
            }

            // Rows read counts only the last query run, which here equals the number of wallpapers
            // created.
            Log.d(TAG, "Hot wallpapers query completed. Processed $processedRows rows, created ${wallpapers.size} wallpaper objects")

            // The list can still be empty here only when both queries produced no rows.
            if (wallpapers.isEmpty()) {
                Log.w(TAG, "No hot wallpapers found in database! Fallback to recent wallpapers was used.")
            } else {
                Log.d(TAG, "Hot wallpapers found successfully: ${wallpapers.size} wallpapers")
            }

        } catch (e: SQLException) {
            // Every catch branch logs and rethrows, so callers receive the original exception
            // while the finally block still releases resources.
            Log.e(TAG, "Database error fetching hot wallpapers: ${e.message}", e)
            throw e
        } catch (e: ClassNotFoundException) {
            Log.e(TAG, "MySQL JDBC driver not found: ${e.message}", e)
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "Unexpected error fetching hot wallpapers: ${e.message}", e)
            throw e
        } finally {
            try {
                // Per JDBC, closing an already closed result set has no effect, so this is fine
                // whether or not the fallback ran.
                resultSet?.close()
                connection.close()
                Log.d(TAG, "Database connection closed after hot wallpapers fetch")
            } catch (e: SQLException) {
                // A failure while closing is only logged, so it never replaces the result or an
                // exception already being thrown.
                Log.e(TAG, "Error closing database connection: ${e.message}")
            }
        }

        // The list is empty only if both queries found nothing; otherwise it holds up to 50
        // wallpapers.
        return wallpapers
    }

}
