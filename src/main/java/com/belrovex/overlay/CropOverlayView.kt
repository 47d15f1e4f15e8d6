package com.belrovex.overlay

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import com.belrovex.snap.SnapZone
import com.belrovex.snap.ZoneType
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * A draggable, resizable selection box over the screenshot.
 *
 * The selection defaults to the full picture; drag outside the box to draw a new one,
 * drag inside to move it, drag the handles to resize and pinch to scale. Edges snap to
 * detected window boundaries and guide lines. Tap inside saves, hold shares, and a tap
 * outside an untouched box cancels.
 */
class CropOverlayView(context: Context) : View(context) {

    // ── data state ─────────────────────────────────────────────────────────
    private var bitmap: Bitmap? = null
    /**
     * imgW and imgH can differ from the bitmap size. They scale guide lines and the size label,
     * while the saved rect is computed from the bitmap's own dimensions.
     */
    private var imgW = 0f          // source image space (physical px)
    private var imgH = 0f
    private var snapZones: List<SnapZone> = emptyList()
    // edge-detection guide lines (image-space px) for drag snapping
    private var lineXs: IntArray = IntArray(0)
    private var lineYs: IntArray = IntArray(0)

    // view-space mapping: where the image is drawn inside the view
    private val imageRect = RectF()

    // view-space guides derived from imageRect + snapZones + lines (for snapping)
    private var guidesX = FloatArray(0)   // vertical lines, view X
    private var guidesY = FloatArray(0)   // horizontal lines, view Y

    // selection in view space, and which guides are currently snapped to
    private val selectionRect = RectF()
    /**
     * NaN means no active snap on that axis. onDraw draws a guide only for a non-NaN value.
     */
    private var snapX = Float.NaN
    private var snapY = Float.NaN
    // auto edge-snapping, on by default
    var snapOn = true
        private set

    // live loupe state
    private var fingerX = 0f
    private var fingerY = 0f

    // pinch state: baseline rect captured when two fingers go down
    private val pinchInit = RectF()

    // ── interaction ────────────────────────────────────────────────────────
    private enum class Mode { NONE, MOVE, DRAW, PINCH,
        RESIZE_TL, RESIZE_TR, RESIZE_BL, RESIZE_BR,
        RESIZE_LEFT, RESIZE_RIGHT, RESIZE_TOP, RESIZE_BOTTOM }
    private var mode = Mode.NONE
    private var lastTouchX = 0f
    private var lastTouchY = 0f
    private var downX = 0f
    private var downY = 0f
    private var moved = false           // crossed the tap slop distance
    /**
     * Once true, relayout clamps the current box instead of re-seeding it. The label also shows
     * the output size, and a tap outside no longer cancels.
     */
    private var touched = false         // the user has made/engaged a selection
    private var finished = false
    // raw, unclamped/unsnapped gesture rect; selectionRect is derived from it
    private val rawRect = RectF()
    var onSave: ((Rect) -> Unit)? = null
    var onShare: ((Rect) -> Unit)? = null
    var onCancel: (() -> Unit)? = null
    var onSelectionChanged: ((RectF) -> Unit)? = null
    /** diagnostic log sink. */
    var onLog: ((String) -> Unit)? = null
    /** view-space "x,y-x,y" of a rect, for the diag log */
    private fun fmtRect(r: RectF) = "(${r.left.roundToInt()},${r.top.roundToInt()})-(${r.right.roundToInt()},${r.bottom.roundToInt()})"
    /** live mapping summary for diagnostic lines */
    fun diagState(): String =
        "view=${width}x${height} bmp=${bitmap?.width}x${bitmap?.height} imgSpace=${imgW.roundToInt()}x${imgH.roundToInt()} picture=${fmtRect(imageRect)} box=${fmtRect(selectionRect)} touched=$touched snap=$snapOn zones=${snapZones.size}"

    private val longPressMs = ViewConfiguration.getLongPressTimeout().toLong()
    private val longPress = Runnable {
        // share only fires when the press was held still without moving the box
        if (!moved && !finished) {
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
            finish { r -> onShare?.invoke(r) }
        }
    }

    // time of the last ACTION_UP
    var lastUpAt = 0L

    // dimensions (px)
    private var cornerRadius = 0f
    private var edgeShort = 0f
    private var edgeLong = 0f
    private var touchSlop = 0f
    private var tapSlop = 0f
    private var snapDist = 0f
    private var loupeRadius = 0f
    private var density = 1f

    // ── paints / paths ─────────────────────────────────────────────────────
    private val dimPaint = Paint().apply { color = Color.argb(140, 0, 0, 0) }
    private val bgPaint = Paint().apply { color = Color.BLACK }
    private val bmpPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#4FC3F7"); style = Paint.Style.STROKE; strokeWidth = 4f
    }
    private val handleFillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
    }
    private val handleBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#4FC3F7"); style = Paint.Style.STROKE; strokeWidth = 4f
    }
    private val guidePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#FFB74D"); style = Paint.Style.STROKE
        strokeWidth = 3f; pathEffect = DashPathEffect(floatArrayOf(12f, 8f), 0f)
    }
    private val labelBgPaint = Paint().apply { color = Color.argb(160, 0, 0, 0) }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; textSize = 28f; textAlign = Paint.Align.CENTER
    }
    // loupe (magnifier) paints
    private val loupeRing = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; style = Paint.Style.STROKE; strokeWidth = 4f
    }
    private val crossPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#FF5252"); strokeWidth = 2f
    }
    private val loupePath = Path()
    private val loupeSrc = Rect()
    private val loupeDst = RectF()

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Every size derives from density here. Before the first size change they are zero, and
        // pinchMinSpan is 1.
        val d = resources.displayMetrics.density
        density = d
        cornerRadius = 14f * d
        edgeShort = 8f * d
        edgeLong = 36f * d
        touchSlop = 36f * d
        tapSlop = 10f * d
        snapDist = 12f * d
        loupeRadius = 60f * d
        pinchMinSpan = 40f * d            // minimum finger span (px) used as the pinch baseline
        borderPaint.strokeWidth = 2f * d
        handleBorderPaint.strokeWidth = 2f * d
        guidePaint.strokeWidth = 1.5f * d
        loupeRing.strokeWidth = 2f * d
        crossPaint.strokeWidth = 1f * d
        labelPaint.textSize = 13f * d
        layoutImage()
    }

    // ── public API ─────────────────────────────────────────────────────────
    fun setBitmap(b: Bitmap) {
        bitmap = b
        // An image space already set by setImageSpace is kept. Otherwise the bitmap's own size is
        // used.
        if (imgW <= 0) { imgW = b.width.toFloat(); imgH = b.height.toFloat() }
        layoutImage()
        invalidate()
    }

    /** Drop the screenshot so it can be garbage-collected. */
    fun release() {
        removeCallbacks(longPress)
        bitmap = null
        invalidate()
    }

    fun setImageSpace(w: Int, h: Int) {
        imgW = w.toFloat(); imgH = h.toFloat()
        layoutImage()
    }

    fun setSnapZones(zones: List<SnapZone>) {
        snapZones = zones
        rebuildGuides()
        // only seed the default box once the view is laid out and the user hasn't
        // engaged the selection yet
        if (!touched && width > 0) initSelection()
        invalidate()
    }

    /** Replace the edge zones among the snap zones. */
    fun updateEdgeZones(zones: List<SnapZone>) {
        // Non-EDGE zones are kept, so WINDOW boundaries survive an edge refresh.
        snapZones = snapZones.filter { it.type != ZoneType.EDGE } + zones
        rebuildGuides()
        // same guard as setSnapZones
        if (!touched && width > 0) initSelection()
        invalidate()
    }

    /** The detector's line grid (image-space px) — used as magnetic drag guides. */
    fun setGuideLines(xs: IntArray, ys: IntArray) {
        lineXs = xs; lineYs = ys
        rebuildGuides()
    }

    /** Toggle auto edge-snapping; returns the new state. */
    fun toggleSnap(): Boolean {
        snapOn = !snapOn
        return snapOn
    }

    /** Set the selection to the full picture. */
    fun selectFull() {
        if (finished) return
        touched = true
        selectionRect.set(imageRect)
        afterChange()
    }
    fun saveNow() { finish { r -> onSave?.invoke(r) } }
    fun shareNow() { finish { r -> onShare?.invoke(r) } }

    // ── layout / mapping ───────────────────────────────────────────────────
    private fun layoutImage() {
        val b = bitmap ?: return
        if (width == 0 || height == 0) return
        val box = CropGeometry.fit(width, height, b.width, b.height)
        imageRect.set(box.left, box.top, box.right, box.bottom)
        rebuildGuides()
        // Before the first touch, any relayout re-seeds the full-picture box. After it, the
        // existing view-space box is only clamped to the new picture bounds, not rescaled.
        if (!touched) initSelection() else { clampSelection(); afterChange() }
    }

    private fun toViewX(x: Float) = imageRect.left + x * imageRect.width() / imgW
    private fun toViewY(y: Float) = imageRect.top + y * imageRect.height() / imgH

    private fun toView(r: Rect) = RectF(
        toViewX(r.left.toFloat()), toViewY(r.top.toFloat()),
        toViewX(r.right.toFloat()), toViewY(r.bottom.toFloat())
    )

    private fun rebuildGuides() {
        // toViewX and toViewY divide by imgW and imgH, so guides wait until the image space is
        // known and the picture is laid out.
        if (imageRect.isEmpty || imgW <= 0) return
        val xs = mutableListOf(imageRect.left, imageRect.right)
        val ys = mutableListOf(imageRect.top, imageRect.bottom)
        for (z in snapZones) {
            // Only WINDOW and EDGE zones add their edges on each axis. Other zone types never act
            // as guides.
            if (z.type != ZoneType.WINDOW && z.type != ZoneType.EDGE) continue   // window + edge boundaries
            val v = toView(z.rect)
            xs.add(v.left); xs.add(v.right)
            ys.add(v.top); ys.add(v.bottom)
        }
        // real edge lines from the detector (image-space px → view space)
        for (x in lineXs) xs.add(toViewX(x.toFloat()))
        for (y in lineYs) ys.add(toViewY(y.toFloat()))
        // Guides more than 1px outside the picture are dropped. The slack keeps the picture's own
        // borders through float rounding in the mapping. The result is sorted and deduplicated.
        guidesX = xs.filter { it >= imageRect.left - 1 && it <= imageRect.right + 1 }
            .distinct().sorted().toFloatArray()
        guidesY = ys.filter { it >= imageRect.top - 1 && it <= imageRect.bottom + 1 }
            .distinct().sorted().toFloatArray()
    }

    private fun initSelection() {
        if (imageRect.isEmpty) return
        // the default box covers the whole picture
        selectionRect.set(imageRect)
        clampSelection()
        afterChange()
        onLog?.invoke("initial box ${fmtRect(selectionRect)} picture=${fmtRect(imageRect)} view=${width}x${height}")
    }

    private fun afterChange() {
        updateGestureExclusion()
        onSelectionChanged?.invoke(RectF(selectionRect))
        invalidate()
    }

    // ── drawing ────────────────────────────────────────────────────────────
    override fun onDraw(canvas: Canvas) {
        val b = bitmap ?: return
        if (width == 0 || height == 0 || imageRect.isEmpty) return

        // background (letterbox bars) + screenshot
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), bgPaint)
        canvas.drawBitmap(b, null, imageRect, bmpPaint)

        // dim everything outside the selection
        val cnt = canvas.save()
        // clipOutRect leaves the selection undimmed, and the save/restore keeps the clip from
        // reaching later drawing.
        canvas.clipOutRect(selectionRect)
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), dimPaint)
        canvas.restoreToCount(cnt)

        // active snap guides (full-height / full-width dashed lines at the snapped edge)
        if (!snapX.isNaN()) canvas.drawLine(snapX, imageRect.top, snapX, imageRect.bottom, guidePaint)
        if (!snapY.isNaN()) canvas.drawLine(imageRect.left, snapY, imageRect.right, snapY, guidePaint)

        // selection frame
        canvas.drawRect(selectionRect, borderPaint)

        // size / action label (centered)
        val label = if (touched) {
            val (sw, sh) = outSize()
            "$sw × $sh"
        } else "tap = save · hold = share"
        val cx = selectionRect.centerX()
        val cy = selectionRect.centerY()
        val textW = labelPaint.measureText(label)
        val bgH = 28f * density
        canvas.drawRoundRect(cx - textW / 2 - 8f * density, cy - bgH / 2, cx + textW / 2 + 8f * density, cy + bgH / 2, bgH / 2, bgH / 2, labelBgPaint)
        // Shifting the baseline by 0.35 of the text size roughly centres the glyphs vertically on
        // cy.
        canvas.drawText(label, cx, cy + labelPaint.textSize * 0.35f, labelPaint)

        // corner handles (circles)
        drawCorner(canvas, selectionRect.left, selectionRect.top)
        drawCorner(canvas, selectionRect.right, selectionRect.top)
        drawCorner(canvas, selectionRect.left, selectionRect.bottom)
        drawCorner(canvas, selectionRect.right, selectionRect.bottom)
        // edge handles (rounded rects on each side)
        drawEdgeHandle(canvas, selectionRect.centerX(), selectionRect.top, true)
        drawEdgeHandle(canvas, selectionRect.centerX(), selectionRect.bottom, true)
        drawEdgeHandle(canvas, selectionRect.left, selectionRect.centerY(), false)
        drawEdgeHandle(canvas, selectionRect.right, selectionRect.centerY(), false)

        // loupe — only while resizing or drawing (MOVE/PINCH show no loupe)
        if (moved && mode != Mode.NONE && mode != Mode.MOVE && mode != Mode.PINCH) {
            drawLoupe(canvas, b)
        }
    }

    private fun drawCorner(canvas: Canvas, x: Float, y: Float) {
        canvas.drawCircle(x, y, cornerRadius, handleFillPaint)
        canvas.drawCircle(x, y, cornerRadius, handleBorderPaint)
    }

    private fun drawEdgeHandle(canvas: Canvas, cx: Float, cy: Float, horizontal: Boolean) {
        val hw = if (horizontal) edgeLong / 2 else edgeShort / 2
        val hh = if (horizontal) edgeShort / 2 else edgeLong / 2
        canvas.drawRoundRect(cx - hw, cy - hh, cx + hw, cy + hh, 8f, 8f, handleFillPaint)
        canvas.drawRoundRect(cx - hw, cy - hh, cx + hw, cy + hh, 8f, 8f, handleBorderPaint)
    }

    /**
     * Loupe center point — the "gripped" point. For handle drags it's the moving
     * corner, or the moving edge at the finger's position along it. For draw it's the
     * selection corner nearest the finger.
     */
    private fun focusPoint(): PointF {
        return when (mode) {
            Mode.RESIZE_TL -> PointF(selectionRect.left, selectionRect.top)
            Mode.RESIZE_TR -> PointF(selectionRect.right, selectionRect.top)
            Mode.RESIZE_BL -> PointF(selectionRect.left, selectionRect.bottom)
            Mode.RESIZE_BR -> PointF(selectionRect.right, selectionRect.bottom)
            Mode.RESIZE_LEFT -> PointF(selectionRect.left, fingerY.coerceIn(selectionRect.top, selectionRect.bottom))
            Mode.RESIZE_RIGHT -> PointF(selectionRect.right, fingerY.coerceIn(selectionRect.top, selectionRect.bottom))
            Mode.RESIZE_TOP -> PointF(fingerX.coerceIn(selectionRect.left, selectionRect.right), selectionRect.top)
            Mode.RESIZE_BOTTOM -> PointF(fingerX.coerceIn(selectionRect.left, selectionRect.right), selectionRect.bottom)
            Mode.DRAW -> PointF(
                if (abs(fingerX - selectionRect.left) < abs(fingerX - selectionRect.right)) selectionRect.left
                else selectionRect.right,
                if (abs(fingerY - selectionRect.top) < abs(fingerY - selectionRect.bottom)) selectionRect.top
                else selectionRect.bottom
            )
            else -> PointF(fingerX, fingerY)
        }
    }

    private fun drawLoupe(canvas: Canvas, bmp: Bitmap) {
        val f = focusPoint()
        val m = 16f * density                 // edge margin

        // horizontal: opposite half of the screen from the finger
        val cx = if (fingerX > width / 2f) m + loupeRadius else width - m - loupeRadius
        // The loupe sits on the horizontal half opposite the finger, and vertically away from it,
        // so the finger never covers it.
        val cy = if (fingerY < height * 0.35f) {
            // finger near top → loupe near bottom
            height - 140f * density - loupeRadius
        } else {
            // all other positions → near the top
            72f * density + loupeRadius
        }

        // source rect = small area under the gripped point (shown at 3x)
        val srcRadius = loupeRadius / 3f
        val srcScaleX = bmp.width.toFloat() / imageRect.width()
        val srcScaleY = bmp.height.toFloat() / imageRect.height()
        val sCx = (f.x - imageRect.left) * srcScaleX
        val sCy = (f.y - imageRect.top) * srcScaleY
        // srcScaleX serves both axes, so the source region is square. At density 3 the loupe
        // radius is 180px and srcRadius is 60 view px. With the bitmap twice the picture's drawn
        // width, that is 120 bitmap px each side of the gripped point, drawn into the 360px
        // circle: 3x the on-screen size.
        val sr = srcRadius * srcScaleX
        loupeSrc.set(
            (sCx - sr).toInt(), (sCy - sr).toInt(),
            (sCx + sr).toInt(), (sCy + sr).toInt()
        )
        loupeDst.set(cx - loupeRadius, cy - loupeRadius, cx + loupeRadius, cy + loupeRadius)

        val cnt = canvas.save()
        loupePath.reset()
        loupePath.addCircle(cx, cy, loupeRadius, Path.Direction.CW)
        canvas.clipPath(loupePath)
        canvas.drawRect(loupeDst, bgPaint)     // black fill first
        canvas.drawBitmap(bmp, loupeSrc, loupeDst, null)
        // selection rect outline in loupe view at the loupe's 3x magnification (clipped to circle)
        val sl = cx + (selectionRect.left - f.x) * 3f
        val st = cy + (selectionRect.top - f.y) * 3f
        val sr2 = cx + (selectionRect.right - f.x) * 3f
        val sb = cy + (selectionRect.bottom - f.y) * 3f
        canvas.drawRect(sl, st, sr2, sb, borderPaint)
        // crosshair at center
        canvas.drawLine(loupeDst.left, cy, loupeDst.right, cy, crossPaint)
        canvas.drawLine(cx, loupeDst.top, cx, loupeDst.bottom, crossPaint)
        canvas.restoreToCount(cnt)
        // ring
        canvas.drawCircle(cx, cy, loupeRadius, loupeRing)
    }

    private fun outSize(): Pair<Int, Int> {
        // The size shown is in image space, not bitmap pixels. Example: a 270px-wide selection
        // over a 540px-wide picture with imgW 1080 reads 540.
        val w = (selectionRect.width() / imageRect.width() * imgW).roundToInt()
        val h = (selectionRect.height() / imageRect.height() * imgH).roundToInt()
        return w to h
    }

    // ── touch handling ─────────────────────────────────────────────────────
    override fun onTouchEvent(e: MotionEvent): Boolean {
        // After save, share or cancel, every touch is consumed and ignored.
        if (finished) return true
        // track finger position for loupe
        fingerX = e.x; fingerY = e.y
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = e.x; downY = e.y; moved = false; mode = detectTouchMode(e.x, e.y)
                lastTouchX = e.x; lastTouchY = e.y
                rawRect.set(selectionRect)
                // Long-press share is armed only for a press inside the box away from the handles.
                // Resize and draw presses never share.
                if (mode == Mode.MOVE) postDelayed(longPress, longPressMs)
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                // second finger → pinch: both fingers scale the current box
                removeCallbacks(longPress)
                if (e.pointerCount >= 2) startPinch(e)
            }
            MotionEvent.ACTION_MOVE -> {
                if (mode == Mode.PINCH) { applyPinch(e); return true }
                if (mode == Mode.NONE) return true
                // Within tapSlop on both axes nothing changes and moved stays false, so ACTION_UP
                // treats the press as a tap.
                if (!moved && abs(e.x - downX) < tapSlop && abs(e.y - downY) < tapSlop) return true
                if (!moved) {
                    moved = true; touched = true; removeCallbacks(longPress)
                    // drag → cancel the pending long-press share; a draw starts its marquee at the down point
                    if (mode == Mode.DRAW) rawRect.set(downX, downY, downX, downY)
                }
                // lastTouch stays at the down point until the slop is crossed. The first applied
                // delta therefore includes the slop distance, and the edge lands under the finger
                // instead of lagging behind it.
                val dx = e.x - lastTouchX
                val dy = e.y - lastTouchY
                if (mode == Mode.DRAW) {
                    // fresh marquee: rebuild from the DOWN point to the live position
                    rawRect.set(min(downX, e.x), min(downY, e.y), max(downX, e.x), max(downY, e.y))
                } else {
                    applyDrag(rawRect, dx, dy)
                }
                lastTouchX = e.x; lastTouchY = e.y
                // selectionRect is rebuilt from rawRect on every move, so snapping and clamping
                // never feed back into the gesture. Once the raw edge drifts more than snapDist
                // from a guide the edge lets go, and an edge resized past the border follows the
                // finger again as soon as it comes back.
                selectionRect.set(rawRect)
                applySnap()
                clampSelection()
                afterChange()
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // a finger lifted; if two others remain, re-seed the pinch from them
                if (mode == Mode.PINCH) {
                    // On ACTION_POINTER_UP, pointerCount still includes the lifting pointer, hence
                    // the minus one and the skip of actionIndex.
                    if (e.pointerCount - 1 >= 2) startPinch(e, skip = e.actionIndex)
                    else { mode = Mode.NONE; snapX = Float.NaN; snapY = Float.NaN; afterChange() }
                }
                // reanchor touch baselines from the surviving fingers
                val keep = if (e.actionIndex == 0) 1 else 0
                // Use any pointer other than the one lifting: index 1 if pointer 0 is leaving,
                // otherwise index 0.
                lastTouchX = e.getX(keep); lastTouchY = e.getY(keep)
            }
            MotionEvent.ACTION_UP -> {
                lastUpAt = e.eventTime
                removeCallbacks(longPress)
                if (!moved) {
                    // The tap is tested against the down point. A tap outside after the box has
                    // been engaged does nothing.
                    if (selectionRect.contains(downX, downY)) {
                        // tap inside the crop → save
                        saveNow()
                    } else if (!touched) {
                        // tap outside an untouched selection exits the flow
                        cancel()
                    }
                } else endDrag()
            }
            MotionEvent.ACTION_CANCEL -> { removeCallbacks(longPress); endDrag() }
            else -> return false
        }
        return true
    }

    // pinch scale anchor and finger span baselines
    private var pinchAnchorX = 0f; private var pinchAnchorY = 0f
    private var pinchSpanX = 1f; private var pinchSpanY = 1f; private var pinchMinSpan = 1f

    /** Start a pinch from the first two pointers other than [skip]. */
    private fun startPinch(e: MotionEvent, skip: Int = -1) {
        // skip drops the pointer being lifted, so the pinch is seeded only from fingers that stay
        // down.
        val idx = (0 until e.pointerCount).filter { it != skip }.take(2)
        if (idx.size < 2) return
        val a = idx[0]; val b = idx[1]
        // moved is set so the closing ACTION_UP ends the gesture instead of counting as a tap.
        // touched is set so later layout changes clamp this box rather than replace it.
        mode = Mode.PINCH; moved = true; touched = true
        pinchInit.set(selectionRect)
        // spans are floored at pinchMinSpan so a close finger pair doesn't scale wildly
        pinchSpanX = max(abs(e.getX(a) - e.getX(b)), pinchMinSpan)
        pinchSpanY = max(abs(e.getY(a) - e.getY(b)), pinchMinSpan)
        pinchMidX = (e.getX(a) + e.getX(b)) / 2f
        pinchMidY = (e.getY(a) + e.getY(b)) / 2f
        // Scale anchor: inside the box → the fingers' midpoint; outside → the box's centre
        if (pinchInit.contains(pinchMidX, pinchMidY)) {
            pinchAnchorX = pinchMidX; pinchAnchorY = pinchMidY
        } else {
            pinchAnchorX = pinchInit.centerX(); pinchAnchorY = pinchInit.centerY()
        }
        rawRect.set(selectionRect)
    }

    private var pinchMidX = 0f; private var pinchMidY = 0f

    private fun applyPinch(e: MotionEvent) {
        if (e.pointerCount < 2) return
        // Flooring the live span too bounds the smallest scale at pinchMinSpan divided by the
        // baseline span.
        val spanX = max(abs(e.getX(0) - e.getX(1)), pinchMinSpan)
        val spanY = max(abs(e.getY(0) - e.getY(1)), pinchMinSpan)
        // X and Y scale independently, so spreading the fingers horizontally widens the box
        // without changing its height.
        val sx = spanX / pinchSpanX
        val sy = spanY / pinchSpanY
        // screen-space pan of the finger midpoint, applied after the scale: the box
        // scales around the anchor and follows the fingers
        val mx = (e.getX(0) + e.getX(1)) / 2f
        val my = (e.getY(0) + e.getY(1)) / 2f
        val dx = mx - pinchMidX
        val dy = my - pinchMidY
        // Each edge scales about the anchor, then shifts by the midpoint pan. Example: a baseline
        // span of 200 and a current span of 300 give sx 1.5. With the anchor at x 500, an initial
        // left of 400 becomes 500 - 100 × 1.5 = 350, plus dx.
        selectionRect.set(
            pinchAnchorX + (pinchInit.left - pinchAnchorX) * sx + dx,
            pinchAnchorY + (pinchInit.top - pinchAnchorY) * sy + dy,
            pinchAnchorX + (pinchInit.right - pinchAnchorX) * sx + dx,
            pinchAnchorY + (pinchInit.bottom - pinchAnchorY) * sy + dy)
        applySnap()
        clampSelection()
        afterChange()
    }

    private fun endDrag() {
        if (mode != Mode.NONE) onLog?.invoke("gesture ${mode.name} ended: box=${fmtRect(selectionRect)} picture=${fmtRect(imageRect)}")
        mode = Mode.NONE
        snapX = Float.NaN; snapY = Float.NaN
        afterChange()
    }

    /** Snap the selection's edges to nearby guide lines (only while an edit is in progress). */
    private fun applySnap() {
        // Snap markers are cleared on every call. NaN means no guide is drawn on that axis.
        snapX = Float.NaN; snapY = Float.NaN
        if (!snapOn) return
        val r = selectionRect

        // For drag mode, determine attachment from finger position relative to current rect
        val dragLeft = mode == Mode.DRAW && abs(fingerX - r.left) < abs(fingerX - r.right)
        val dragTop = mode == Mode.DRAW && abs(fingerY - r.top) < abs(fingerY - r.bottom)

        // Map handle/drag mode → which axis sides are "active" (snap-target candidates)
        val snapLeft = mode in setOf(Mode.RESIZE_TL, Mode.RESIZE_BL, Mode.RESIZE_LEFT) ||
            (mode == Mode.DRAW && dragLeft)
        val snapRight = mode in setOf(Mode.RESIZE_TR, Mode.RESIZE_BR, Mode.RESIZE_RIGHT) ||
            (mode == Mode.DRAW && !dragLeft)
        val snapTop = mode in setOf(Mode.RESIZE_TL, Mode.RESIZE_TR, Mode.RESIZE_TOP) ||
            (mode == Mode.DRAW && dragTop)
        val snapBottom = mode in setOf(Mode.RESIZE_BL, Mode.RESIZE_BR, Mode.RESIZE_BOTTOM) ||
            (mode == Mode.DRAW && !dragTop)

        // PINCH: snap all four sides — the whole box is in motion
        if (mode == Mode.PINCH) {
            // If both left and right snap, snapX records the right one, so only that guide is
            // drawn.
            nearestX(r.left)?.let { r.left = it; snapX = it }
            nearestX(r.right)?.let { r.right = it; snapX = it }
            nearestY(r.top)?.let { r.top = it; snapY = it }
            nearestY(r.bottom)?.let { r.bottom = it; snapY = it }
            return
        }
        // MOVE: whole-rect translation — snap whichever edge is closer to a guide
        if (mode == Mode.MOVE) {
            val snapL = nearestX(r.left); val snapR = nearestX(r.right)
            val dl = snapL?.let { abs(it - r.left) } ?: Float.MAX_VALUE
            val dr = snapR?.let { abs(it - r.right) } ?: Float.MAX_VALUE
            // dl is finite only when snapL is non-null, so dl < dr implies a left guide was found.
            // With no guide on either side, both distances are MAX_VALUE and the else branch
            // leaves the box alone. Offsetting keeps the size, and only the closer edge snaps on
            // each axis.
            if (dl < dr) { r.offset(snapL!! - r.left, 0f); snapX = snapL }
            else snapR?.let { r.offset(it - r.right, 0f); snapX = it }
            val snapT = nearestY(r.top); val snapB = nearestY(r.bottom)
            val dt = snapT?.let { abs(it - r.top) } ?: Float.MAX_VALUE
            val db = snapB?.let { abs(it - r.bottom) } ?: Float.MAX_VALUE
            if (dt < db) { r.offset(0f, snapT!! - r.top); snapY = snapT }
            else snapB?.let { r.offset(0f, it - r.bottom); snapY = it }
            return
        }
        if (snapLeft) nearestX(r.left)?.let { r.left = it; snapX = it }
        if (snapRight) nearestX(r.right)?.let { r.right = it; snapX = it }
        if (snapTop) nearestY(r.top)?.let { r.top = it; snapY = it }
        if (snapBottom) nearestY(r.bottom)?.let { r.bottom = it; snapY = it }
    }

    private fun nearestX(v: Float): Float? = nearest(v, guidesX)
    private fun nearestY(v: Float): Float? = nearest(v, guidesY)

    private fun nearest(v: Float, guides: FloatArray): Float? {
        // Only guides strictly closer than snapDist count: 12dp, or 36 px at density 3. Guides are
        // sorted, so an exact tie keeps the lower value.
        var best = snapDist
        var hit: Float? = null
        for (g in guides) {
            val d = abs(g - v)
            if (d < best) { best = d; hit = g }
        }
        return hit
    }

    // ── finish / cancel ────────────────────────────────────────────────────
    private fun finish(deliver: (Rect) -> Unit) {
        if (finished) return
        // Without a bitmap or a laid-out picture this returns with finished still false, so a
        // later save or share can still deliver.
        val b = bitmap ?: return
        if (imageRect.isEmpty) return
        // finished is set before the callback runs, so a tap save and a pending long-press share
        // can't both deliver.
        finished = true
        removeCallbacks(longPress)
        // map the view-space selection to bitmap pixels
        val box = CropGeometry.Box(imageRect.left, imageRect.top, imageRect.right, imageRect.bottom)
        val rect = Rect(
            CropGeometry.viewToBitmapX(selectionRect.left, box, b.width),
            CropGeometry.viewToBitmapY(selectionRect.top, box, b.height),
            CropGeometry.viewToBitmapX(selectionRect.right, box, b.width),
            CropGeometry.viewToBitmapY(selectionRect.bottom, box, b.height),
        )
        onLog?.invoke("save: box=${fmtRect(selectionRect)} -> bitmap rect ${rect.left},${rect.top}-${rect.right},${rect.bottom} (${rect.width()}x${rect.height()} of ${b.width}x${b.height}) touched=$touched")
        deliver(rect)
    }

    fun cancel() {
        if (finished) return
        finished = true
        removeCallbacks(longPress)
        onCancel?.invoke()
    }

    // ── hit testing / resize ───────────────────────────────────────────────
    private fun detectTouchMode(x: Float, y: Float): Mode {
        val l = selectionRect.left; val t = selectionRect.top
        val r = selectionRect.right; val b = selectionRect.bottom
        // Corners are tested before edges, and edges before the interior, so a corner wins where
        // zones overlap. Each zone reaches touchSlop (36dp) past the line. On a box narrower than
        // 72dp the left and right zones overlap, and the left and top checks win.
        return when {
            nearPoint(x, l) && nearPoint(y, t) -> Mode.RESIZE_TL
            nearPoint(x, r) && nearPoint(y, t) -> Mode.RESIZE_TR
            nearPoint(x, l) && nearPoint(y, b) -> Mode.RESIZE_BL
            nearPoint(x, r) && nearPoint(y, b) -> Mode.RESIZE_BR
            nearPoint(x, l) && (y > t - touchSlop && y < b + touchSlop) -> Mode.RESIZE_LEFT
            nearPoint(x, r) && (y > t - touchSlop && y < b + touchSlop) -> Mode.RESIZE_RIGHT
            nearPoint(y, t) && (x > l - touchSlop && x < r + touchSlop) -> Mode.RESIZE_TOP
            nearPoint(y, b) && (x > l - touchSlop && x < r + touchSlop) -> Mode.RESIZE_BOTTOM
            // A press inside the box but outside every handle zone moves the box. Outside the box,
            // it starts a new marquee.
            selectionRect.contains(x, y) -> Mode.MOVE
            else -> Mode.DRAW   // outside always draws a fresh marquee
        }
    }

    private fun nearPoint(a: Float, b: Float) = abs(a - b) < touchSlop

    private fun applyDrag(r: RectF, dx: Float, dy: Float) {
        when (mode) {
            Mode.RESIZE_TL -> { r.left += dx; r.top += dy }
            Mode.RESIZE_TR -> { r.right += dx; r.top += dy }
            Mode.RESIZE_BL -> { r.left += dx; r.bottom += dy }
            Mode.RESIZE_BR -> { r.right += dx; r.bottom += dy }
            Mode.RESIZE_LEFT -> { r.left += dx }
            Mode.RESIZE_RIGHT -> { r.right += dx }
            Mode.RESIZE_TOP -> { r.top += dy }
            Mode.RESIZE_BOTTOM -> { r.bottom += dy }
            Mode.MOVE -> { r.offset(dx, dy); // clamp to picture bounds
                // MOVE clamps rawRect itself, not only the derived selection. Pushing the box into
                // a border and reversing moves it back at once, with no overshoot to pay back
                // first.
                if (r.left < imageRect.left) r.offset(imageRect.left - r.left, 0f)
                if (r.right > imageRect.right) r.offset(imageRect.right - r.right, 0f)
                if (r.top < imageRect.top) r.offset(0f, imageRect.top - r.top)
                if (r.bottom > imageRect.bottom) r.offset(0f, imageRect.bottom - r.bottom)
            }
            else -> {}
        }
    }

    private fun clampSelection() {
        if (imageRect.isEmpty) return
        val min = 24f * density   // minimum 24dp for a usable selection
        // When the picture is smaller than the minimum on either axis, the selection is left
        // unclamped rather than forced larger than the picture.
        if (imageRect.width() < min || imageRect.height() < min) return
        // clamp right/bottom into the picture first, then left/top, keeping the minimum size
        selectionRect.right = selectionRect.right.coerceIn(imageRect.left + min, imageRect.right)
        selectionRect.bottom = selectionRect.bottom.coerceIn(imageRect.top + min, imageRect.bottom)
        selectionRect.left = selectionRect.left.coerceIn(imageRect.left, selectionRect.right - min)
        selectionRect.top = selectionRect.top.coerceIn(imageRect.top, selectionRect.bottom - min)
    }

    /** Exclude the crop's left and right edges from system gestures so drags there aren't stolen. */
    private fun updateGestureExclusion() {
        val slop = touchSlop.toInt()
        // Each strip spans touchSlop either side of a vertical edge and touchSlop past the top and
        // bottom, matching the left and right resize zones.
        setSystemGestureExclusionRects(listOf(
            Rect((selectionRect.left - slop).toInt(), (selectionRect.top - slop).toInt(),
                (selectionRect.left + slop).toInt(), (selectionRect.bottom + slop).toInt()),
            Rect((selectionRect.right - slop).toInt(), (selectionRect.top - slop).toInt(),
                (selectionRect.right + slop).toInt(), (selectionRect.bottom + slop).toInt()),
        ))
    }
}
