package com.belrovex.service

import android.accessibilityservice.AccessibilityService
import android.graphics.Bitmap
import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import com.belrovex.stubs.connectWatcher
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CaptureTileServiceTest {

    private fun grabFailures() = ShadowLog.getLogsForTag("SnapX").count { it.msg.startsWith("grab failed") }

    @Test
    fun tileDismissesTheShadeWaitsForTheScreenThenGrabsIt() {
        val service = connectWatcher()
        shadowOf(service).setTakeScreenshotErrorCode(AccessibilityService.ERROR_TAKE_SCREENSHOT_INTERVAL_TIME_SHORT)
        Robolectric.buildService(CaptureTileService::class.java).create().get().onClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_DISMISS_NOTIFICATION_SHADE), shadowOf(service).globalActionsPerformed)
        assertEquals("no grab before the shade has closed", 0, grabFailures())
        service.onAccessibilityEvent(AccessibilityEvent.obtain())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, grabFailures())
        assertFalse(service.overlayManager.isShowing())
    }

    @Test
    fun aGrabbedBitmapOpensTheOverlay() {
        val service = connectWatcher()
        runBlocking { service.captureOverlayShow(Bitmap.createBitmap(50, 90, Bitmap.Config.ARGB_8888), 0, 0, 0) }
        assertTrue(service.overlayManager.isShowing())
    }
}
