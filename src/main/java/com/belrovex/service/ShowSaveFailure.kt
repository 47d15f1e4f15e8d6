/*
 * Shows a long toast carrying the exception message when a save fails.
 */
package com.belrovex.service

import android.widget.Toast

internal suspend fun ScreenshotWatcherService.showSaveFailure(e: Throwable) {
    Toast.makeText(this, "SnapX save failed: ${e.message}", Toast.LENGTH_LONG).show()
}
