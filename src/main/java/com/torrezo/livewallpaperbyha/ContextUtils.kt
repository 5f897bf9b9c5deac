/*
 * Builds a context whose locale follows the "app_language" preference. The caller must use the
 * returned context, because the passed one keeps its configuration.
 */
package com.torrezo.livewallpaperbyha

import android.content.Context
import android.content.res.Configuration

import androidx.preference.PreferenceManager

import java.util.Locale

object ContextUtils {
    fun updateLocale(context: Context): Context {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // A missing key or a null value is treated as "system".
        val language = prefs.getString("app_language", "system") ?: "system"
        
        // Codes not listed, such as "ru", fall back to the device default, just as "system" does.
        val locale = when (language) {
            "system" -> Locale.getDefault()
            "en" -> Locale.ENGLISH
            "hu" -> Locale("hu", "HU")
            "es" -> Locale("es", "ES")
            "fr" -> Locale.FRENCH
            "de" -> Locale.GERMAN
            "it" -> Locale.ITALIAN
            "pt" -> Locale("pt", "PT")
            "zh" -> Locale.CHINESE
            "ja" -> Locale.JAPANESE
            else -> Locale.getDefault()
        }
        
        // Copies the configuration so the source context's resources are not modified.
        val config = Configuration(context.resources.configuration)
        config.setLocale(locale)
        return context.createConfigurationContext(config)
    }
}
