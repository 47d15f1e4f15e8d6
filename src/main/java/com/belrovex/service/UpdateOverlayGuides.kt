/*
 * Sends edge zones, then guide lines, to the overlay, and skips both while it is hidden.
 */
package com.belrovex.service

import com.belrovex.snap.SnapZone

internal suspend fun ScreenshotWatcherService.updateOverlayGuides(edgeZones: List<SnapZone>, xs: IntArray, ys: IntArray) {
    if (!overlayManager.isShowing()) return
    overlayManager.updateEdgeZones(edgeZones)
    overlayManager.setGuideLines(xs, ys)
}
