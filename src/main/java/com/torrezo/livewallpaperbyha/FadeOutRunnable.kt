package com.torrezo.livewallpaperbyha

/**
 * Triggers random fade-outs and reschedules itself every second while the wallpaper is visible.
 */
class FadeOutRunnable(private val engine: MyImageWallpaperService.MyWallpaperEngine) : Runnable {
    override fun run() {
        // The trigger runs once before the visibility check. After the wallpaper is hidden,
        // rescheduling stops and the runnable must be posted again.
        engine.triggerRandomFadeOuts()
        if (engine.isVisible) {
            engine.fadeOutTriggerHandler.postDelayed(this, 1000) // Every 1 second
        }
    }
}
