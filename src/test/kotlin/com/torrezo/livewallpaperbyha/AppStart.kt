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
        val file = File(out, "${++screen}-${activity.javaClass.simpleName}.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== ${activity.javaClass.simpleName}: ${file.path}")
        texts(root).forEach { println("   $it") }
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
