package com.belrovex.service

import android.graphics.Bitmap
import android.os.SystemClock

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

// Shows the overlay for a freshly grabbed bitmap and logs how long each step took.
internal suspend fun ScreenshotWatcherService.captureOverlayShow(bmp: Bitmap, tShot: Long, t0: Long, tGot: Long) {
    // The grabbed bitmap is already full size, so the deferred starts completed and awaiting it
    // returns at once.
    val fullAsync: Deferred<Bitmap?> = CompletableDeferred(bmp)
    if (showOverlay(bmp, fullAsync)) {
        note("v1.1.0 (24) capture -> overlay shown")
        timing("open (tile): wait ${tShot - t0} ms, grab ${tGot - tShot} ms, on screen ${SystemClock.uptimeMillis() - t0} ms total")
    }
}
