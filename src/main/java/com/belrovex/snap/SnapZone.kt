package com.belrovex.snap

import android.graphics.Rect

/** What a snap zone's edges come from. */
enum class ZoneType { WINDOW, EDGE }

/** A rectangle whose edges the crop box snaps to, in image pixels. */
data class SnapZone(val type: ZoneType, val rect: Rect)
