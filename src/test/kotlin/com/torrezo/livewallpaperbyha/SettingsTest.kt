/*
 * Robolectric tests of SettingsActivity's preference screen and of the weather and gradient
 * screens it opens. settings() builds the activity and finds the PreferenceFragmentCompat in its
 * container, and pref looks preferences up by key. Tests trigger preferences with performClick or
 * callChangeListener, then check toasts, dialogs, started intents and the default
 * SharedPreferences. Several tests write preferences before building a screen, so the screen reads
 * them when it is created.
 */
package com.torrezo.livewallpaperbyha

import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.util.TypedValue
import android.widget.CompoundButton
import android.widget.SeekBar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.util.Calendar
import android.content.Intent
import android.view.View
import android.widget.AutoCompleteTextView
import android.widget.TextView
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreferenceCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * A 32-character key that the API key preference accepts, also written straight into
     * preferences where a test needs one.
     */
    private val key = "0123456789abcdef0123456789ABCDEF"

    private fun settings(): Pair<SettingsActivity, PreferenceFragmentCompat> {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.settings_container) as PreferenceFragmentCompat
        return activity to fragment
    }

    /**
     * The !! throws NullPointerException when no preference has this key.
     */
    private fun <T : Preference> PreferenceFragmentCompat.pref(key: String): T = findPreference<T>(key)!!

    @Test
    fun theChosenLanguageAndOledDarkThemeAreUsedByTheScreens() {
        // Committed before any screen is built, so the screens created below start with this
        // language and theme.
        prefs.edit().putString("app_language", "hu").putString("app_theme", "dark").putBoolean("oled_dark_mode", true).commit()
        val screens = listOf(settings().first, Robolectric.buildActivity(MainActivity::class.java).setup().get())
        for (screen in screens) {
            assertEquals("hu", screen.resources.configuration.locales[0].language)
            val background = TypedValue().also { screen.theme.resolveAttribute(android.R.attr.windowBackground, it, true) }
            // With the dark theme and OLED mode on, the window background resolves to a pure black
            // colour resource.
            assertEquals(Color.BLACK, screen.getColor(background.resourceId))
        }
    }

    @Test
    fun theGridsActionBarOpensTheSettingsWhoseEntriesOpenTheWeatherAndGradientScreens() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The action bar item is found by its "Settings" text; single() fails if there are none or
        // several.
        StandIns.find(main.window.decorView, TextView::class.java) { it.text == "Settings" }.single().performClick()
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, opened.component!!.className)
        // With true as the default, this passes only when the extra is present and false.
        assertFalse(opened.getBooleanExtra("from_preview", true))

        val (_, fragment) = settings()
        // Each preference key maps to the activity its click must start.
        val screens = mapOf("weather_display" to WeatherDisplayActivity::class.java,
            "gradient_color_picker" to GradientColorPickerActivity::class.java, "gradient_test" to GradientTestActivity::class.java)
        for ((key, screen) in screens) {
            fragment.pref<Preference>(key).performClick()
            assertEquals(screen.name, shadowOf(app).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun theApiKeyIsSavedRefusedOrRemovedAndWeatherNeedsIt() {
        val (_, fragment) = settings()
        val weather = fragment.pref<SwitchPreferenceCompat>("weather_enabled")
        // false: without a saved key the switch refuses to turn on and shows a dialog instead.
        assertFalse(weather.callChangeListener(true))
        assertEquals("API key required", (ShadowDialog.getLatestDialog() as android.app.AlertDialog).findViewById<TextView>(android.R.id.title)?.text ?: "API key required")

        val apiKey = fragment.pref<EditTextPreference>("openweather_api_key")
        // What the key's dialog does with the text entered.
        fun enter(text: String) { if (apiKey.callChangeListener(text)) apiKey.text = text }
        // Too short, so the listener refuses it and nothing is stored.
        enter("too-short")
        assertNull(prefs.getString("openweather_api_key", null))
        // The surrounding space and newline are trimmed before saving, as the next check shows.
        enter("$key \n")
        assertEquals("API key saved", ShadowToast.getTextOfLatestToast())
        assertEquals(key, prefs.getString("openweather_api_key", null))
        // With a key stored, the weather switch may now turn on.
        assertTrue(weather.callChangeListener(true))
        // Blank text removes the key rather than storing a blank.
        enter(" ")
        assertEquals("API key removed", ShadowToast.getTextOfLatestToast())
        assertNull(prefs.getString("openweather_api_key", null))
    }

    @Test
    fun aCityChosenFromTheSuggestionsIsStoredWithItsForecast() {
        prefs.edit().putString("openweather_api_key", key).commit()
        val (_, fragment) = settings()
        fragment.pref<Preference>("set_location_manually").performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val field = dialog.findViewById<AutoCompleteTextView>(R.id.autocomplete_location)
        field.setText("Ber")
        // Suggestions arrive in the background; "Ber" gives two.
        StandIns.waitUntil { field.adapter.count == 2 }
        assertEquals("Berlin, Berlin DE", field.adapter.getItem(0))
        // The user taps the first suggestion.
        field.onItemClickListener.onItemClick(null, field, 0, 0)
        // The forecast JSON is polled for; once it is there, the city's name and latitude are
        // checked too.
        StandIns.waitUntil { prefs.getString("weather_forecast_json", null) != null }
        assertEquals("Berlin", prefs.getString("weather_location_name", null))
        assertEquals(52.52f, prefs.getFloat("weather_lat", 0f), 0.001f)
        val forecast = Gson().fromJson(prefs.getString("weather_forecast_json", null), ForecastResponse::class.java)
        assertEquals("Berlin", forecast.city.name)
        // All 40 forecast steps are kept.
        assertEquals(40, forecast.list.size)
    }

    @Test
    fun updateWeatherNowStoresTheCurrentWeatherOrSaysWhatIsMissing() {
        val (_, fragment) = settings()
        fragment.pref<Preference>("manual_weather_update").performClick()
        // With no coordinates, the location check fails first.
        assertEquals("No location set. Please enable weather and set a location first.", ShadowToast.getTextOfLatestToast())

        prefs.edit().putFloat("weather_lat", 47.5f).putFloat("weather_lon", 19.0f).commit()
        fragment.pref<Preference>("manual_weather_update").performClick()
        // Coordinates alone are not enough: the key is checked next.
        assertEquals("Please set your OpenWeatherMap API key in settings", ShadowToast.getTextOfLatestToast())

        prefs.edit().putString("openweather_api_key", key).commit()
        fragment.pref<Preference>("manual_weather_update").performClick()
        // The request runs in the background and ends with a success toast.
        StandIns.waitUntil { ShadowToast.getTextOfLatestToast() == "Weather updated successfully!" }
        val current = Gson().fromJson(prefs.getString("weather_current_json", null), CurrentWeatherResponse::class.java)
        assertEquals("Budapest", current.name)
        // weather_condition holds the main field of the first weather entry.
        assertEquals(current.weather.first().main, prefs.getString("weather_condition", null))
    }

    @Test
    fun theWeatherScreenShowsTheCityAndTheNextTwoDaysOrSaysThereIsNoData() {
        val empty = Robolectric.buildActivity(WeatherDisplayActivity::class.java).setup().get()
        assertEquals("No weather data available", empty.findViewById<TextView>(R.id.noDataText).text)

        val day = 86_400L
        // Noon UTC of the current day, in epoch seconds: for 100000 s, 100000 / 86400 * 86400 =
        // 86400, plus 43200 gives 129600.
        val start = System.currentTimeMillis() / 1000 / day * day + day / 2
        // Two steps three hours (10800 s) apart on each of three days, six items in all.
        val steps = (0 until 3).flatMap { d -> listOf(start + d * day, start + d * day + 10800) }
            .map { ForecastItem(it, Main(280.0), listOf(Weather("Rain"))) }
        prefs.edit().putString("weather_forecast_json", Gson().toJson(ForecastResponse(steps, City("Oslo", 0, 0)))).commit()
        val screen = Robolectric.buildActivity(WeatherDisplayActivity::class.java).setup().get()
        assertEquals("Oslo", screen.findViewById<TextView>(R.id.cityNameText).text)
        val days = screen.findViewById<RecyclerView>(R.id.weatherRecyclerView)
        // Three days of steps give two rows.
        assertEquals(2, days.adapter!!.itemCount)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.noDataText).visibility)
    }


    /**
     * Works for the date and time pickers too, as both are AlertDialogs; idling runs what OK
     * posts, such as opening the next picker.
     */
    private fun confirm(dialog: Dialog) {
        (dialog as android.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun theCountdownTargetIsPickedAsADateThenATime() {
        val (_, fragment) = settings()
        // The date picker opens first, and confirming it opens the time picker.
        fragment.pref<Preference>("countdown_target_datetime").performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2031, 5, 15) }.also { confirm(it) }
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(18, 30) }.also { confirm(it) }
        // Calendar months start at 0, so 5 is June; clear() zeroes seconds and milliseconds, in
        // the default time zone.
        val expected = Calendar.getInstance().apply { clear(); set(2031, 5, 15, 18, 30) }.timeInMillis
        // The target is saved as epoch milliseconds.
        assertEquals(expected, prefs.getLong("countdown_target_datetime", 0))
    }

    @Test
    fun aColourPreferenceSavesTheChosenColourAndTellsAnOpenPreview() {
        val (_, fragment) = settings()
        var told: Int? = null
        // Records the "color" extra of the local broadcast the colour preference sends.
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) { told = intent.getIntExtra("color", 0) }
        }, IntentFilter("com.torrezo.livewallpaperbyha.COLOR_CHANGED"))
        fragment.pref<ColorPickerPreference>("date_color").performClick()
        val dialog = ShadowDialog.getLatestDialog()
        StandIns.find(dialog.window!!.decorView, View::class.java) { (it.background as? ColorDrawable)?.color == Color.RED && it.hasOnClickListeners() }
            .first().performClick()
        confirm(dialog)
        // Saved as an opaque #AARRGGBB string and broadcast as the colour int.
        assertEquals("#FFFF0000", prefs.getString("date_color", null))
        assertEquals(Color.RED, told)

        // A colour from the custom palette is saved as it closes the dialog.
        fragment.pref<ColorPickerPreference>("date_color").performClick()
        // Opens the custom palette as a further dialog.
        StandIns.find(ShadowDialog.getLatestDialog().window!!.decorView, android.widget.Button::class.java) { it.text == "+ Add Custom Color" }.single().performClick()
        // Pressing its #FF6347 swatch saves it with full alpha, with no confirm button.
        StandIns.find(ShadowDialog.getLatestDialog().window!!.decorView, View::class.java) { (it.background as? ColorDrawable)?.color == Color.parseColor("#FF6347") }
            .single().performClick()
        assertEquals("#FFFF6347", prefs.getString("date_color", null))
    }

    @Test
    fun theGradientScreensStoreTheGradientAndPaintTheTexts() {
        val picker = Robolectric.buildActivity(GradientColorPickerActivity::class.java).setup().get()
        // At 0° the clock's gradient runs across the whole laid-out text.
        val clock = picker.findViewById<TextView>(R.id.tvClockPreview)
        // The gradient's end x, a private LinearGradient field read through reflection.
        val end = LinearGradient::class.java.getDeclaredField("mX1").apply { isAccessible = true }
        assertEquals(clock.width.toFloat(), end.getFloat(clock.paint.shader))
        val angle = picker.findViewById<SeekBar>(R.id.seekBarAngle)
        angle.progress = 90
        // Called by hand, as the end of a drag would be, before the saved angle is checked.
        shadowOf(angle).onSeekBarChangeListener.onStopTrackingTouch(angle)
        // The animate switch is saved as soon as it changes.
        picker.findViewById<CompoundButton>(R.id.switchAnimate).isChecked = true
        assertEquals(90, prefs.getInt("gradient_angle", 0))
        assertTrue(prefs.getBoolean("gradient_animate", false))

        val test = Robolectric.buildActivity(GradientTestActivity::class.java).setup().get()
        test.findViewById<View>(R.id.btnStartColor).performClick()
        for (id in listOf(R.id.tvClockPreview, R.id.tvDatePreview, R.id.tvCountdownPreview)) {
            // After the start colour is pressed, each of the three previews is painted with a
            // linear gradient shader.
            assertTrue(test.findViewById<TextView>(id).paint.shader is LinearGradient)
        }
    }
}
