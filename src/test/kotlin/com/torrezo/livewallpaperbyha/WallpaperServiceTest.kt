/*
 * Robolectric tests that run the video and image wallpaper engines through a WallpaperHost and
 * check what they produce from settings in the default shared preferences. Each test commits
 * settings, builds a host for one service class and advances time with host.run. It then checks
 * one or more of: engine fields read by reflection, pixels of host.frame, or overlay texts taken
 * from the Compose semantics tree. Some tests change preferences while the engine runs, so the
 * engines must react to later edits and not only to startup values.
 */
package com.torrezo.livewallpaperbyha

import android.graphics.Color
import android.graphics.PixelFormat
import androidx.preference.PreferenceManager
import android.content.Context
import android.view.View
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Native graphics mode makes drawing produce real pixels, which the image tests read back with
 * getPixel.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WallpaperServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    /**
     * Paths resolve against the test working directory; name is the file's base name without the
     * .png extension.
     */
    private fun layer(name: String) = File("stubs/media/wallpapers/forest-dawn/$name.png").absolutePath

    /** What the preview editor saves when Forest Dawn is set. */
    private fun saveLayers() = prefs.edit().putString("selected_background_path", layer("f"))
        .putString("selected_foreground_path", layer("t"))
        .putString("selected_third_layer_path", layer("vt")).commit()

    /** The texts of the overlay that the video engine composes, with their left edges in % of the width. */
    private fun overlayTexts(host: WallpaperHost): Map<String, Int> {
        // single() fails unless exactly one view was added to the window manager, so each call
        // also asserts there is one overlay window.
        val windows = Shadow.extract<ShadowWindowManagerImpl>(host.service.getSystemService(Context.WINDOW_SERVICE))
        val overlay = windows.views.single() as ComposeView
        // The window system lays the overlay window out over the whole surface.
        overlay.measure(View.MeasureSpec.makeMeasureSpec(host.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(host.height, View.MeasureSpec.EXACTLY))
        overlay.layout(0, 0, host.width, host.height)
        // Advancing time after layout lets Compose produce the semantics nodes read below.
        host.run(Duration.ofMillis(100))
        val root = overlay.getChildAt(0) as ViewRootForTest
        // Integer maths truncates: a left edge of 216 px on a 1080 px width gives 216 * 100 / 1080
        // = 20. Nodes with several texts are joined with ", ", and a repeated text keeps only its
        // last position in the map.
        val width = root.semanticsOwner.rootSemanticsNode.size.width
        return root.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
            .mapNotNull { node -> node.config.getOrNull(SemanticsProperties.Text)?.let { it.joinToString() to node.boundsInRoot.left.toInt() * 100 / width } }
            .toMap()
    }

    @Test
    fun theVideoWallpaperPlaysTheSavedVideoMutedAndLoopingUnderItsOverlay() {
        // The target is now plus 25 hours, so the countdown text is expected to start with "1 day
        // ".
        prefs.edit().putString("selected_background_path", File("stubs/media/wallpapers/waves/f.mp4").absolutePath)
            .putInt("clock_position_x", 20).putInt("date_position_x", 10)
            .putBoolean("countdown_enabled", true).putInt("countdown_position_x", 30)
            .putLong("countdown_target_datetime", System.currentTimeMillis() + 86_400_000L + 3_600_000L).commit()
        val host = WallpaperHost(MyVideoWallpaperService::class.java)
        host.run(Duration.ofSeconds(2))

        // Reflection depends on the engine keeping a field named exoPlayer.
        val player = host.engine.javaClass.getDeclaredField("exoPlayer").apply { isAccessible = true }.get(host.engine) as ExoPlayer
        assertEquals(Player.REPEAT_MODE_ONE, player.repeatMode)
        assertEquals(0f, player.volume)
        assertTrue(player.playWhenReady)
        assertTrue(player.currentMediaItem!!.localConfiguration!!.uri.path!!.endsWith("waves/f.mp4"))

        val texts = overlayTexts(host)
        val clock = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
        assertEquals(20, texts[clock])
        assertEquals(30, texts.entries.single { it.key.startsWith("1 day ") }.value)
        // Three texts are expected: clock, date and countdown.
        assertEquals(3, texts.size)

        host.engine.onVisibilityChanged(false)
        assertFalse(player.playWhenReady)

        // Turned while visible: the player is rebuilt for the new surface size, the overlay stays.
        host.engine.onVisibilityChanged(true)
        // Passing height and width swapped gives the engine a rotated surface size.
        host.engine.onSurfaceChanged(host.holder, PixelFormat.RGBA_8888, host.height, host.width)
        host.run(Duration.ofMillis(100))
        assertEquals(3, overlayTexts(host).size)
    }

    @Test
    fun theImageWallpaperDrawsTheSavedLayersWithTheClock() {
        saveLayers()
        val host = WallpaperHost(MyImageWallpaperService::class.java)
        val frame = host.frame
        // Expects fixed colours at two points of the frame, produced from the stub layer images.
        assertEquals(Color.rgb(0x2E, 0x7D, 0x32), frame.getPixel(540, 1100))
        assertEquals(Color.rgb(0xFF, 0xB3, 0x00), frame.getPixel(540, 1900))
    }

    @Test
    fun theImageWallpaperReloadsItsLayersWhenANewWallpaperIsAppliedAndShowsTheCyclingImageWhenCycling() {
        saveLayers()
        val host = WallpaperHost(MyImageWallpaperService::class.java)
        // The surface is made again while the engine lives on; it still follows the settings.
        host.engine.run { onSurfaceDestroyed(host.holder); onSurfaceCreated(host.holder); onVisibilityChanged(true) }
        prefs.edit().putString("selected_background_path", File("stubs/media/wallpapers/nebula/f.png").absolutePath)
            .putBoolean("wallpaper_apply_now", true).commit()
        host.run(Duration.ofMillis(100))
        assertEquals(Color.rgb(0x6A, 0x1B, 0x9A), host.frame.getPixel(540, 1100))
        // The default of true means this passes only if the engine itself writes false back after
        // applying.
        assertFalse(prefs.getBoolean("wallpaper_apply_now", true))

        WallpaperCyclingManager(app).setCyclingImages(listOf("file://" + File("stubs/media/wallpapers/orbit/f.png").absolutePath))
        prefs.edit().putBoolean(WallpaperCyclingManager.PREF_CYCLING_ENABLED, true).commit()
        host.run(Duration.ofMillis(100))
        assertEquals(Color.rgb(0x21, 0x21, 0x21), host.frame.getPixel(540, 1100))
    }

    @Test
    fun aPassedCountdownShowsItsCompletionMessage() {
        // A target one second in the past makes the countdown show its completion message.
        prefs.edit().putBoolean("countdown_enabled", true).putLong("countdown_target_datetime", System.currentTimeMillis() - 1000)
            .putString("countdown_completion_message", "Happy holidays").commit()
        val host = WallpaperHost(MyVideoWallpaperService::class.java)
        host.run(Duration.ofSeconds(2))
        assertTrue("Happy holidays" in overlayTexts(host))
    }

    /**
     * Builds forecast JSON with one list entry per (dt in seconds, weather main) pair, a fixed
     * temp of 280.0 and sunrise and sunset of 0.
     */
    private fun forecast(vararg steps: Pair<Long, String>) =
        """{"list":[${steps.joinToString(",") { (dt, main) -> """{"dt":$dt,"main":{"temp":280.0},"weather":[{"main":"$main"}]}""" }}],""" +
            """"city":{"name":"Budapest","sunrise":0,"sunset":0}}"""

    @Test
    fun theWeatherEffectFollowsTheForecastStepNearestNowAndItsChanges() {
        // Seconds, to match the dt values in the forecast.
        val now = System.currentTimeMillis() / 1000
        saveLayers()
        prefs.edit().putBoolean("weather_enabled", true)
            .putString("weather_forecast_json", forecast(now - 5 * 3600 to "Snow", now + 3600 to "Thunderstorm")).commit()
        val host = WallpaperHost(MyImageWallpaperService::class.java)
        val config = host.engine.javaClass.getDeclaredField("currentWeatherConfig").apply { isAccessible = true }
        val thunder = config.get(host.engine) as WeatherEffectConfig
        assertEquals(WeatherConfigFactory.getConfigFromOpenWeatherCondition("Thunderstorm"), thunder)
        assertTrue(thunder.flashEffect!!.frequency > 0f)

        // Replacing the JSON with a single step at now must switch the engine's config within the
        // 100 ms run that follows.
        prefs.edit().putString("weather_forecast_json", forecast(now to "Snow")).commit()
        host.run(Duration.ofMillis(100))
        assertEquals(WeatherConfigFactory.getConfigFromOpenWeatherCondition("Snow"), config.get(host.engine))
    }
}
