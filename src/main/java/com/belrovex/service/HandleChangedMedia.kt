package com.belrovex.service

import android.net.Uri

// Hands a changed media row from the content observer to handleNewMedia.
internal suspend fun ScreenshotWatcherService.handleChangedMedia(uri: Uri, t0: Long) {
    // t0 is passed on unchanged, so later timings count from the caller's start.
    handleNewMedia(uri, t0 = t0)
}
