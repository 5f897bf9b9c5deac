/*
 * Checks that ContextUtils.updateLocale applies the stored app_language to a new context and
 * leaves the application context as it was.
 */
package com.torrezo.livewallpaperbyha

import androidx.preference.PreferenceManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ContextUtilsTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun chosenLanguageGivesAContextInThatLocaleWithTheAppResources() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("app_language", "hu").commit()

        val localized = ContextUtils.updateLocale(context)

        assertEquals("hu", localized.resources.configuration.locales[0].language)
        // The original context keeps its locale, so the change lives only in the context that was
        // returned.
        assertNotEquals("hu", context.resources.configuration.locales[0].language)
        // The localized context still resolves the app's string resources.
        assertEquals(context.getString(R.string.app_name), localized.getString(R.string.app_name))
    }
}
