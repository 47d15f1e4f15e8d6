package com.belrovex.overlay

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import com.belrovex.snap.SnapZone
import com.belrovex.snap.ZoneType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * A 100×100 bitmap in a 600×400 view at density 1: the picture is drawn at ×4 in (100,0)-(500,400),
 * so bitmap px = (view x - 100) / 4. Handles reach 36 px, snapping 12 px, the minimum box is 24 px.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h800dp-mdpi")
class CropOverlayViewTest {

    private lateinit var view: CropOverlayView
    private var saved: Rect? = null
    private var shared: Rect? = null
    private var cancelled = false

    @Before
    fun setUp() {
        view = CropOverlayView(RuntimeEnvironment.getApplication()).apply {
            onSave = { saved = it }; onShare = { shared = it }; onCancel = { cancelled = true }
            setBitmap(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888))
        }
        RuntimeEnvironment.getApplication().getSystemService(WindowManager::class.java)!!
            .addView(FrameLayout(view.context).apply { addView(view, 600, 400) }, WindowManager.LayoutParams())
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun box() = Regex("box=(\\S+)").find(view.diagState())!!.groupValues[1]

    /** One event with one or more pointers given as x, y pairs. */
    private fun touch(action: Int, vararg xy: Float) {
        val n = xy.size / 2
        val props = Array(n) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(n) { MotionEvent.PointerCoords().apply { x = xy[2 * it]; y = xy[2 * it + 1] } }
        val t = SystemClock.uptimeMillis()
        view.onTouchEvent(MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0))
    }

    private fun drag(x0: Float, y0: Float, x1: Float, y1: Float) {
        touch(MotionEvent.ACTION_DOWN, x0, y0)
        touch(MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2)
        touch(MotionEvent.ACTION_MOVE, x1, y1)
        touch(MotionEvent.ACTION_UP, x1, y1)
    }

    private fun tap(x: Float, y: Float) {
        touch(MotionEvent.ACTION_DOWN, x, y)
        touch(MotionEvent.ACTION_UP, x, y)
    }

    @Test
    fun defaultBoxIsTheWholePictureAndATapInsideSavesIt() {
        assertEquals("(100,0)-(500,400)", box())
        assertTrue(view.diagState().contains("touched=false"))
        tap(300f, 200f)
        assertEquals(Rect(0, 0, 100, 100), saved)
        assertFalse(cancelled)
    }

    @Test
    fun holdInsideShares() {
        touch(MotionEvent.ACTION_DOWN, 300f, 200f)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 50L))
        touch(MotionEvent.ACTION_UP, 300f, 200f)
        assertEquals(Rect(0, 0, 100, 100), shared)
        assertNull(saved)
    }

    @Test
    fun tapOutsideCancelsOnlyAnUntouchedBox() {
        drag(20f, 100f, 300f, 260f)
        tap(560f, 200f)
        assertFalse(cancelled)
        setUp()
        tap(560f, 200f)
        assertTrue(cancelled)
        tap(300f, 200f)
        assertNull("nothing is delivered after a cancel", saved)
    }

    @Test
    fun dragOutsideDrawsAndDragInsideMovesWithinThePicture() {
        drag(20f, 100f, 300f, 260f)
        assertEquals("(100,100)-(300,260)", box())
        drag(200f, 180f, 600f, 180f)
        assertEquals("(300,100)-(500,260)", box())
        view.saveNow()
        assertEquals(Rect(50, 25, 100, 65), saved)
    }

    @Test
    fun handlesResizeButNotBelowTheMinimum() {
        drag(100f, 0f, 150f, 50f)
        assertEquals("(150,50)-(500,400)", box())
        drag(500f, 200f, 300f, 200f)
        assertEquals("(150,50)-(300,400)", box())
        drag(225f, 400f, 225f, 60f)
        assertEquals("(150,36)-(300,60)", box())
    }

    @Test
    fun twoFingersPinchTheBox() {
        touch(MotionEvent.ACTION_DOWN, 250f, 150f)
        touch(MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 250f, 150f, 350f, 250f)
        touch(MotionEvent.ACTION_MOVE, 275f, 175f, 325f, 225f)
        touch(MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 275f, 175f, 325f, 225f)
        touch(MotionEvent.ACTION_UP, 275f, 175f)
        assertEquals("(200,100)-(400,300)", box())
        assertNull("a pinch is no tap", saved)
    }

    @Test
    fun edgesSnapToGuidesWithinTheSnapDistanceWhileSnapIsOn() {
        view.setGuideLines(intArrayOf(50), intArrayOf())   // view x 300
        drag(500f, 200f, 309f, 200f)
        assertEquals("(100,0)-(300,400)", box())
        drag(300f, 200f, 287f, 200f)
        assertEquals("(100,0)-(287,400)", box())
        assertFalse(view.toggleSnap())
        drag(287f, 200f, 305f, 200f)
        assertEquals("(100,0)-(305,400)", box())
    }

    @Test
    fun edgesSnapToWindowAndEdgeZones() {
        view.setSnapZones(listOf(SnapZone(ZoneType.WINDOW, Rect(0, 0, 100, 50))))
        view.updateEdgeZones(listOf(SnapZone(ZoneType.EDGE, Rect(25, 0, 100, 100))))
        drag(300f, 400f, 300f, 195f)   // window bottom: view y 200
        drag(100f, 100f, 205f, 100f)   // edge left: view x 200
        assertEquals("(200,0)-(500,200)", box())
    }

    @Test
    fun selectFullTakesTheWholePictureAgain() {
        drag(20f, 100f, 300f, 260f)
        view.selectFull()
        assertEquals("(100,0)-(500,400)", box())
        tap(560f, 200f)
        assertFalse("the box was engaged", cancelled)
    }

    /** The toolbar's buttons by their words. */
    private fun buttons(manager: OverlayManager): Map<String, Button> {
        val bar = (manager.root as ViewGroup).getChildAt(1) as ViewGroup
        return (0 until bar.childCount).map { bar.getChildAt(it) as Button }.associateBy { it.text.toString() }
    }

    @Test
    fun toolbarButtonsReachTheView() {
        val manager = OverlayManager(RuntimeEnvironment.getApplication())
        var log = 0
        manager.show(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888), emptyList(), { saved = it }, { shared = it }, { cancelled = true }, { log++ })
        shadowOf(Looper.getMainLooper()).idle()
        val buttons = buttons(manager)
        buttons.getValue("Snap").performClick()
        assertEquals(Color.GRAY, (buttons.getValue("Snap").background as ColorDrawable).color)
        buttons.getValue("Full").performClick()
        buttons.getValue("Save").performClick()
        assertEquals(Rect(0, 0, 100, 100), saved)
        assertTrue(log > 0)
        manager.hide()
        assertFalse(manager.isShowing())

        manager.show(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888), emptyList(), {}, {}, { cancelled = true }, {})
        buttons(manager).getValue("Cancel").performClick()
        assertTrue(cancelled)
    }

    @Test
    fun geometryFitsCentredAndMapsBackClamped() {
        assertEquals(CropGeometry.Box(100f, 0f, 500f, 400f), CropGeometry.fit(600, 400, 100, 100))
        assertEquals(CropGeometry.Box(0f, 150f, 400f, 250f), CropGeometry.fit(400, 400, 200, 50))
        val box = CropGeometry.Box(100f, 0f, 500f, 400f)
        assertEquals(50, CropGeometry.viewToBitmapX(301f, box, 100))
        assertEquals(0, CropGeometry.viewToBitmapX(20f, box, 100))
        assertEquals(100, CropGeometry.viewToBitmapY(450f, box, 100))
    }
}
