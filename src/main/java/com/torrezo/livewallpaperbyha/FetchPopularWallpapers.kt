/*
 * Loads up to 50 wallpaper rows ranked by views per day since creation, optionally filtered by
 * layout, and maps each row to a DatabaseWallpaper. The extension function runs on the IO
 * dispatcher. It gets credentials from DatabaseService.fetchSecrets and opens a MySQL connection,
 * trying up to three times with growing pauses. It then runs the ranked query, and if that yields
 * no rows it runs a second query ordered by raw views and then modification date, adding those
 * rows to the same list. The one connection is closed in a finally block whatever the outcome, and
 * connection or query exceptions are logged and rethrown to the caller.
 */
package com.torrezo.livewallpaperbyha

import android.util.Log
import java.sql.Connection
import java.sql.DriverManager
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.SQLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * File-private, so the sibling file can declare the same name; both hold the same value, so log
 * lines from both fetch functions appear under one tag.
 */
private const val TAG = "DatabaseService"

/**
 * A null deviceType skips the layout filter, and a non-null one keeps only rows whose layout
 * column equals it. withContext moves the blocking JDBC calls off the caller's dispatcher and
 * returns the block's last expression, the list.
 */
suspend fun DatabaseService.fetchPopularWallpapers(deviceType: String? = null): List<DatabaseWallpaper> = withContext(Dispatchers.IO) {
    // Filled by the ranked query, or by the fallback query when the ranked one gave nothing, and
    // returned as it stands.
    val wallpapers = mutableListOf<DatabaseWallpaper>()
    // Supplies the host, port, database name, user and password used to build the connection URL
    // below.
    val secrets = DatabaseService.fetchSecrets()
    
    var connection: Connection? = null
    // Held outside the query block so the finally block can close whichever result set was
    // assigned last.
    var resultSet: ResultSet? = null
    var retryCount = 0
    val maxRetries = 3
    
    Log.d(TAG, "Starting popular wallpapers fetch operation...")
    
    // Trace: if attempt 1 fails, retryCount becomes 1 and the loop sleeps 1000 ms. If attempt 2
    // fails, it becomes 2 and the loop sleeps 2000 ms. If attempt 3 fails, it reaches 3 and the
    // exception is rethrown. At most three connects are tried, each bounded by the URL's 15000 ms
    // connectTimeout.
    while (retryCount < maxRetries) {
        try {
            // Load MySQL JDBC driver
            Class.forName("com.mysql.jdbc.Driver")
            
            // Build connection URL with timeout settings
            val connectionUrl = "jdbc:mysql://${secrets.dbHost}:${secrets.dbPort}/${secrets.dbName}?useSSL=true&requireSSL=true&verifyServerCertificate=true&serverTimezone=UTC&connectTimeout=15000&socketTimeout=15000&autoReconnect=true"
            
            Log.d(TAG, "Connecting to database for popular wallpapers (attempt ${retryCount + 1}/$maxRetries)...")
            
            // Connect to database
            connection = DriverManager.getConnection(connectionUrl, secrets.dbUser, secrets.dbPassword)
            Log.d(TAG, "Database connection established for popular wallpapers")
            // Leaves the loop with connection assigned, so no further attempts or pauses happen.
            break
        } catch (e: Exception) {
            // The catch takes any Exception, including a missing driver class, so every failure
            // uses up one attempt the same way.
            retryCount++
            Log.w(TAG, "Database connection attempt $retryCount failed for popular wallpapers: ${e.message}")
            
            if (retryCount >= maxRetries) {
                Log.e(TAG, "Failed to connect to database after $maxRetries attempts for popular wallpapers")
                // Rethrows the last attempt's own exception, so the caller sees the real cause
                // rather than the generic SQLException below.
                throw e
            }
            
            // Wait before retry
            Thread.sleep(1000 * retryCount.toLong())
        }
    }
    
    // The loop only exits by break after assignment or by throwing. This check lets the compiler
    // treat connection as non-null, so later calls need no safe-call operator.
    if (connection == null) {
        throw SQLException("Failed to establish database connection after $maxRetries attempts for popular wallpapers")
    }
    
    try {
        // Query popular wallpapers based on views weighted by recency
        // Popularity score = views / max(1, age_in_days)
        // This gives higher weight to recent wallpapers with high view counts
        val baseQuery = """SELECT wallpaper_id_nr, wallpaper_name, category, wallpaper_preview,
        wallpaper_f, wallpaper_t, wallpaper_vt, date_color, date_posx,
        date_posy, date_size, clock_color, clock_posx, clock_posy,
        clock_size, layout, premium, token_cost, created_date, modification_date,
        viewed, downloads, dummy1, dummy2, dummy3, dummy4,
        GREATEST(1, DATEDIFF(CURDATE(), DATE(created_date))) as age_in_days,
        (viewed / GREATEST(1, DATEDIFF(CURDATE(), DATE(created_date)))) as popularity_score
FROM wallpaper"""
        // Worked example: viewed = 300 with created_date 10 days ago gives 300 / 10 = 30. A row
        // created today has DATEDIFF 0, which GREATEST raises to 1, so its score equals its views.
        // WHERE filters before ORDER BY, so LIMIT 50 counts only rows matching the layout.
        val query = if (deviceType != null) {
            "$baseQuery WHERE layout = ? ORDER BY popularity_score DESC LIMIT 50"
        } else {
            "$baseQuery ORDER BY popularity_score DESC LIMIT 50"
        }
        
        Log.d(TAG, "Executing popular wallpapers SQL query: $query")
        
        // The layout value goes in through the single ? placeholder rather than being joined into
        // the SQL text, so index 1 must match that placeholder.
        val statement: PreparedStatement = connection.prepareStatement(query)
        if (deviceType != null) {
            statement.setString(1, deviceType)
        }
        resultSet = statement.executeQuery()
        
        Log.d(TAG, "Popular wallpapers query executed, processing results...")
        
        var rowCount = 0
        // Each row is mapped and appended in the order the query sorted them, highest score first.
        while (resultSet.next()) {
            rowCount++
            val wallpaperId = resultSet.getInt("wallpaper_id_nr")
            // A NULL name or preview becomes an empty string, while nullable fields such as
            // category and colors pass through as null.
            val wallpaperName = resultSet.getString("wallpaper_name") ?: ""
            val wallpaperPreview = resultSet.getString("wallpaper_preview") ?: ""
            val popularityScore = resultSet.getDouble("popularity_score")
            val ageInDays = resultSet.getInt("age_in_days")
            
            Log.d(TAG, "Processing popular wallpaper $rowCount: ID=$wallpaperId, Name=$wallpaperName, Score=$popularityScore, Age=$ageInDays")
            
            // Standard JDBC getters return 0 for a NULL numeric column and false for a NULL
            // boolean. Such rows get zero positions, sizes and counts rather than failing.
            val wallpaper = DatabaseWallpaper(
                wallpaperIdNr = wallpaperId,
                wallpaperName = wallpaperName,
                category = resultSet.getString("category"),
                wallpaperPreview = wallpaperPreview,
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
        
        // Closed before the fallback branch reassigns resultSet, so the first cursor is not left
        // open once the variable points elsewhere.
        resultSet.close()
        statement.close()
        
        // If the query returned no wallpapers, fall back to the most viewed, then most recently modified ones
        if (wallpapers.isEmpty()) {
            Log.w(TAG, "No popular wallpapers found (all have 0 views), falling back to most viewed wallpapers")
            
            // The ranked query filters only by layout, so this branch runs only when that query
            // returned zero rows. SELECT * still provides every column the mapping below reads,
            // but has no age or score columns, so this loop reads neither.
            val fallbackQuery = if (deviceType != null) {
                "SELECT * FROM wallpaper WHERE layout = ? ORDER BY viewed DESC, modification_date DESC LIMIT 50"
            } else {
                "SELECT * FROM wallpaper ORDER BY viewed DESC, modification_date DESC LIMIT 50"
            }
            
            Log.d(TAG, "Executing fallback query: $fallbackQuery")
            // Binds the same deviceType to the fallback's one placeholder, keeping the layout
            // filter identical to the ranked query.
            val fallbackStatement: PreparedStatement = connection.prepareStatement(fallbackQuery)
            if (deviceType != null) {
                fallbackStatement.setString(1, deviceType)
            }
            resultSet = fallbackStatement.executeQuery()
            
            Log.d(TAG, "Fallback query executed, processing results...")
            
            // Reset so the completion log reports the fallback query's row count when the fallback
            // ran.
            rowCount = 0
            while (resultSet.next()) {
                rowCount++
                val wallpaperId = resultSet.getInt("wallpaper_id_nr")
                val wallpaperName = resultSet.getString("wallpaper_name") ?: ""
                val wallpaperPreview = resultSet.getString("wallpaper_preview") ?: ""
                
                Log.d(TAG, "Processing fallback wallpaper $rowCount: ID=$wallpaperId, Name=$wallpaperName")
                
                val wallpaper = DatabaseWallpaper(
                    wallpaperIdNr = wallpaperId,
                    wallpaperName = wallpaperName,
                    category = resultSet.getString("category"),
                    wallpaperPreview = wallpaperPreview,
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
            
            // Only the statement is closed here; the fallback result set stays in resultSet and is
            // closed by the finally block.
            fallbackStatement.close()
        }
        
        Log.d(TAG, "Popular wallpapers query completed. Processed $rowCount rows, created ${wallpapers.size} wallpaper objects")
        
        if (wallpapers.isEmpty()) {
            Log.w(TAG, "No popular wallpapers found in database! Fallback to most viewed wallpapers was used.")
        } else {
            Log.d(TAG, "Popular wallpapers found successfully: ${wallpapers.size} wallpapers")
        }
        
    } catch (e: SQLException) {
        // Each catch logs with the stack trace and rethrows, so the caller gets the failure after
        // the finally block has closed the connection.
        Log.e(TAG, "Database error fetching popular wallpapers: ${e.message}", e)
        throw e
    } catch (e: ClassNotFoundException) {
        Log.e(TAG, "MySQL JDBC driver not found: ${e.message}", e)
        throw e
    } catch (e: Exception) {
        Log.e(TAG, "Unexpected error fetching popular wallpapers: ${e.message}", e)
        throw e
    } finally {
        // Errors while closing are logged and swallowed so they do not replace the returned list
        // or an exception already on its way out.
        try {
            resultSet?.close()
            connection.close()
            Log.d(TAG, "Database connection closed after popular wallpapers fetch")
        } catch (e: SQLException) {
            Log.e(TAG, "Error closing database connection: ${e.message}")
        }
    }
    
    // May be an empty list when no rows match, which callers receive as a normal result rather
    // than an error.
    wallpapers
}
