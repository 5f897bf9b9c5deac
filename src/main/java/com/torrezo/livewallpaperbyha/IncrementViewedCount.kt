/*
 * Adds one to the viewed counter of a single wallpaper row and reports whether a row changed.
 * Connection setup follows the category fetch: credentials come from DatabaseService.fetchSecrets,
 * with up to three attempts and waits of 1 s and then 2 s. Unlike that fetch, every failure,
 * whether while connecting or updating, is logged and turned into false instead of thrown, so
 * callers only ever receive a Boolean.
 */
package com.torrezo.livewallpaperbyha

import android.util.Log
import java.sql.Connection
import java.sql.DriverManager
import java.sql.SQLException

internal class IncrementViewedCount(
  private val wallpaperId: Int
) {
  suspend operator fun invoke(): Boolean {
  val secrets = DatabaseService.fetchSecrets()
  var connection: Connection? = null
  var retryCount = 0
  val maxRetries = 3
  
  Log.d("DatabaseService", "Starting viewed count increment for wallpaper ID: $wallpaperId")
  
  while (retryCount < maxRetries) {
    try {
      // Load the MySQL JDBC driver
      Class.forName("com.mysql.jdbc.Driver")
      
      // Build the JDBC connection URL
      val jdbcUrl = "jdbc:mysql://${secrets.dbHost}:${secrets.dbPort}/${secrets.dbName}?useSSL=true&requireSSL=true&verifyServerCertificate=true&serverTimezone=UTC&connectTimeout=15000&socketTimeout=15000&autoReconnect=true"
      
      Log.d("DatabaseService", "Connecting to database for viewed count update (attempt ${retryCount + 1}/$maxRetries)...")
      connection = DriverManager.getConnection(jdbcUrl, secrets.dbUser, secrets.dbPassword)
      Log.d("DatabaseService", "Database connection established for viewed count update")
      break
    } catch (e: Exception) {
      retryCount++
      Log.w("DatabaseService", "Database connection attempt $retryCount failed for viewed count update: ${e.message}")
      
      if (retryCount >= maxRetries) {
        Log.e("DatabaseService", "Failed to connect to database after $maxRetries attempts for viewed count update")
        // Returning false here instead of throwing keeps the Boolean contract even when the
        // database cannot be reached.
        return false
      }
      
      // Wait before retrying
      Thread.sleep(1000L * retryCount)
    }
  }
  
  if (connection == null) {
    Log.e("DatabaseService", "Failed to establish database connection for viewed count update")
    return false
  }
  
    return try {
    // The increment runs inside a single UPDATE, so the database computes viewed + 1 itself. The
    // app never reads the count and writes it back.
    val query = "UPDATE wallpaper SET viewed = viewed + 1 WHERE wallpaper_id_nr = ?"
    Log.d("DatabaseService", "Executing UPDATE query: $query with ID: $wallpaperId")
    
    val statement = connection.prepareStatement(query)
    statement.setInt(1, wallpaperId)
    val rowsAffected = statement.executeUpdate()
    
    Log.d("DatabaseService", "Viewed count update completed. Rows affected: $rowsAffected")
    
    statement.close()
    
    // Zero rows affected means no wallpaper has this ID, for example one that was deleted. That
    // case returns false, the same as an error.
    if (rowsAffected > 0) {
      Log.d("DatabaseService", "Successfully incremented viewed count for wallpaper ID: $wallpaperId")
      true
    } else {
      Log.w("DatabaseService", "No rows were updated for wallpaper ID: $wallpaperId (wallpaper may not exist)")
      false
    }
  } catch (e: SQLException) {
    Log.e("DatabaseService", "Database error during viewed count update: ${e.message}", e)
    false
  } catch (e: Exception) {
    Log.e("DatabaseService", "Unexpected error during viewed count update: ${e.message}", e)
    false
  } finally {
    // Errors while closing are only logged, so they cannot change the value already chosen by the
    // try or catch branches.
    try {
      connection.close()
      Log.d("DatabaseService", "Database connection closed after viewed count update")
    } catch (e: SQLException) {
      Log.e("DatabaseService", "Error closing database connection: ${e.message}")
    }
  }
}
}
