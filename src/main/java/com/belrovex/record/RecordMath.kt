package com.belrovex.record

/**
 * Pure recording math, unit-testable without MediaCodec/OS: [even], [scaled],
 * [pickSize] (resolution fallback), [videoBitrate], [audioPtsUs], [SCALES].
 */
object RecordMath {

    /** Fallback scale ladder: ×1 → ×0.75 → ×⅔ → ×½. */
    val SCALES = floatArrayOf(1f, 0.75f, 0.6667f, 0.5f)

    /** Round down to even (H.264/H.265 require even surface dims). */
    fun even(v: Int): Int = if (v % 2 != 0) v - 1 else v

    data class Size(val width: Int, val height: Int)

    /** Scale logic dims by [scale], even-aligned, floored at 2px. */
    fun scaled(width: Int, height: Int, scale: Float): Size = Size(
        even(Math.round(width * scale)).coerceAtLeast(2),
        even(Math.round(height * scale)).coerceAtLeast(2),
    )

    /**
     * First SCALES candidate the codec accepts, or null when none fits.
     */
    fun pickSize(
        width: Int,
        height: Int,
        fps: Int,
        supported: (width: Int, height: Int, fps: Int) -> Boolean,
    ): Size? {
        // Scales run largest first, so the first accepted size is the largest that fits; fps stays
        // fixed on every attempt.
        for (scale in SCALES) {
            // For example, 1080×2340 at 0.75 rounds to 810×1755, and the odd height is trimmed to
            // 810×1754.
            val size = scaled(width, height, scale)
            if (supported(size.width, size.height, fps)) return size
        }
        // Reached when even the ×½ size is rejected, so callers must handle null.
        return null
    }

    /** width*height*fps/10, clamped to [8, 32] Mbps. Long math; no overflow. */
    fun videoBitrate(width: Int, height: Int, fps: Int): Int =
        (width.toLong() * height * fps / 10).coerceIn(8_000_000L, 32_000_000L).toInt()

    /** frames*1e6/rate offset from [startUs]. */
    fun audioPtsUs(startUs: Long, frames: Long, sampleRate: Int): Long =
        startUs + frames * 1_000_000L / sampleRate
}
