package com.torrezo.livewallpaperbyha

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PixelFormat
import android.graphics.Rect
import android.os.Looper
import android.service.wallpaper.WallpaperService
import com.android.internal.view.BaseSurfaceHolder
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The wallpaper system's part, played under Robolectric: it creates the service, asks it for an
 * engine, attaches the engine (not as a preview), hands it a surface holder whose surface draws
 * into [frame], then calls onCreate, onSurfaceCreated, onSurfaceChanged and
 * onVisibilityChanged(true) and lets the looper run. The engines' own code does the rest.
 */
class WallpaperHost(serviceClass: Class<out WallpaperService>, val width: Int = 1080, val height: Int = 1920) {
    val service: WallpaperService = Robolectric.setupService(serviceClass)
    val engine: WallpaperService.Engine = service.onCreateEngine()
    /** What the surface shows: each posted canvas is copied here. */
    val frame: Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    var framesPosted = 0
        private set

    /** A surface of [width] x [height] whose canvas draws into a buffer that posting shows in [frame]. */
    val holder = object : BaseSurfaceHolder() {
        private val buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        override fun getSurfaceFrame() = Rect(0, 0, width, height)
        override fun lockCanvas(): Canvas = Canvas(buffer)
        override fun lockCanvas(dirty: Rect?): Canvas = Canvas(buffer)
        override fun unlockCanvasAndPost(canvas: Canvas) {
            Canvas(frame).drawBitmap(buffer, 0f, 0f, null)
            framesPosted++
        }
        override fun onUpdateSurface() {}
        override fun onRelayoutContainer() {}
        override fun onAllowLockCanvas() = true
        override fun isCreating() = false
        override fun setKeepScreenOn(screenOn: Boolean) {}
    }

    private fun field(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }

    init {
        // attach(): the engine's connection to the system, here only whether it is a preview.
        val wrapperClass = Class.forName("android.service.wallpaper.WallpaperService\$IWallpaperEngineWrapper")
        val unsafe = field(Class.forName("sun.misc.Unsafe"), "theUnsafe").get(null) as sun.misc.Unsafe
        val wrapper = unsafe.allocateInstance(wrapperClass)
        field(wrapperClass, "mIsPreview").setBoolean(wrapper, false)
        field(WallpaperService.Engine::class.java, "mIWallpaperEngine").set(engine, wrapper)
        field(WallpaperService.Engine::class.java, "mSurfaceHolder").set(engine, holder)

        engine.onCreate(holder)
        engine.onSurfaceCreated(holder)
        engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, width, height)
        engine.onVisibilityChanged(true)
        run(Duration.ofMillis(500))
    }

    /** Lets the main looper run for [time] of its clock. */
    fun run(time: Duration) = shadowOf(Looper.getMainLooper()).idleFor(time)
}
