package com.belrovex.service

import android.os.SystemClock
import android.service.quicksettings.TileService

/** The Quick Settings tile: asks the running watcher service to grab the screen and open the overlay. */
class CaptureTileService : TileService() {
    override fun onClick() {
        ScreenshotWatcherService.instance?.openFromTile(SystemClock.uptimeMillis())
    }
}
