package com.belrovex.overlay

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import com.belrovex.R
import com.belrovex.snap.SnapZone

/** Shows the crop overlay in a full-screen accessibility overlay window, with its toolbar below. */
class OverlayManager(private val context: Context) {

    private val windowManager = context.getSystemService(WindowManager::class.java)!!
    internal var root: View? = null
        private set
    private var view: CropOverlayView? = null

    fun isShowing() = root != null

    fun show(
        bmp: Bitmap,
        zones: List<SnapZone>,
        onSave: (Rect) -> Unit,
        onShare: (Rect) -> Unit,
        onCancel: () -> Unit,
        onLog: (String) -> Unit,
    ) {
        val v = CropOverlayView(context).apply {
            this.onSave = onSave; this.onShare = onShare; this.onCancel = onCancel; this.onLog = onLog
            setBitmap(bmp)
            setSnapZones(zones)
        }
        val bar = LinearLayout(context).apply {
            setBackgroundColor(context.getColor(R.color.toolbar_bg))
            addView(button("Cancel", R.color.cancel_red) { v.cancel() })
            addView(button("Snap", R.color.snap_hint_yellow) {
                it.setBackgroundColor(if (v.toggleSnap()) context.getColor(R.color.snap_hint_yellow) else Color.GRAY)
            })
            addView(button("Full", R.color.selection_blue) { v.selectFull() })
            addView(button("Save", R.color.confirm_green) { v.saveNow() })
        }
        val frame = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(v, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
            addView(bar, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }
        windowManager.addView(frame, WindowManager.LayoutParams(
            MATCH_PARENT, MATCH_PARENT,
            WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            PixelFormat.TRANSLUCENT,
        ))
        root = frame
        view = v
    }

    fun updateEdgeZones(zones: List<SnapZone>) { view?.updateEdgeZones(zones) }

    fun setGuideLines(xs: IntArray, ys: IntArray) { view?.setGuideLines(xs, ys) }

    fun hide() {
        root?.let { windowManager.removeView(it) }
        view?.release()
        root = null
        view = null
    }

    private fun button(text: String, color: Int, onClick: (View) -> Unit) = Button(context).apply {
        this.text = text
        setTextColor(Color.BLACK)
        setBackgroundColor(context.getColor(color))
        setOnClickListener(onClick)
        layoutParams = LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { setMargins(8, 8, 8, 8) }
    }
}
