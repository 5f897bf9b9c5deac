/*
 * Immutable value holder for database connection settings, all stored as strings, including the
 * port.
 */
package com.torrezo.livewallpaperbyha

data class DatabaseSecrets(
    val dbHost: String,
    val dbPort: String,
    val dbName: String,
    val dbUser: String,
    val dbPassword: String,
)
