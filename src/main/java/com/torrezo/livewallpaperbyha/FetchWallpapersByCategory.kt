/*
 * Fetches up to 50 wallpaper rows whose category contains the given text, optionally limited to
 * one layout, with the most recently modified first, and maps each row into a DatabaseWallpaper.
 * Credentials come from DatabaseService.fetchSecrets. A MySQL JDBC connection is tried up to three
 * times, then one prepared query runs and its rows are converted, with date columns passed through
 * service.parseDate. A connection failure on the last attempt, or any query error, is logged and
 * rethrown. The finally block closes the result set and the connection in every case.
 */
package com.torrezo.livewallpaperbyha

import android.util.Log
import java.sql.Connection
import java.sql.DriverManager
import java.sql.ResultSet
import java.sql.SQLException

internal class FetchWallpapersByCategory(
  private val category: String,
  private val deviceType: String?,
  private val service: DatabaseService
) {
  /**
   * Returns rows in query order. An empty list is only logged as a warning, while connection and
   * query failures propagate to the caller.
   */
  suspend operator fun invoke(): List<DatabaseWallpaper> {
  val wallpapers = mutableListOf<DatabaseWallpaper>()
  val secrets = DatabaseService.fetchSecrets()
  var connection: Connection? = null
  var resultSet: ResultSet? = null
  var retryCount = 0
  val maxRetries = 3
  
  Log.d("DatabaseService", "Starting to fetch wallpapers by category: $category")
  
  while (retryCount < maxRetries) {
    try {
      Class.forName("com.mysql.jdbc.Driver")
      
      val jdbcUrl = "jdbc:mysql://${secrets.dbHost}:${secrets.dbPort}/${secrets.dbName}?useSSL=true&requireSSL=true&verifyServerCertificate=true&serverTimezone=UTC&connectTimeout=15000&socketTimeout=15000&autoReconnect=true"
      
      Log.d("DatabaseService", "Connecting to database for category filter (attempt ${retryCount + 1}/$maxRetries)...")
      connection = DriverManager.getConnection(jdbcUrl, secrets.dbUser, secrets.dbPassword)
      Log.d("DatabaseService", "Database connection established for category filter")
      break
    } catch (e: Exception) {
      retryCount++
      Log.w("DatabaseService", "Database connection attempt $retryCount failed for category filter: ${e.message}")
      
      // The wait grows with each attempt: 1000 ms after the first failure and 2000 ms after the
      // second. The third failure rethrows here before any sleep, so waiting totals at most 3 s.
      if (retryCount >= maxRetries) {
        Log.e("DatabaseService", "Failed to connect to database after $maxRetries attempts for category filter")
        throw e
      }
      
      Thread.sleep(1000L * retryCount)
    }
  }
  
  // Lets the compiler treat connection as non-null for the rest of the method, including the
  // finally block.
  if (connection == null) {
    throw SQLException("Failed to establish database connection after $maxRetries attempts for category filter")
  }
  
  try {
    val baseQuery = """
      SELECT wallpaper_id_nr, wallpaper_name, category, wallpaper_preview,
        wallpaper_f, wallpaper_t, wallpaper_vt, date_color, date_posx,
        date_posy, date_size, clock_color, clock_posx, clock_posy,
        clock_size, layout, premium, token_cost, created_date, modification_date,
        viewed, downloads, dummy1, dummy2, dummy3, dummy4
      FROM wallpaper
      WHERE category LIKE ?
    """.trimIndent()
    
    // The layout filter adds a second placeholder, so index 2 must be bound only in this branch.
    // Both forms return at most the 50 most recently modified rows.
    val query = if (deviceType != null) {
      "$baseQuery AND layout = ? ORDER BY modification_date DESC LIMIT 50"
    } else {
      "$baseQuery ORDER BY modification_date DESC LIMIT 50"
    }
    
    Log.d("DatabaseService", "Executing category filter query: $query with category: '%$category%'")
    
    val statement = connection.prepareStatement(query)
    // Wrapping the category in % makes a substring match: "nature" becomes "%nature%" and also
    // matches "naturescapes". Any % or _ inside category also acts as a wildcard.
    statement.setString(1, "%$category%")
    if (deviceType != null) {
      statement.setString(2, deviceType)
    }
    resultSet = statement.executeQuery()
    
    Log.d("DatabaseService", "Category filter query executed, processing results...")
    
    var rowCount = 0
    while (resultSet.next()) {
      rowCount++
      val wallpaperId = resultSet.getInt("wallpaper_id_nr")
      val wallpaperName = resultSet.getString("wallpaper_name") ?: ""
      
      Log.d("DatabaseService", "Processing category-filtered wallpaper $rowCount: ID=$wallpaperId, Name=$wallpaperName")
      
      // Name and media columns fall back to an empty string when NULL. getFloat, getInt and
      // getBoolean already return 0 or false for SQL NULL, so missing positions and counts arrive
      // as zero.
      val wallpaper = DatabaseWallpaper(
        wallpaperIdNr = wallpaperId,
        wallpaperName = wallpaperName,
        category = resultSet.getString("category"),
        wallpaperPreview = resultSet.getString("wallpaper_preview") ?: "",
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
        createdDate = service.parseDate(resultSet.getString("created_date")),
        modificationDate = service.parseDate(resultSet.getString("modification_date")),
        viewed = resultSet.getInt("viewed"),
        downloads = resultSet.getInt("downloads"),
        dummy1 = resultSet.getString("dummy1"),
        dummy2 = resultSet.getString("dummy2"),
        dummy3 = resultSet.getString("dummy3"),
        dummy4 = resultSet.getString("dummy4")
      )
      wallpapers.add(wallpaper)
    }
    
    Log.d("DatabaseService", "Category filter query completed. Processed $rowCount rows, created ${wallpapers.size} wallpaper objects")
    
    if (wallpapers.isEmpty()) {
      Log.w("DatabaseService", "No wallpapers found for category: $category")
    }
    
    statement.close()
    return wallpapers
  } catch (e: SQLException) {
    Log.e("DatabaseService", "Database error fetching wallpapers by category: ${e.message}", e)
    throw e
  } catch (e: Exception) {
    Log.e("DatabaseService", "Unexpected error fetching wallpapers by category: ${e.message}", e)
    throw e
  } finally {
    // The result set is closed before the connection. A failure while closing is logged and
    // swallowed, so it cannot replace the exception or the list from the try block.
    try {
      resultSet?.close()
      connection.close()
      Log.d("DatabaseService", "Database connection closed after category filter fetch")
    } catch (e: SQLException) {
      Log.e("DatabaseService", "Error closing database connection: ${e.message}")
    }
  }
}
}
