/*
 * Draws the barcode scanner's viewfinder on top of the inherited ViewfinderView. onDraw dims the
 * area outside the framing rectangle, leaving a rounded hole, then strokes four corner brackets
 * just outside it and draws a scan line that moves down and up. The paints and paths are fields
 * that are reset and rebuilt each frame. Until framingRect is available, the whole view is dimmed
 * and redrawn every 80 ms; after that, it redraws every 16 ms to keep the line moving.
 */
package de.aldevo.duckdo.mobile.ui.scan

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.SystemClock
import android.util.AttributeSet
import androidx.compose.ui.graphics.toArgb
import com.journeyapps.barcodescanner.ViewfinderView
import de.aldevo.duckdo.mobile.ui.theme.DuckDo

/**
 * The scanner's viewfinder, drawn to match the rest of DuckDo: the area outside the
 * scan rectangle is dimmed, the frame is corner brackets in the accent colour, and a
 * line sweeps down and up inside it.
 */
internal class DuckDoViewfinderView(context: Context, attrs: AttributeSet?) :
    ViewfinderView(context, attrs) {

    private val density = resources.displayMetrics.density
    private val accent = DuckDo.palette.accent.toArgb()

    private val dimPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(140, 0, 0, 0)
        style = Paint.Style.FILL
    }
    private val bracketPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = accent
        style = Paint.Style.STROKE
        strokeWidth = 4f * density
        strokeCap = Paint.Cap.ROUND
    }
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = accent
        alpha = 220
        style = Paint.Style.STROKE
        strokeWidth = 3f * density
        strokeCap = Paint.Cap.ROUND
    }

    private val dimPath = Path()
    private val bracketPath = Path()

    override fun onDraw(canvas: Canvas) {
        refreshSizes()
        val frame = framingRect
        if (frame == null) {
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), dimPaint)
            // No frame yet, so keep polling at a slow rate until the scan rectangle is known.
            postInvalidateDelayed(80)
            return
        }

        val window = RectF(frame)
        val corner = 20f * density

        dimPath.reset()
        // With EVEN_ODD, points inside both the full rectangle and the rounded window are covered
        // twice and so stay unfilled, which cuts out the hole.
        dimPath.fillType = Path.FillType.EVEN_ODD
        dimPath.addRect(0f, 0f, width.toFloat(), height.toFloat(), Path.Direction.CW)
        dimPath.addRoundRect(window, corner, corner, Path.Direction.CW)
        canvas.drawPath(dimPath, dimPaint)

        // Bracket arcs sit just outside the live rect so they never eat into the scan area.
        val b = RectF(window)
        // A negative inset grows the rectangle by 8 dp on every side.
        b.inset(-8f * density, -8f * density)
        val len = 26f * density
        val r = corner
        bracketPath.reset()
        bracketPath.moveTo(b.left, b.top + len)
        bracketPath.lineTo(b.left, b.top + r)
        // Each corner is a leg from len in to r, then a quarter arc of radius r, then a leg out to
        // len. forceMoveTo=false joins each arc to its leg. The start angles 180, 270, 0 and 90
        // select the top-left, top-right, bottom-right and bottom-left corners.
        bracketPath.arcTo(b.left, b.top, b.left + 2 * r, b.top + 2 * r, 180f, 90f, false)
        bracketPath.lineTo(b.left + len, b.top)
        bracketPath.moveTo(b.right - len, b.top)
        bracketPath.lineTo(b.right - r, b.top)
        bracketPath.arcTo(b.right - 2 * r, b.top, b.right, b.top + 2 * r, 270f, 90f, false)
        bracketPath.lineTo(b.right, b.top + len)
        bracketPath.moveTo(b.right, b.bottom - len)
        bracketPath.lineTo(b.right, b.bottom - r)
        bracketPath.arcTo(b.right - 2 * r, b.bottom - 2 * r, b.right, b.bottom, 0f, 90f, false)
        bracketPath.lineTo(b.right - len, b.bottom)
        bracketPath.moveTo(b.left + len, b.bottom)
        bracketPath.lineTo(b.left + r, b.bottom)
        bracketPath.arcTo(b.left, b.bottom - 2 * r, b.left + 2 * r, b.bottom, 90f, 90f, false)
        bracketPath.lineTo(b.left, b.bottom - len)
        canvas.drawPath(bracketPath, bracketPaint)

        // A line moving down and back up inside the frame, one round trip every 2.4 seconds.
        val inset = 18f * density
        val t = (SystemClock.elapsedRealtime() % 2400L) / 2400f
        // A triangle wave: t=0.25 gives 0.5, t=0.5 gives 1 (the bottom) and t=0.75 gives 0.5
        // again.
        val eased = if (t < 0.5f) 2f * t else 2f * (1f - t)
        // The line stays inset from both the top and bottom edges of the window.
        val lineY = window.top + inset + eased * (window.height() - 2f * inset)
        canvas.drawLine(window.left + inset, lineY, window.right - inset, lineY, linePaint)

        postInvalidateDelayed(16)
    }
}
