package com.torrezo.livewallpaperbyha

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.time.Duration

/**
 * The start command (README): launches the app from the manifest's launcher activity under
 * Robolectric as its host, lets the splash delay pass, follows each activity that is opened (on the
 * device-type screen it chooses the mobile type and on the grid it taps the first wallpaper, as a
 * user would), and for each screen saves a PNG of what it draws to target/start/ and prints its
 * texts. A countdown ten days ahead stands for one set earlier in the settings. Not part of the test
 * run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    private val out = File("target/start").apply { mkdirs() }
    private var screen = 0

    @Test
    fun start() {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage("com.torrezo.livewallpaperbyha")
        val component = RuntimeEnvironment.getApplication().packageManager
            .queryIntentActivities(launcher, 0).first().activityInfo.name
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putBoolean("countdown_enabled", true)
            .putLong("countdown_target_datetime", System.currentTimeMillis() + 10 * 86_400_000L).commit()
        var intent: Intent? = Intent(launcher).setClassName("com.torrezo.livewallpaperbyha", component)
        while (intent != null && screen < 5) {
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<out Activity>
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            settle()
            show(activity)
            if (activity is DeviceTypeSelectionActivity) activity.findViewById<View>(R.id.mobileButton).performClick()
            if (activity is MainActivity) activity.findViewById<RecyclerView>(R.id.wallpaperRecyclerView).getChildAt(0)?.performClick()
            settle()
            intent = shadowOf(activity).nextStartedActivity
        }
    }

    /**
     * Runs each live wallpaper as the wallpaper system would (WallpaperHost) on what the preview
     * editor saves when a wallpaper is set: the layers of the stand-in row Forest Dawn for the image
     * wallpaper, the stand-in video layer for the video wallpaper. Saves what each shows.
     */
    @Test
    fun wallpapers() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
        val media = File("stubs/media/wallpapers").absoluteFile
        prefs.edit().putString("selected_background_path", "$media/forest-dawn/f.png")
            .putString("selected_foreground_path", "$media/forest-dawn/t.png")
            .putString("selected_third_layer_path", "$media/forest-dawn/vt.png")
            .putBoolean("countdown_enabled", true)
            .putLong("countdown_target_datetime", System.currentTimeMillis() + 10 * 86_400_000L).commit()
        val image = WallpaperHost(MyImageWallpaperService::class.java)
        save(image.frame, "MyImageWallpaperService")

        prefs.edit().putString("selected_background_path", "$media/waves/f.mp4").commit()
        val video = WallpaperHost(MyVideoWallpaperService::class.java)
        video.run(Duration.ofSeconds(2))
        val wm = video.service.getSystemService(android.content.Context.WINDOW_SERVICE)
        val overlay = org.robolectric.shadow.api.Shadow.extract<org.robolectric.shadows.ShadowWindowManagerImpl>(wm).views.single()
        overlay.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        overlay.layout(0, 0, 1080, 1920)
        video.run(Duration.ofMillis(100))
        val frame = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888).apply { eraseColor(android.graphics.Color.DKGRAY) }
        overlay.draw(Canvas(frame))
        save(frame, "MyVideoWallpaperService-overlay")
        val player = video.engine.javaClass.getDeclaredField("exoPlayer").apply { isAccessible = true }.get(video.engine) as androidx.media3.exoplayer.ExoPlayer
        println("   player: ${player.currentMediaItem?.localConfiguration?.uri}, repeat mode ${player.repeatMode}, volume ${player.volume}, playing when ready ${player.playWhenReady}")
        val root = (overlay as android.view.ViewGroup).getChildAt(0) as androidx.compose.ui.platform.ViewRootForTest
        root.semanticsOwner.rootSemanticsNode.children.flatMap { it.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.Text).orEmpty() }
            .forEach { println("   $it") }
    }

    /**
     * Opens the settings as from the preview, lets "Update weather now" fetch the weather of the
     * stored location from the weather API's stand-in (with a key a user would have entered), and
     * opens the weather screen on that forecast.
     */
    @Test
    fun settings() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("openweather_api_key", "0123456789abcdef0123456789abcdef")
            .putFloat("weather_lat", 47.5f).putFloat("weather_lon", 19.0f)
            .putString("weather_location_name", "Budapest").commit()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val fragment = settings.supportFragmentManager.findFragmentById(R.id.settings_container) as androidx.preference.PreferenceFragmentCompat
        fragment.findPreference<androidx.preference.Preference>("manual_weather_update")!!.performClick()
        settle()
        show(settings)
        show(Robolectric.buildActivity(WeatherDisplayActivity::class.java).setup().get().also { settle() })
    }

    private fun save(bitmap: Bitmap, name: String) {
        val file = File(out, "${++screen}-$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== $name: ${file.path}")
    }

    private fun settle() {
        // Background work (database, downloads) runs in real time, the main looper in steps.
        repeat(30) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
    }

    private fun show(activity: Activity) {
        val root = activity.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        save(bitmap, activity.javaClass.simpleName)
        texts(root).forEach { println("   $it") }
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
