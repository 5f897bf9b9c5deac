package com.torrezo.livewallpaperbyha

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager

/**
 * First-start choice of the device type. The stored value is a value of the wallpaper table's
 * layout column, by which every list is filtered; the tablet type is not offered yet.
 */
class DeviceTypeSelectionActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_type_selection)

        findViewById<Button>(R.id.mobileButton).setOnClickListener { selectDeviceType("Mobil") }
        findViewById<Button>(R.id.tabletButton).apply {
            isEnabled = false
            setText(R.string.device_type_tablet_disabled)
        }
    }

    private fun selectDeviceType(deviceType: String) {
        PreferenceManager.getDefaultSharedPreferences(this).edit()
            .putString("user_device_type", deviceType)
            .putBoolean("device_type_selected", true)
            .apply()
        // The splash pre-loaded the list before a type was chosen; MainActivity fetches its own.
        MainActivity.wallpapersPreLoaded = false
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
