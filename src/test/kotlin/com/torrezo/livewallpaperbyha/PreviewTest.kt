/*
 * Robolectric tests of PreviewActivity's editor and of the grid's thumbnails, run against the
 * database rows and layer files the app downloads. The helpers open the activity with a
 * DatabaseWallpaper extra and wait for the "Preview ready" toast. They then lay
 * InteractivePreviewView out at 1080x1920 and press its drawn buttons by reading their private
 * RectF fields through reflection. Results are read back from the default SharedPreferences,
 * toasts, dialogs, started intents and drawn pixels. Tests share the database, so each one ends by
 * restoring its rows.
 */
package com.torrezo.livewallpaperbyha

import android.app.Activity
import android.app.AlertDialog
import android.app.WallpaperManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/**
 * Native graphics mode makes drawing into a Bitmap give real pixels, which the colour checks read.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PreviewTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The same default preferences the editor writes, so tests read its keys straight from here.
     */
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    /**
     * Opening a preview raises a row's viewed count, so the rows are put back from the SQL script
     * after every test.
     */
    @After
    fun restoreRows() = StandIns.resetRows()

    /**
     * The row with id 1 from the "Mobil" list; tests copy it to swap a layer path or the id.
     */
    private fun forestDawn() = runBlocking { DatabaseService().fetchWallpapers("Mobil") }.first { it.wallpaperIdNr == 1 }

    /**
     * The current viewed count of one row, fetched with null in place of a device type.
     */
    private fun viewed(id: Int) = runBlocking { DatabaseService().fetchWallpapers(null) }.first { it.wallpaperIdNr == id }.viewed

    /**
     * Runs create, start and resume; a null wallpaper leaves the extra out, so the
     * missing-wallpaper path runs.
     */
    private fun open(wallpaper: DatabaseWallpaper?): PreviewActivity {
        val intent = Intent(app, PreviewActivity::class.java)
        if (wallpaper != null) intent.putExtra("wallpaper", wallpaper)
        return Robolectric.buildActivity(PreviewActivity::class.java, intent).setup().get()
    }

    /** Opens the preview, waits for its layers and returns the editor laid out at 1080x1920. */
    private fun editor(wallpaper: DatabaseWallpaper = forestDawn()): Pair<PreviewActivity, InteractivePreviewView> {
        val activity = open(wallpaper)
        // Layers load in the background, so the main looper runs until the ready toast shows;
        // asserting earlier would see no layers.
        StandIns.waitUntil { ShadowToast.getTextOfLatestToast() == "Preview ready" }
        val view = activity.findViewById<InteractivePreviewView>(R.id.interactivePreviewView)
        // Exact 1080x1920 specs match the bitmap size in draw, so touch coordinates map one to one
        // onto drawn pixels.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 1920)
        draw(view)
        return activity to view
    }

    /**
     * A fresh bitmap on each call, so a read shows only the current frame.
     */
    private fun draw(view: View) = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }

    private fun touch(view: View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    /**
     * Down and up at one point with no move between, so the view takes it as a press, not a drag.
     */
    private fun tap(view: View, x: Float, y: Float) {
        touch(view, MotionEvent.ACTION_DOWN, x, y)
        touch(view, MotionEvent.ACTION_UP, x, y)
    }

    /** Taps the centre of one of the editor's drawn buttons. */
    private fun tapButton(view: InteractivePreviewView, field: String) {
        draw(view)
        // The field is looked up by name, so renaming a rectangle in InteractivePreviewView makes
        // this throw NoSuchFieldException.
        val rect = InteractivePreviewView::class.java.getDeclaredField(field).apply { isAccessible = true }.get(view) as RectF
        tap(view, rect.centerX(), rect.centerY())
    }

    /**
     * Presses the positive button, then runs the main looper so the work it posts is done before
     * preferences are checked.
     */
    private fun apply(dialog: AlertDialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Throws ClassCastException if the newest dialog is not an android.app.AlertDialog.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog


    @Test
    fun openingAPreviewCountsTheViewAndDrawsTheDownloadedLayers() {
        // Read before opening, as the preview itself adds one.
        val before = viewed(1)
        val (_, view) = editor()
        // The count is raised in the background, so it is polled.
        StandIns.waitUntil { viewed(1) == before + 1 }
        // The background layer of Forest Dawn is solid 0x2E7D32 where no text or other layer lies.
        assertEquals(Color.rgb(0x2E, 0x7D, 0x32), draw(view).getPixel(540, 1100) or 0xFF000000.toInt())
    }

    @Test
    fun closingThePreviewWhileItLoadsLeavesTheClosedScreenAlone() {
        // The missing layer keeps the load busy with its retries for six seconds.
        val missing = forestDawn().copy(wallpaperIdNr = 99, wallpaperT = "wallpapers/missing/t.png")
        val intent = Intent(app, PreviewActivity::class.java).putExtra("wallpaper", missing)
        // The activity goes from create straight through destroy, so it is gone long before the
        // load ends.
        val activity = Robolectric.buildActivity(PreviewActivity::class.java, intent).setup().pause().stop().destroy().get()
        // Either failure message from ImageDownloadManager marks the point where the load has
        // ended.
        StandIns.waitUntil {
            ShadowLog.getLogsForTag("ImageDownloadManager").any { it.msg.startsWith("Failed to download some layers") || it.msg.startsWith("Error downloading wallpaper layers") }
        }
        // Gives work posted after the failure time to reach the main looper, then runs it.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        // The destroyed screen is not finished again and gets no failure toast: the latest toast
        // is still the one from when loading began.
        assertFalse(activity.isFinishing)
        assertEquals("Loading preview…", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun withoutAWallpaperThePreviewSaysSoAndCloses() {
        val activity = open(null)
        assertEquals("No wallpaper selected", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aLayerThatCannotBeDownloadedShowsTheFailureAndCloses() {
        val missing = forestDawn().copy(wallpaperIdNr = 99, wallpaperT = "wallpapers/missing/t.png")
        val activity = open(missing)
        // Finishing comes only after the download fails, so the looper runs until then.
        StandIns.waitUntil { activity.isFinishing }
        assertEquals("Failed to load the preview", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun editingTheClockSavesItsPlaceSizeColourTransparencyAndFont() {
        val (_, view) = editor()
        // Select the clock (at 50 %, 25 %) and drag it 108 px right: 10 % of the width.
        touch(view, MotionEvent.ACTION_DOWN, 540f, 480f)
        touch(view, MotionEvent.ACTION_MOVE, 648f, 480f)
        touch(view, MotionEvent.ACTION_UP, 648f, 480f)
        // 648 / 1080 = 0.6, so x is saved as 60 percent, while y stays at 480 / 1920 = 25.
        assertEquals(60, prefs.getInt("clock_position_x", 0))
        assertEquals(25, prefs.getInt("clock_position_y", 0))

        tapButton(view, "colorButtonRect")
        val colors = latestDialog()
        // A swatch is a view with a solid red ColorDrawable background and a click listener; the
        // first one found is pressed.
        StandIns.find(colors.window!!.decorView, View::class.java) { (it.background as? ColorDrawable)?.color == Color.RED && it.hasOnClickListeners() }
            .first().performClick()
        apply(colors)
        // Saved as an #AARRGGBB string, here opaque red.
        assertEquals("#FFFF0000", prefs.getString("clock_color", null))

        tapButton(view, "transparencyButtonRect")
        val transparency = latestDialog()
        // Setting progress in code acts as a drag to 128 on the dialog's first SeekBar.
        StandIns.find(transparency.window!!.decorView, SeekBar::class.java).first().progress = 128
        apply(transparency)
        assertEquals(128, prefs.getInt("clock_alpha", 0))

        tapButton(view, "fontButtonRect")
        // Each font row holds a TextView that starts with the font name and a line break; the
        // click listener is on its parent row.
        StandIns.find(latestDialog().window!!.decorView, TextView::class.java) { it.text.startsWith("Monospace\n") }.first().let {
            (it.parent as View).performClick()
        }
        // There is no confirm step: picking a row saves the font at once, in lower case.
        assertEquals("monospace", prefs.getString("clock_font", null))
    }

    @Test
    fun theColourWheelReportsTheHueDrawnUnderTheFinger() {
        // -1 is no hue, so a touch that never reaches the callback fails the check.
        var hue = -1f
        // Laid out at 400x400 around (200, 200); only the first callback argument, the hue, is
        // kept.
        val wheel = ColorWheelView(0f, 0f, app, { h, _, _ -> hue = h }, 1f).apply { layout(0, 0, 400, 400) }
        val drawn = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888).also { wheel.draw(Canvas(it)) }
        // Both points lie about 170 px from the centre, one to the right and one below, so two
        // different hues are tested.
        for ((x, y) in listOf(370f to 205f, 200f to 370f)) {
            touch(wheel, MotionEvent.ACTION_DOWN, x, y)
            val hsv = FloatArray(3).also { Color.colorToHSV(drawn.getPixel(x.toInt(), y.toInt()), it) }
            // A down event alone must report a hue, within 3 degrees of the pixel drawn there.
            assertEquals(hsv[0], hue, 3f)
        }
    }

    @Test
    fun settingTheWallpaperSavesTheLayersAndAsksForTheImageService() {
        val (activity, view) = editor()
        tapButton(view, "setWallpaperButtonRect")
        // Saving the layers and starting the chooser happen in the background, so the test waits
        // for the activity to finish.
        StandIns.waitUntil { activity.isFinishing }
        for (key in listOf("selected_background_path", "selected_foreground_path", "selected_third_layer_path")) {
            // Each key must name an existing file, not merely be set.
            assertTrue(key, java.io.File(prefs.getString(key, "")!!).isFile)
        }
        assertTrue(prefs.getBoolean("wallpaper_apply_now", false))
        // The change request for a live wallpaper, with the image service as its component.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, chooser.action)
        assertEquals(ComponentName(app, MyImageWallpaperService::class.java),
            chooser.getParcelableExtra<ComponentName>(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT))
    }

    @Test
    fun aVideoLayerAsksForTheVideoService() {
        // Only the f layer is swapped, for an mp4 path.
        val (activity, view) = editor(forestDawn().copy(wallpaperF = "wallpapers/waves/f.mp4"))
        tapButton(view, "setWallpaperButtonRect")
        StandIns.waitUntil { activity.isFinishing }
        assertTrue(prefs.getString("selected_background_path", "")!!.endsWith(".mp4"))
        assertEquals(ComponentName(app, MyVideoWallpaperService::class.java),
            shadowOf(activity).nextStartedActivity.getParcelableExtra<ComponentName>(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT))
    }

    @Test
    fun gridThumbnailsAreCachedWhileTheListLoadsAndShownFromTheCache() {
        // Committed before MainActivity starts, so the grid loads Tablet rows.
        prefs.edit().putString("user_device_type", "Tablet").commit()
        // Cleared so MainActivity loads the list itself instead of taking the splash's copy.
        MainActivity.wallpapersPreLoaded = false
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // There are two Tablet rows; the downloading layout hides once loading and caching end.
        StandIns.waitUntil { main.wallpaperAdapter.itemCount == 2 && main.findViewById<View>(R.id.downloadingLayout).visibility == View.GONE }
        val cache = ImageDownloadManager(app)
        assertTrue(main.databaseWallpapers.all { cache.getCachedImage(it.previewUrl) != null })
        val grid = main.findViewById<RecyclerView>(R.id.wallpaperRecyclerView)
        // The RecyclerView creates children only once it is measured and laid out.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        grid.layout(0, 0, 1080, 1920)
        val thumbnail = (grid.getChildAt(0) as ImageView).drawable as BitmapDrawable
        // Mountain Lake's preview is solid 0x0277BD above its band.
        assertEquals(Color.rgb(0x02, 0x77, 0xBD), thumbnail.bitmap.getPixel(10, 10))
    }

    @Test
    fun aRecycledThumbnailKeepsItsCachedPictureWhenTheRequestForItsLastItemLands() {
        val tablet = runBlocking { DatabaseService().fetchWallpapers("Tablet") }
        val (lake, orbit) = tablet.first { it.wallpaperName == "Mountain Lake" } to tablet.first { it.wallpaperName == "Orbit" }
        // Only Mountain Lake's preview is cached beforehand; Orbit's has to be fetched.
        runBlocking { ImageDownloadManager(app).downloadAndCacheImage(lake.previewUrl) }
        // Orbit is at position 0 and Mountain Lake at 1.
        val adapter = WallpaperAdapter(app, listOf(orbit, lake), WallpaperRepository(app)) {}
        fun holder() = adapter.onCreateViewHolder(FrameLayout(app), 0).also { it.itemView.layout(0, 0, 300, 300) }
        // Null while no bitmap is set, so polling keeps waiting.
        fun pixel(holder: RecyclerView.ViewHolder) = ((holder.itemView as ImageView).drawable as? BitmapDrawable)?.bitmap?.getPixel(10, 10)
        val recycled = holder()
        // Binding Orbit starts a request; binding the same holder to Mountain Lake shows its
        // cached picture while that request is still out.
        adapter.onBindViewHolder(recycled, 0)
        adapter.onBindViewHolder(recycled, 1)
        // Orbit asked for again on another holder: once it shows there, a request still held by
        // the first holder has landed too.
        val probe = holder()
        adapter.onBindViewHolder(probe, 0)
        StandIns.waitUntil { pixel(probe) == Color.rgb(0x21, 0x21, 0x21) }
        // The recycled holder still shows Mountain Lake, so Orbit's late result did not replace
        // it.
        assertEquals(Color.rgb(0x02, 0x77, 0xBD), pixel(recycled))
    }

    @Test
    fun theSettingsButtonOpensSettingsFromThePreview() {
        val (activity, view) = editor()
        tapButton(view, "settingsButtonRect")
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, settings.component!!.className)
        // The extra records that settings were opened from the preview.
        assertTrue(settings.getBooleanExtra("from_preview", false))
    }
}
