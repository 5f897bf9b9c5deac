/*
 * Loads up to 50 wallpaper rows, most recently modified first and optionally filtered by layout,
 * and maps each row to a DatabaseWallpaper on the IO dispatcher. It reads connection settings from
 * DatabaseService.fetchSecrets and tries to open a MySQL connection up to three times, pausing one
 * and then two seconds. It runs one query through that connection and closes the result set and
 * connection in a finally block. Connection and query exceptions are logged and rethrown, while a
 * query that matches nothing yields an empty list.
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

private const val TAG = "DatabaseService"

/**
 * With deviceType null, every layout qualifies; otherwise only rows whose layout column equals the
 * argument are returned.
 */
suspend fun DatabaseService.fetchWallpapers(deviceType: String? = null): List<DatabaseWallpaper> = withContext(Dispatchers.IO) {
    val wallpapers = mutableListOf<DatabaseWallpaper>()
    val secrets = DatabaseService.fetchSecrets()
    
    var connection: Connection? = null
    var resultSet: ResultSet? = null
    var retryCount = 0
    // With three attempts, the pauses are 1000 ms after the first failure and 2000 ms after the
    // second, and the third failure is rethrown.
    val maxRetries = 3
    
    Log.d(TAG, "Starting database fetch operation...")
    Log.d(TAG, "Database details - Host: ${secrets.dbHost}, Port: ${secrets.dbPort}, Database: ${secrets.dbName}, User: ${secrets.dbUser}")
    
    while (retryCount < maxRetries) {
        try {
            // Load MySQL JDBC driver
            Log.d(TAG, "Loading MySQL JDBC driver...")
            Class.forName("com.mysql.jdbc.Driver")
            Log.d(TAG, "MySQL JDBC driver loaded successfully")
            
            // Build connection URL with timeout settings
            val connectionUrl = "jdbc:mysql://${secrets.dbHost}:${secrets.dbPort}/${secrets.dbName}?useSSL=true&requireSSL=true&verifyServerCertificate=true&serverTimezone=UTC&connectTimeout=15000&socketTimeout=15000&autoReconnect=true"
            
            Log.d(TAG, "Connection URL: $connectionUrl")
            Log.d(TAG, "Connecting to database (attempt ${retryCount + 1}/$maxRetries)...")
            
            // Connect to database
            connection = DriverManager.getConnection(connectionUrl, secrets.dbUser, secrets.dbPassword)
            Log.d(TAG, "Database connection established successfully")
            break
        } catch (e: Exception) {
            // Any exception counts here, including a missing driver class, so each kind of failure
            // uses up one attempt.
            retryCount++
            Log.w(TAG, "Database connection attempt $retryCount failed: ${e.message}")
            Log.w(TAG, "Exception type: ${e.javaClass.simpleName}")
            e.printStackTrace()
            
            if (retryCount >= maxRetries) {
                Log.e(TAG, "Failed to connect to database after $maxRetries attempts")
                // Propagates the last attempt's exception unchanged to the caller of
                // fetchWallpapers.
                throw e
            }
            
            // Wait before retry
            Log.d(TAG, "Waiting ${1000 * retryCount.toLong()}ms before retry...")
            Thread.sleep(1000 * retryCount.toLong())
        }
    }
    
    // Lets the compiler treat connection as non-null after this point; the loop itself only exits
    // after assignment or by throwing.
    if (connection == null) {
        throw SQLException("Failed to establish database connection after $maxRetries attempts")
    }
    
    try {
        // Query wallpapers from database
        val baseQuery = """SELECT wallpaper_id_nr, wallpaper_name, category, wallpaper_preview,
        wallpaper_f, wallpaper_t, wallpaper_vt, date_color, date_posx,
        date_posy, date_size, clock_color, clock_posx, clock_posy,
        clock_size, layout, premium, token_cost, created_date, modification_date,
        viewed, downloads, dummy1, dummy2, dummy3, dummy4
FROM wallpaper"""
        // Sorting by modification_date DESC puts the most recently changed rows first, and with a
        // layout filter LIMIT 50 counts only matching rows.
        val query = if (deviceType != null) {
            "$baseQuery WHERE layout = ? ORDER BY modification_date DESC LIMIT 50"
        } else {
            "$baseQuery ORDER BY modification_date DESC LIMIT 50"
        }
        
        Log.d(TAG, "Executing SQL query: $query")
        
        // The layout value is bound to the single ? placeholder instead of being joined into the
        // SQL text.
        val statement: PreparedStatement = connection.prepareStatement(query)
        if (deviceType != null) {
            statement.setString(1, deviceType)
        }
        resultSet = statement.executeQuery()
        
        Log.d(TAG, "Query executed, processing results...")
        
        var rowCount = 0
        // Rows are appended in query order, so the list keeps the newest-first sort.
        while (resultSet.next()) {
            rowCount++
            val wallpaperId = resultSet.getInt("wallpaper_id_nr")
            // NULL name and preview become empty strings; other string columns such as category
            // may stay null.
            val wallpaperName = resultSet.getString("wallpaper_name") ?: ""
            val wallpaperPreview = resultSet.getString("wallpaper_preview") ?: ""
            
            Log.d(TAG, "Processing wallpaper $rowCount: ID=$wallpaperId, Name=$wallpaperName, Preview=$wallpaperPreview")
            
            // A NULL numeric column reads as 0 and a NULL boolean as false through standard JDBC
            // getters, so such rows are kept with zero values.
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
        
        Log.d(TAG, "Query completed. Processed $rowCount rows, created ${wallpapers.size} wallpaper objects")
        
        // An empty result is only logged; the function still returns the empty list without
        // throwing.
        if (wallpapers.isEmpty()) {
            Log.w(TAG, "No wallpapers found in database! The 'wallpaper' table might be empty or the query returned no results.")
        }
        
    } catch (e: SQLException) {
        Log.e(TAG, "Database error: ${e.message}", e)
        throw e
    } catch (e: ClassNotFoundException) {
        Log.e(TAG, "MySQL JDBC driver not found: ${e.message}", e)
        throw e
    } catch (e: Exception) {
        Log.e(TAG, "Unexpected error: ${e.message}", e)
        throw e
    } finally {
        // Closing errors are logged and swallowed so they do not override the returned list or a
        // pending exception.
        try {
            resultSet?.close()
            connection.close()
            Log.d(TAG, "Database connection closed")
        } catch (e: SQLException) {
            Log.e(TAG, "Error closing database connection: ${e.message}")
        }
    }
    
    // Returned only when the query block finished without throwing.
    wallpapers
}
