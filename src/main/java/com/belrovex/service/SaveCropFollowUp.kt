/*
 * Works on an already saved crop uri in a fixed order; only the clipboard step is guarded, so a
 * clipboard error is just logged and the notification and optional share still run.
 */
package com.belrovex.service

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

// Runs after a crop is saved: clipboard, save notification, optional instant share.
internal suspend fun ScreenshotWatcherService.saveCropFollowUp(outUri: Uri, displayName: String, thumb: Bitmap, share: Boolean) {
    runCatching {
        val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newUri(contentResolver, "SnapX", outUri))
    }.onFailure { e -> note("clipboard failed: ${e.message}") }
    postSavedNotification(outUri, displayName, thumb)
    if (share) shareNow(outUri)
}
