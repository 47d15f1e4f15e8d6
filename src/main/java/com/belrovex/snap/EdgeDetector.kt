package com.belrovex.snap

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import kotlin.math.abs

/**
 * Finds the picture's own edges: rows and columns where most of the picture changes brightness
 * sharply, and the content box (the pixels unlike the corner colour) as one EDGE zone.
 */
object EdgeDetector {

    class Result(val zones: List<SnapZone>, val xs: IntArray, val ys: IntArray)

    private const val STEP = 32        // brightness change that counts as sharp (0..255)
    private const val SHARE = 0.5f     // share of the row or column that must change

    fun detect(bmp: Bitmap): Result {
        val w = bmp.width; val h = bmp.height
        val px = IntArray(w * h).also { bmp.getPixels(it, 0, w, 0, 0, w, h) }
        val lum = IntArray(w * h) { luma(px[it]) }
        val ys = (1 until h).filter { y -> (0 until w).count { x -> abs(lum[y * w + x] - lum[(y - 1) * w + x]) > STEP } > w * SHARE }
        val xs = (1 until w).filter { x -> (0 until h).count { y -> abs(lum[y * w + x] - lum[y * w + x - 1]) > STEP } > h * SHARE }

        val corner = px[0]
        var l = w; var t = h; var r = 0; var b = 0
        for (y in 0 until h) for (x in 0 until w) {
            if (px[y * w + x] == corner) continue
            if (x < l) l = x; if (x >= r) r = x + 1
            if (y < t) t = y; if (y >= b) b = y + 1
        }
        val box = Rect(l, t, r, b)
        val zones = if (!box.isEmpty && (box.width() < w || box.height() < h)) listOf(SnapZone(ZoneType.EDGE, box)) else emptyList()
        return Result(zones, xs.toIntArray(), ys.toIntArray())
    }

    private fun luma(c: Int) = (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000
}
