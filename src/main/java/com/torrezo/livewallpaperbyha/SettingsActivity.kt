/*
 * Runs the wallpaper settings screen: it applies the stored theme and locale before any view
 * exists, then hosts a nested preference fragment whose click and change listeners call back into
 * the activity. Weather setup has two steps. A location comes from the fused location provider or
 * from a geocoding search, and its coordinates are saved as floats. A forecast request on an IO
 * coroutine scope then condenses the response and stores it as JSON with a timestamp. All state is
 * shared through the default SharedPreferences, where a latitude of -999 means no location is
 * stored. Theme, OLED and language changes recreate the activity so the new values take effect.
 */
package com.torrezo.livewallpaperbyha

import android.Manifest
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.app.WallpaperManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreferenceCompat
import com.google.android.gms.location.LocationServices
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Suppress("DEPRECATION")
class SettingsActivity : AppCompatActivity() {

    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult; results carrying any
     * other request code are ignored there.
     */
    private val LOCATION_PERMISSION_REQUEST_CODE = 1001
    /**
     * Built on first access, which happens inside apiScope coroutines, so construction runs off
     * the main thread; the base URL ends in a slash, as Retrofit requires for relative endpoint
     * paths.
     */
    private val weatherApiService by lazy { Retrofit.Builder().baseUrl("https://api.openweathermap.org/").addConverterFactory(GsonConverterFactory.create()).build().create(WeatherApiService::class.java) }
    /**
     * Scope for every network call; the SupervisorJob keeps one failed child from cancelling
     * sibling requests, though each launch here also catches its own exceptions.
     */
    private val apiScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Used only to return to the main thread for toasts and suggestion callbacks from apiScope
     * results.
     */
    private val mainScope = CoroutineScope(Dispatchers.Main)
    private var fromPreview = false

    /**
     * Wraps the base context before the activity uses it, so resources resolved afterward go
     * through ContextUtils.updateLocale; each recreate runs this again.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ContextUtils.updateLocale(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must come before super.onCreate and setContentView, because setTheme only affects views
        // inflated after it.
        applyTheme()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        fromPreview = intent.getBooleanExtra("from_preview", false)

        // Needs the layout already set, since it looks up settings_container to paint its
        // background.
        updateThemeColors()

        // On a configuration change the fragment manager restores the existing fragment itself;
        // replacing it again would discard the restored instance and its state.
        if (savedInstanceState == null) {
            supportFragmentManager
                .beginTransaction()
                .replace(R.id.settings_container, SettingsFragment())
                .commit()
        }

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            title = "Wallpaper Settings"
            // Matches the status bar, as both take their color from getThemePrimaryColor.
            setBackgroundDrawable(ColorDrawable(getThemePrimaryColor()))
        }
    }

    /**
     * Reads the same app_theme and oled_dark_mode keys that the fragment listeners change. For
     * "system", the current configuration picks the style: a device in night mode with
     * oled_dark_mode true gets OLEDDark. A theme value other than the three handled leaves the
     * activity's theme untouched.
     */
    private fun applyTheme() {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val theme = sharedPreferences.getString("app_theme", "system") ?: "system"
        val oledDarkMode = sharedPreferences.getBoolean("oled_dark_mode", false)

        when (theme) {
            "system" -> {
                // Masking uiMode keeps only the night bits, giving UI_MODE_NIGHT_NO, YES or
                // UNDEFINED; UNDEFINED is handled as light below.
                val currentNightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
                when (currentNightMode) {
                    Configuration.UI_MODE_NIGHT_NO -> {
                        setTheme(R.style.Theme_LiveWallpaperbyHA_Light)
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                    }
                    Configuration.UI_MODE_NIGHT_YES -> {
                        if (oledDarkMode) {
                            setTheme(R.style.Theme_LiveWallpaperbyHA_OLEDDark)
                        } else {
                            setTheme(R.style.Theme_LiveWallpaperbyHA_StandardDark)
                        }
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                    }
                    else -> {
                        setTheme(R.style.Theme_LiveWallpaperbyHA_Light)
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                    }
                }
                // This last call leaves the process-wide default at follow-system for the "system"
                // choice, which sends getThemePrimaryColor and updateThemeColors to their
                // configuration-based branch.
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            }
            "light" -> {
                setTheme(R.style.Theme_LiveWallpaperbyHA_Light)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
            "dark" -> {
                if (oledDarkMode) {
                    setTheme(R.style.Theme_LiveWallpaperbyHA_OLEDDark)
                } else {
                    setTheme(R.style.Theme_LiveWallpaperbyHA_StandardDark)
                }
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        }
    }

    /**
     * Resolves the bar color in three steps. An explicit light or dark theme decides directly.
     * Otherwise the process-wide default night mode decides. If that mode is neither NO nor YES,
     * as with follow-system, the current configuration decides. In every dark outcome,
     * oled_dark_mode picks the first of the two dark values.
     */
    private fun getThemePrimaryColor(): Int {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val theme = sharedPreferences.getString("app_theme", "system") ?: "system"
        val oledDarkMode = sharedPreferences.getBoolean("oled_dark_mode", false)

        return when (theme) {
            "light" -> Color.parseColor("#6200EE")
            "dark" -> {
                when {
                    oledDarkMode -> Color.parseColor("#000000")
                    else -> Color.parseColor("#1E1E1E")
                }
            }
            else -> {
                when {
                    AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_NO -> {
                        Color.parseColor("#6200EE")
                    }
                    AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES -> {
                        when {
                            oledDarkMode -> Color.parseColor("#000000")
                            else -> Color.parseColor("#1E1E1E")
                        }
                    }
                    else -> {
                        val currentNightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
                        when (currentNightMode) {
                            Configuration.UI_MODE_NIGHT_NO -> Color.parseColor("#6200EE")
                            Configuration.UI_MODE_NIGHT_YES -> {
                                when {
                                    oledDarkMode -> Color.parseColor("#000000")
                                    else -> Color.parseColor("#1E1E1E")
                                }
                            }
                            else -> Color.parseColor("#6200EE")
                        }
                    }
                }
            }
        }
    }

    /**
     * Uses the same three-step resolution as getThemePrimaryColor, but picks a background for the
     * settings container, with its own light value; an unrecognized theme string falls back to the
     * light background.
     */
    private fun updateThemeColors() {
        val primaryColor = getThemePrimaryColor()
        // The status bar takes the primary color, not the background color.
        window.statusBarColor = primaryColor

        val container = findViewById<FrameLayout>(R.id.settings_container)
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val theme = sharedPreferences.getString("app_theme", "system") ?: "system"
        val oledDarkMode = sharedPreferences.getBoolean("oled_dark_mode", false)

        val backgroundColor = when (theme) {
            "system" -> {
                when {
                    AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_NO -> Color.parseColor("#FFFFFF")
                    AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES -> {
                        when {
                            oledDarkMode -> Color.parseColor("#000000")
                            else -> Color.parseColor("#1E1E1E")
                        }
                    }
                    else -> {
                        val currentNightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
                        when (currentNightMode) {
                            Configuration.UI_MODE_NIGHT_NO -> Color.parseColor("#FFFFFF")
                            Configuration.UI_MODE_NIGHT_YES -> {
                                when {
                                    oledDarkMode -> Color.parseColor("#000000")
                                    else -> Color.parseColor("#1E1E1E")
                                }
                            }
                            else -> Color.parseColor("#FFFFFF")
                        }
                    }
                }
            }
            "light" -> Color.parseColor("#FFFFFF")
            "dark" -> {
                when {
                    oledDarkMode -> Color.parseColor("#000000")
                    else -> Color.parseColor("#1E1E1E")
                }
            }
            else -> Color.parseColor("#FFFFFF")
        }

        // With ?., a layout lacking a settings_container view gets no background set.
        container?.setBackgroundColor(backgroundColor)
    }

    /**
     * Stores the chosen code under app_language. The RELOAD_PREFERENCES broadcast goes out only
     * when the live wallpaper currently set belongs to this package. With a static wallpaper,
     * wallpaperInfo is null, the comparison fails and nothing is sent.
     */
    private fun setAppLanguage(languageCode: String) {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        sharedPreferences.edit().putString("app_language", languageCode).apply()

        val wallpaperManager = getSystemService(Context.WALLPAPER_SERVICE) as WallpaperManager
        if (wallpaperManager.wallpaperInfo?.packageName == packageName) {
            sendBroadcast(Intent("com.torrezo.livewallpaperbyha.RELOAD_PREFERENCES"))
        }
    }

    /**
     * Runs from the manual_weather_update preference. Unlike fetchWeatherData, it ignores the
     * update mode and the twelve-hour interval, and it fetches both current conditions and the
     * forecast. It stores them, plus the condition string, only when both responses succeed with a
     * body.
     */
    private fun performManualWeatherUpdate() {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val latitude = sharedPreferences.getFloat("weather_lat", -999f).toDouble()
        val longitude = sharedPreferences.getFloat("weather_lon", -999f).toDouble()
        val apiKey = sharedPreferences.getString("openweather_api_key", "")

        // -999 is the default read when weather_lat was never saved, so it marks a missing
        // location; longitude is not checked because saveLocationAndFetchWeather always writes
        // both together.
        if (latitude == -999.0) {
            Toast.makeText(this, "No location set. Please enable weather and set a location first.", Toast.LENGTH_LONG).show()
            return
        }

        if (apiKey.isNullOrEmpty()) {
            Toast.makeText(this, "Please set your OpenWeatherMap API key in settings", Toast.LENGTH_LONG).show()
            return
        }

        Toast.makeText(this, "Updating weather data...", Toast.LENGTH_SHORT).show()

        // The two requests run one after the other on the IO scope; an exception from either, such
        // as a network failure, lands in the catch and becomes a toast.
        apiScope.launch {
            try {
                val currentResponse = weatherApiService.getCurrentWeather(latitude, longitude, apiKey = apiKey)
                val forecastResponse = weatherApiService.getForecast(latitude, longitude, apiKey = apiKey)

                if (currentResponse.isSuccessful && currentResponse.body() != null &&
                    forecastResponse.isSuccessful && forecastResponse.body() != null) {

                    val currentWeather = currentResponse.body()!!
                    val forecastWeather = forecastResponse.body()!!

                    // An empty weather array falls back to "Clear", the same default applied to
                    // each forecast item below.
                    val currentCondition = currentWeather.weather.firstOrNull()?.main ?: "Clear"
                    val currentTemp = currentWeather.main.temp

                    // The stored object carries only the condition, temperature and city name
                    // taken from the response.
                    val processedCurrent = CurrentWeatherResponse(
                        weather = listOf(com.torrezo.livewallpaperbyha.Weather(main = currentCondition)),
                        main = com.torrezo.livewallpaperbyha.Main(temp = currentTemp),
                        name = currentWeather.name
                    )

                    // Each forecast entry keeps its timestamp, its temperature and its first
                    // condition; an item with an empty weather list, for example, is stored with
                    // condition "Clear".
                    val forecastItems = forecastWeather.list.map { item ->
                        com.torrezo.livewallpaperbyha.ForecastItem(
                            dt = item.dt,
                            main = com.torrezo.livewallpaperbyha.Main(temp = item.main.temp),
                            weather = listOf(com.torrezo.livewallpaperbyha.Weather(main = item.weather.firstOrNull()?.main ?: "Clear"))
                        )
                    }

                    val processedForecast = ForecastResponse(
                        list = forecastItems,
                        city = com.torrezo.livewallpaperbyha.City(
                            name = forecastWeather.city.name,
                            sunrise = forecastWeather.city.sunrise,
                            sunset = forecastWeather.city.sunset
                        )
                    )

                    val gson = Gson()
                    // weather_enabled is set to true together with the data, and
                    // weather_last_update feeds the twelve-hour check in fetchWeatherData.
                    sharedPreferences.edit()
                        .putBoolean("weather_enabled", true)
                        .putString("weather_current_json", gson.toJson(processedCurrent))
                        .putString("weather_forecast_json", gson.toJson(processedForecast))
                        .putString("weather_condition", currentCondition)
                        .putLong("weather_last_update", System.currentTimeMillis())
                        .apply()

                    // Toasts must be shown on the main thread, so results from the IO coroutine
                    // are posted through mainScope.
                    mainScope.launch {
                        Toast.makeText(this@SettingsActivity, "Weather updated successfully!", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    // Reached when either call returns an error status or an empty body; no
                    // preference changes in that case.
                    mainScope.launch {
                        Toast.makeText(this@SettingsActivity, "Failed to update weather data", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                mainScope.launch {
                    Toast.makeText(this@SettingsActivity, "Error updating weather: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun parseTimeToMillis(timeString: String): Long {
        return try {
            val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.getDefault())
            val date = sdf.parse(timeString)
            date?.time ?: System.currentTimeMillis()
        } catch (_: Exception) {
            System.currentTimeMillis()
        }
    }

    /**
     * Public so the fragment can call it from the use_current_location click. If permission is
     * already held, it goes straight to fetchCurrentLocation; otherwise the answer arrives later
     * in onRequestPermissionsResult.
     */
    fun requestLocationPermission() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), LOCATION_PERMISSION_REQUEST_CODE)
        } else {
            fetchCurrentLocation()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Requests still running end with the screen, and no toast comes from a closed one.
        apiScope.cancel()
        mainScope.cancel()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            // grantResults is empty when the permission request is interrupted without a choice;
            // index 0 is the only permission that was requested.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                fetchCurrentLocation()
            } else {
                Toast.makeText(this, "Location permission denied", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun fetchCurrentLocation() {
        // Checked again because the method is reached from two paths, and the location call needs
        // the permission at the moment it runs.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) return
        // lastLocation returns the last cached fix without requesting a new one, so it can be
        // null, for example when no fix has been taken since location was turned on.
        LocationServices.getFusedLocationProviderClient(this).lastLocation.addOnSuccessListener { location ->
            if (location != null) {
                // The fixed label "Current Location" becomes the stored location name shown in the
                // settings summary.
                saveLocationAndFetchWeather(location.latitude, location.longitude, "Current Location")
            } else {
                Toast.makeText(this, "Unable to get current location", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Public so the fragment's set_location_manually click can open it. Typing drives geocoding
     * lookups; choosing a suggestion saves its coordinates, starts a forced weather fetch and
     * closes the dialog.
     */
    fun showManualLocationDialog() {
        val builder = AlertDialog.Builder(this)
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_location_search, null)
        val autoCompleteTextView = dialogView.findViewById<AutoCompleteTextView>(R.id.autocomplete_location)
        // Holds the results behind the dropdown. It is replaced on each callback, and a click
        // looks up the same position in it as in the display list.
        var suggestions: List<GeoResponse> = emptyList()
        val adapter = ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line)
        autoCompleteTextView.setAdapter(adapter)

        autoCompleteTextView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Lookups start at three characters, and each later keystroke starts another
                // request.
                if (!s.isNullOrBlank() && s.length > 2) {
                    fetchLocationSuggestions(s.toString()) { geoResults ->
                        suggestions = geoResults
                        // A result with name Springfield, a null state and country US shows as
                        // "Springfield,  US", with a double space where the empty state sits.
                        val displayList = geoResults.map { "${it.name}, ${it.state ?: ""} ${it.country}" }
                        adapter.clear()
                        adapter.addAll(displayList)
                        // Filtering with null makes ArrayAdapter show every entry, so suggestions
                        // whose text does not start with the typed query still appear.
                        adapter.filter.filter(null)
                    }
                }
            }
        })

        builder.setView(dialogView).setTitle("Enter City Name").setNegativeButton("Cancel", null)
        val dialog = builder.create()
        // Set after create so the listener can dismiss the very dialog it belongs to.
        autoCompleteTextView.setOnItemClickListener { _, _, position, _ ->
            val selectedLocation = suggestions[position]
            saveLocationAndFetchWeather(selectedLocation.lat, selectedLocation.lon, selectedLocation.name)
            dialog.dismiss()
        }
        dialog.show()
    }

    /**
     * Calls back on the main thread with an empty list when no API key is stored or the request
     * throws, and with the mapped results on success. An unsuccessful response or an empty body
     * triggers no callback, so the dropdown keeps its previous entries.
     */
    private fun fetchLocationSuggestions(query: String, callback: (List<GeoResponse>) -> Unit) {
        apiScope.launch {
            try {
                val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this@SettingsActivity)
                val apiKey = sharedPreferences.getString("openweather_api_key", "")

                if (apiKey.isNullOrEmpty()) {
                    mainScope.launch { callback(emptyList()) }
                    return@launch
                }

                val response = weatherApiService.findLocationByName(query, apiKey = apiKey)
                if (response.isSuccessful && response.body() != null) {
                    val geoResponses = response.body()!!.map { GeoResponse(it.name, it.lat, it.lon, it.country, it.state) }
                    mainScope.launch { callback(geoResponses) }
                }
            } catch (e: Exception) {
                mainScope.launch { callback(emptyList()) }
            }
        }
    }

    /**
     * Coordinates are stored as floats to match the getFloat reads elsewhere; the forced fetch
     * then skips both the manual-mode check and the interval check in fetchWeatherData.
     */
    private fun saveLocationAndFetchWeather(lat: Double, lon: Double, name: String) {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        sharedPreferences.edit()
            .putFloat("weather_lat", lat.toFloat())
            .putFloat("weather_lon", lon.toFloat())
            .putString("weather_location_name", name)
            .apply()

        Toast.makeText(this, "Location set to: $name", Toast.LENGTH_SHORT).show()
        fetchWeatherData(forceUpdate = true)
    }

    /**
     * Writes only the forecast JSON and the timestamp; weather_current_json and weather_condition
     * are filled only by performManualWeatherUpdate.
     */
    private fun fetchWeatherData(forceUpdate: Boolean = false) {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        val updateMode = sharedPreferences.getString("weather_update_mode", "automatic")
        val apiKey = sharedPreferences.getString("openweather_api_key", "")

        // In manual mode, only a forced call from saveLocationAndFetchWeather gets past this
        // point.
        if (updateMode == "manual" && !forceUpdate) {
            return
        }

        // Twelve hours in milliseconds: 12 * 60 * 60 * 1000 = 43,200,000.
        val updateInterval = 12 * 60 * 60 * 1000L
        val lastUpdate = sharedPreferences.getLong("weather_last_update", 0L)
        // If the last update was five hours ago, the difference is 18,000,000, below 43,200,000,
        // so an unforced automatic call returns. A missing timestamp reads as 0, so the difference
        // is the whole current time and the fetch goes ahead. Update modes other than manual and
        // automatic always pass.
        if (!forceUpdate && updateMode == "automatic" && System.currentTimeMillis() - lastUpdate < updateInterval) {
            return
        }

        val latitude = sharedPreferences.getFloat("weather_lat", -999f).toDouble()
        val longitude = sharedPreferences.getFloat("weather_lon", -999f).toDouble()

        // With no stored location or key, no request is made; unlike performManualWeatherUpdate,
        // this returns without a toast.
        if (latitude == -999.0 || apiKey.isNullOrEmpty()) return

        apiScope.launch {
            try {
                val response = weatherApiService.getForecast(latitude, longitude, apiKey = apiKey)
                if (response.isSuccessful && response.body() != null) {
                    val forecastResponse = response.body()!!

                    val forecastItems = forecastResponse.list.map { item ->
                        com.torrezo.livewallpaperbyha.ForecastItem(
                            dt = item.dt,
                            main = com.torrezo.livewallpaperbyha.Main(temp = item.main.temp),
                            weather = listOf(com.torrezo.livewallpaperbyha.Weather(main = item.weather.firstOrNull()?.main ?: "Clear"))
                        )
                    }

                    // Same condensed shape that performManualWeatherUpdate stores under
                    // weather_forecast_json.
                    val processedForecast = ForecastResponse(
                        list = forecastItems,
                        city = com.torrezo.livewallpaperbyha.City(
                            name = forecastResponse.city.name,
                            sunrise = forecastResponse.city.sunrise,
                            sunset = forecastResponse.city.sunset
                        )
                    )

                    val gson = Gson()
                    val forecastJson = gson.toJson(processedForecast)

                    // Writing weather_last_update here also restarts the interval checked above.
                    sharedPreferences.edit()
                        .putBoolean("weather_enabled", true)
                        .putString("weather_forecast_json", forecastJson)
                        .putLong("weather_last_update", System.currentTimeMillis())
                        .apply()

                    mainScope.launch {
                        Toast.makeText(this@SettingsActivity, "Weather updated successfully!", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                // An unsuccessful response produces no message; only an exception produces this
                // failure toast.
                mainScope.launch {
                    Toast.makeText(this@SettingsActivity, "Failed to update weather data", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Nested class, so it can reach the activity's private methods. Each action goes through
     * activity as? SettingsActivity, so when the fragment has no SettingsActivity host a click
     * does nothing and still returns true.
     */
    class SettingsFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            // Must run before the findPreference calls below; without it every lookup returns
            // null, and ?. skips each listener setup.
            setPreferencesFromResource(R.xml.preferences, rootKey)

            findPreference<Preference>("manual_weather_update")?.setOnPreferenceClickListener {
                (activity as? SettingsActivity)?.performManualWeatherUpdate()
                true
            }

            setupLocationPreferences()
            setupApiKeyPreferences()
        }

        /**
         * Wires the key field, the sign-up and explanation links, and the weather switch. Each of
         * these reads or writes openweather_api_key in the default preferences.
         */
        private fun setupApiKeyPreferences() {
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext())

            val apiKeyPreference = findPreference<EditTextPreference>("openweather_api_key")
            apiKeyPreference?.let { preference ->
                preference.setOnPreferenceChangeListener { _, newValue ->
                    val newApiKey = newValue?.toString()?.trim() ?: ""
                    // The trimmed key is stored here, so the listener returns false: true would let
                    // the preference store the raw text over it.
                    if (newApiKey.isEmpty()) {
                        // Removing the key, rather than storing an empty string, makes getString
                        // fall back to its default; each reader in this class tests it with
                        // isNullOrEmpty.
                        sharedPreferences.edit().remove("openweather_api_key").apply()
                        Toast.makeText(requireContext(), getString(R.string.openweather_api_key_removed), Toast.LENGTH_SHORT).show()
                        // Keeps the field's text in line with the stored value, because returning
                        // false stops the preference from applying newValue itself.
                        preference.text = null
                        updateApiKeySummary(preference, sharedPreferences)
                        false
                    } else if (isValidApiKey(newApiKey)) {
                        sharedPreferences.edit().putString("openweather_api_key", newApiKey).apply()
                        Toast.makeText(requireContext(), getString(R.string.openweather_api_key_saved), Toast.LENGTH_SHORT).show()
                        preference.text = newApiKey
                        updateApiKeySummary(preference, sharedPreferences)
                        false
                    } else {
                        // A rejected key stores nothing, so any previously saved key stays in
                        // effect.
                        showApiKeyInvalidDialog()
                        false
                    }
                }
            }

            // Runs once at setup so the summary shows a key stored before this screen opened.
            updateApiKeySummary(apiKeyPreference, sharedPreferences)

            findPreference<Preference>("openweather_get_api_key")?.setOnPreferenceClickListener {
                openOpenWeatherMapSignUp()
                true
            }

            findPreference<Preference>("openweather_learn_more")?.setOnPreferenceClickListener {
                showApiKeyExplanationDialog()
                true
            }

            // Turning weather on is refused while no key is stored: returning false keeps the
            // switch off, and the dialog offers the sign-up page. Turning it off is always
            // accepted.
            findPreference<SwitchPreferenceCompat>("weather_enabled")?.setOnPreferenceChangeListener { _, newValue ->
                if (newValue as Boolean) {
                    val apiKey = sharedPreferences.getString("openweather_api_key", "")
                    if (apiKey.isNullOrEmpty()) {
                        showApiKeyRequiredDialog()
                        false
                    } else true
                } else true
            }
        }

        /**
         * Requires exactly 32 characters, each passing Char.isLetterOrDigit, which also counts
         * non-ASCII letters and digits; a 31-character key, or one containing a dash, is rejected.
         */
        private fun isValidApiKey(apiKey: String): Boolean {
            return apiKey.length == 32 && apiKey.all { it.isLetterOrDigit() }
        }

        /**
         * Masks the stored key: a 32-character key shows its first 4 characters, then 24
         * asterisks, then its last 4. With no key, the summary falls back to the summary string
         * resource.
         */
        private fun updateApiKeySummary(preference: EditTextPreference?, sharedPreferences: SharedPreferences) {
            val apiKey = sharedPreferences.getString("openweather_api_key", "")
            preference?.setSummary(
                if (apiKey.isNullOrEmpty()) getString(R.string.openweather_api_key_summary)
                else "API Key: ${apiKey.take(4) + "*".repeat(apiKey.length - 8) + apiKey.takeLast(4)}"
            )
        }

        private fun showApiKeyRequiredDialog() {
            AlertDialog.Builder(requireContext())
                .setTitle(getString(R.string.openweather_api_key_required))
                .setMessage(getString(R.string.openweather_api_key_required_message))
                .setPositiveButton(getString(R.string.openweather_get_api_key)) { _, _ ->
                    openOpenWeatherMapSignUp()
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }

        /**
         * Only informs; the OK button has no action, and the stored key is left as it was.
         */
        private fun showApiKeyInvalidDialog() {
            AlertDialog.Builder(requireContext())
                .setTitle(getString(R.string.openweather_api_key_invalid))
                .setMessage(getString(R.string.openweather_api_key_invalid_message))
                .setPositiveButton(android.R.string.ok, null)
                .show()
        }

        /**
         * Its neutral button leads to the same sign-up page as the other key dialogs.
         */
        private fun showApiKeyExplanationDialog() {
            AlertDialog.Builder(requireContext())
                .setTitle(getString(R.string.openweather_why_api_key))
                .setMessage(getString(R.string.openweather_why_api_key_explanation))
                .setPositiveButton(android.R.string.ok, null)
                .setNeutralButton(getString(R.string.openweather_get_api_key)) { _, _ ->
                    openOpenWeatherMapSignUp()
                }
                .show()
        }

        /**
         * Hands the sign-in page URL to whichever app handles ACTION_VIEW for it.
         */
        private fun openOpenWeatherMapSignUp() {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://home.openweathermap.org/users/sign_in"))
            startActivity(intent)
        }

        /**
         * Besides the two location buttons, this also wires the countdown, theme, OLED and
         * language listeners, so all of them depend on being called from onCreatePreferences.
         */
        private fun setupLocationPreferences() {
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext())

            updateCurrentLocationDisplay()

            findPreference<Preference>("use_current_location")?.setOnPreferenceClickListener {
                (activity as? SettingsActivity)?.requestLocationPermission()
                true
            }

            findPreference<Preference>("set_location_manually")?.setOnPreferenceClickListener {
                (activity as? SettingsActivity)?.showManualLocationDialog()
                true
            }

            setupCountdownPreferences()
            setupThemeListener()
            setupOledDarkModeListener()
            setupLanguageListener()
        }

        /**
         * Sets the process-wide night mode at once, repaints the bars and the container, then
         * recreates the activity so applyTheme runs again. Returning true lets the preference
         * store newValue as app_theme.
         */
        private fun setupThemeListener() {
            findPreference<ListPreference>("app_theme")?.setOnPreferenceChangeListener { _, newValue ->
                val theme = newValue?.toString() ?: "system"
                when (theme) {
                    "system" -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
                    "light" -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                    "dark" -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                }

                (activity as? SettingsActivity)?.updateThemeColors()
                activity?.recreate()

                true
            }
        }

        /**
         * setAppLanguage saves the chosen code and may notify the wallpaper. The recreate then
         * runs attachBaseContext again, so resources are resolved once more through
         * ContextUtils.updateLocale.
         */
        private fun setupLanguageListener() {
            findPreference<ListPreference>("app_language")?.setOnPreferenceChangeListener { _, newValue ->
                val language = newValue?.toString() ?: "system"
                (activity as? SettingsActivity)?.setAppLanguage(language)
                activity?.recreate()
                true
            }
        }

        private fun setupOledDarkModeListener() {
            findPreference<SwitchPreferenceCompat>("oled_dark_mode")?.setOnPreferenceChangeListener { _, newValue ->
                val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
                // The switch value is written directly before recreate; returning true then makes
                // the preference write the same value again.
                sharedPreferences.edit().putBoolean("oled_dark_mode", newValue as Boolean).apply()
                activity?.recreate()
                true
            }
        }

        private fun setupCountdownPreferences() {
            setupDateTimePicker()
        }

        /**
         * Shows the saved target when the screen opens and chains the date and time pickers on
         * click; the chosen moment is stored as epoch milliseconds under
         * countdown_target_datetime.
         */
        private fun setupDateTimePicker() {
            val targetDateTimePreference = findPreference<Preference>("countdown_target_datetime")
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext())

            updateTargetDateTimeSummary(targetDateTimePreference, sharedPreferences)

            targetDateTimePreference?.setOnPreferenceClickListener {
                showDateTimePickerDialog(targetDateTimePreference, sharedPreferences)
                true
            }
        }

        private fun updateTargetDateTimeSummary(preference: Preference?, sharedPreferences: SharedPreferences) {
            val targetDateTimeMillis = sharedPreferences.getLong("countdown_target_datetime", 0)
            // 0 is the default and means unset. Any positive value is formatted as month, day and
            // year, then "at" and a 24-hour time, in the default locale and time zone.
            if (targetDateTimeMillis > 0) {
                val dateFormat = SimpleDateFormat("MMM dd, yyyy 'at' HH:mm", Locale.getDefault())
                val date = Date(targetDateTimeMillis)
                preference?.summary = dateFormat.format(date)
            } else {
                preference?.summary = "No date and time selected"
            }
        }

        private fun showDateTimePickerDialog(preference: Preference?, sharedPreferences: SharedPreferences) {
            val calendar = Calendar.getInstance()

            val currentTargetDateTime = sharedPreferences.getLong("countdown_target_datetime", 0)
            // The picker opens on the saved date if there is one, otherwise on tomorrow.
            if (currentTargetDateTime > 0) {
                calendar.timeInMillis = currentTargetDateTime
            } else {
                calendar.add(Calendar.DAY_OF_MONTH, 1)
            }

            val datePickerDialog = DatePickerDialog(
                requireContext(),
                { _, year, month, dayOfMonth ->
                    showTimePickerDialog(year, month, dayOfMonth, preference, sharedPreferences)
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
            )

            // minDate is midnight at the start of today, so earlier days are disabled while today
            // stays selectable, even for a time that has already passed.
            val today = Calendar.getInstance()
            today.set(Calendar.HOUR_OF_DAY, 0)
            today.set(Calendar.MINUTE, 0)
            today.set(Calendar.SECOND, 0)
            today.set(Calendar.MILLISECOND, 0)
            datePickerDialog.datePicker.minDate = today.timeInMillis

            datePickerDialog.show()
        }

        /**
         * The time picker starts at the saved time of day, or at the current time when nothing is
         * saved; the date arguments come from the date picker.
         */
        private fun showTimePickerDialog(year: Int, month: Int, dayOfMonth: Int, preference: Preference?, sharedPreferences: SharedPreferences) {
            val calendar = Calendar.getInstance()

            val currentTargetDateTime = sharedPreferences.getLong("countdown_target_datetime", 0)
            if (currentTargetDateTime > 0) {
                calendar.timeInMillis = currentTargetDateTime
            }

            val timePickerDialog = TimePickerDialog(
                requireContext(),
                { _, hourOfDay, minute ->
                    val selectedCalendar = Calendar.getInstance()
                    // DatePickerDialog reports months from zero, and Calendar.set also expects
                    // zero-based months, so the value passes through unchanged. Seconds and
                    // milliseconds are zeroed, so picking 14:30 stores exactly 14:30:00.000 local
                    // time.
                    selectedCalendar.set(year, month, dayOfMonth, hourOfDay, minute, 0)
                    selectedCalendar.set(Calendar.MILLISECOND, 0)

                    sharedPreferences.edit()
                        .putLong("countdown_target_datetime", selectedCalendar.timeInMillis)
                        .apply()
                    // The summary is refreshed right away, since only the preference value was
                    // written.
                    updateTargetDateTimeSummary(preference, sharedPreferences)
                },
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                true
            )

            timePickerDialog.show()
        }

        private fun updateCurrentLocationDisplay() {
            val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
            val locationPreference = findPreference<Preference>("current_location_display")
            val locationName = sharedPreferences.getString("weather_location_name", null)
            // A null name, the state before any location is saved, shows "No location set".
            locationPreference?.summary = locationName ?: "No location set"
        }

        /**
         * saveLocationAndFetchWeather writes weather_location_name but never touches this summary,
         * so it is refreshed whenever the fragment resumes, for example after the permission
         * dialog closes.
         */
        override fun onResume() {
            super.onResume()
            updateCurrentLocationDisplay()
        }
    }
}
