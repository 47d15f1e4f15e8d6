package com.belrovex.overlay

import kotlin.math.min
import kotlin.math.roundToInt

/** Where the bitmap is drawn inside the overlay view, and the way back to bitmap pixels. */
object CropGeometry {

    data class Box(val left: Float, val top: Float, val right: Float, val bottom: Float)

    /** The largest box of the bitmap's aspect ratio, centred in the view (letterboxed). */
    fun fit(viewW: Int, viewH: Int, bmpW: Int, bmpH: Int): Box {
        val scale = min(viewW.toFloat() / bmpW, viewH.toFloat() / bmpH)
        val w = bmpW * scale; val h = bmpH * scale
        val left = (viewW - w) / 2f; val top = (viewH - h) / 2f
        return Box(left, top, left + w, top + h)
    }

    /** A view x to a bitmap column, rounded and clamped to 0..[bmpW]. */
    fun viewToBitmapX(x: Float, box: Box, bmpW: Int): Int =
        ((x - box.left) / (box.right - box.left) * bmpW).roundToInt().coerceIn(0, bmpW)

    /** A view y to a bitmap row, rounded and clamped to 0..[bmpH]. */
    fun viewToBitmapY(y: Float, box: Box, bmpH: Int): Int =
        ((y - box.top) / (box.bottom - box.top) * bmpH).roundToInt().coerceIn(0, bmpH)
}
