package com.belrovex.service

import android.graphics.Bitmap

import kotlinx.coroutines.Deferred

// Recycles the full bitmap (once decoded) and the display bitmap after the overlay is done.
internal suspend fun recycleShownBitmaps(full: Deferred<Bitmap?>, display: Bitmap) {
    // Waits for the decode. If full is the display bitmap, only the next line recycles it.
    full.await()?.let { if (it !== display && !it.isRecycled) it.recycle() }
    if (!display.isRecycled) display.recycle()
}
