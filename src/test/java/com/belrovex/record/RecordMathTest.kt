package com.belrovex.record

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RecordMathTest {

    @Test
    fun pickSizeFallsDownTheLadderAndGivesNullWhenNothingFits() {
        val tried = mutableListOf<RecordMath.Size>()
        val size = RecordMath.pickSize(1080, 2340, 60) { w, h, _ -> tried += RecordMath.Size(w, h); w <= 810 }
        assertEquals(RecordMath.Size(810, 1754), size)
        assertEquals(listOf(RecordMath.Size(1080, 2340), RecordMath.Size(810, 1754)), tried)
        assertNull(RecordMath.pickSize(1080, 2340, 60) { _, _, _ -> false })
    }

    @Test
    fun videoBitrateIsClampedAtBothEnds() {
        assertEquals(8_000_000, RecordMath.videoBitrate(320, 240, 30))
        assertEquals(15_552_000, RecordMath.videoBitrate(1080, 2400, 60))
        assertEquals(32_000_000, RecordMath.videoBitrate(2160, 3840, 60))
    }

    @Test
    fun audioPtsCountsFramesFromTheStart() {
        assertEquals(1_500_000L, RecordMath.audioPtsUs(1_000_000L, 24_000L, 48_000))
    }
}
