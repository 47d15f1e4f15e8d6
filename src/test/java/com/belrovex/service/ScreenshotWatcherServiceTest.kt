package com.belrovex.service

import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore.Images.Media
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.accessibility.AccessibilityWindowInfo
import com.belrovex.overlay.CropOverlayView
import com.belrovex.snap.EdgeDetector
import com.belrovex.snap.ZoneType
import com.belrovex.stubs.MediaStoreStub
import com.belrovex.stubs.connectWatcher
import com.belrovex.stubs.publishScreenshot
import com.belrovex.stubs.waitFor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.time.Duration
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking

@RunWith(RobolectricTestRunner::class)
class ScreenshotWatcherServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var service: ScreenshotWatcherService

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(MediaStoreStub::class.java, "media")
        service = connectWatcher()
    }

    /** A white picture with a grey card in (10,10)-(90,70). */
    private fun picture(): Bitmap = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888).apply {
        eraseColor(Color.WHITE)
        Canvas(this).drawRect(Rect(10, 10, 90, 70), Paint().apply { color = Color.DKGRAY })
    }

    private fun png(bmp: Bitmap = picture()) = ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

    private fun view() = (service.overlayManager.root as ViewGroup).getChildAt(0) as CropOverlayView

    private fun press(holdMs: Long) {
        val v = view()
        val (x, y) = v.width / 2f to v.height / 2f
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs))
        v.dispatchTouchEvent(MotionEvent.obtain(0, holdMs, MotionEvent.ACTION_UP, x, y, 0))
        waitFor { !service.overlayManager.isShowing() }
    }

    private fun savedCrops(): List<Uri> = app.contentResolver.query(Media.EXTERNAL_CONTENT_URI, arrayOf(Media._ID, Media.RELATIVE_PATH), null, null, null)!!.use {
        generateSequence { if (it.moveToNext()) it else null }.filter { c -> c.getString(1) == "Pictures/SnapX" }
            .map { c -> Uri.withAppendedPath(Media.EXTERNAL_CONTENT_URI, c.getLong(0).toString()) }.toList()
    }

    @Test
    fun aPublishedScreenshotOpensTheOverlayWithWindowAndEdgeZones() {
        shadowOf(service).setWindows(listOf(AccessibilityWindowInfo.obtain().also { shadowOf(it).setBoundsInScreen(Rect(0, 0, 100, 40)) }))
        publishScreenshot(png())
        waitFor { service.overlayManager.isShowing() }
        assertTrue(view().diagState(), view().diagState().contains("bmp=100x80"))
        waitFor { view().diagState().contains("zones=2") }
    }

    @Test
    fun otherRowsPendingRowsAndRepeatsAreIgnored() {
        val other = publishScreenshot(png(), folder = "Pictures/Other/")
        val pending = app.contentResolver.insert(Media.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(Media.RELATIVE_PATH, "Pictures/Screenshots/"); put(Media.IS_PENDING, 1)
        })!!
        app.contentResolver.openOutputStream(pending)!!.use { it.write(png()) }
        runBlocking { service.handleChangedMedia(other, 0); service.handleChangedMedia(pending, 0) }
        assertFalse(service.overlayManager.isShowing())

        val shot = publishScreenshot(png())
        waitFor { service.overlayManager.isShowing() }
        view().cancel()
        runBlocking { service.handleChangedMedia(shot, 0) }
        assertFalse(service.overlayManager.isShowing())
    }

    @Test
    fun aTapSavesTheCropCopiesItAndPostsANotification() {
        publishScreenshot(png())
        waitFor { service.overlayManager.isShowing() }
        press(10)
        val saved = savedCrops().single()
        val crop = app.contentResolver.openInputStream(saved)!!.use { BitmapFactory.decodeStream(it) }
        assertEquals(100 to 80, crop.width to crop.height)
        assertEquals(saved, app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).uri)
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Crop saved", posted.extras.getString("android.title"))
        assertEquals(saved, shadowOf(posted.contentIntent).savedIntent.data)
    }

    @Test
    fun aHoldSavesAndOpensTheShareChooser() {
        publishScreenshot(png())
        waitFor { service.overlayManager.isShowing() }
        press(1000)
        val saved = savedCrops().single()
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(saved, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
    }

    @Test
    fun aCancelSavesNothingAndRecyclesThePicture() {
        val bmp = picture()
        assertTrue(service.showOverlay(bmp, CompletableDeferred(bmp)))
        assertFalse("one overlay at a time", service.showOverlay(bmp, CompletableDeferred(bmp)))
        view().cancel()
        waitFor { bmp.isRecycled }
        assertFalse(service.overlayManager.isShowing())
        assertTrue(savedCrops().isEmpty())
    }

    @Test
    fun aFailingSaveShowsTheToastWithItsMessage() {
        Robolectric.setupContentProvider(FullDisk::class.java, "media")
        val bmp = picture()
        assertTrue(service.showOverlay(bmp, CompletableDeferred(bmp)))
        waitFor { view().width > 0 }
        view().saveNow()
        waitFor { !service.overlayManager.isShowing() }
        assertEquals("SnapX save failed: disk full", ShadowToast.getTextOfLatestToast())
        waitFor { bmp.isRecycled }
    }

    class FullDisk : MediaStoreStub() {
        override fun insert(uri: Uri, values: ContentValues?): Uri = throw IllegalStateException("disk full")
    }

    @Test
    fun edgeDetectorFindsTheLinesAndTheContentBox() {
        val found = EdgeDetector.detect(picture())
        assertArrayEquals(intArrayOf(10, 90), found.xs)
        assertArrayEquals(intArrayOf(10, 70), found.ys)
        assertEquals(listOf(ZoneType.EDGE to Rect(10, 10, 90, 70)), found.zones.map { it.type to it.rect })
    }
}
