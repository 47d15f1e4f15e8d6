package com.belrovex.service

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

// Decodes the full-resolution screenshot bitmap; null if it can't be opened or decoded.
internal suspend fun ScreenshotWatcherService.loadFullBitmap(itemUri: Uri): Bitmap? = runCatching {
    // The stream is closed even if decoding throws, and any failure becomes null.
    contentResolver.openInputStream(itemUri)?.use { BitmapFactory.decodeStream(it) }
}.getOrNull()
