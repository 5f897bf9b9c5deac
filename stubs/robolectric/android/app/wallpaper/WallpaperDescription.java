package android.app.wallpaper;

/**
 * Stand-in for the test host only (stubs/robolectric is compiled with the tests): Robolectric
 * 4.18.1's WallpaperManager shadow names this class, which Android 15 (SDK 35) lacks; without it
 * WallpaperManager can't be used under Robolectric on SDK 35.
 */
public final class WallpaperDescription {
}
