/*
 * Implements a custom Android view for pen-and-finger handwriting that keeps the whole document as
 * a list of strokes with per-point widths. onTouchEvent picks one of three handlers for each
 * event: an object eraser, a lasso that selects, moves and scales strokes, or the pen. The tool
 * type and stylus button state of the first pointer decide which one runs. All three handlers edit
 * the shared strokes list that onDraw paints. Each committed edit first pushes a deep copy of that
 * list onto a bounded undo stack, and onStateChanged tells the host about the change. snapshot and
 * restore turn the document into text and back, and exportPng renders it to a PNG cropped to the
 * ink.
 */
package de.aldevo.duckdo.mobile.ui.draw

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import java.io.ByteArrayOutputStream
import java.util.Locale
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * Freehand handwriting canvas.
 *
 * - stylus-only mode switches on the first time a stylus touches down;
 *   a finger then no longer draws
 * - the stylus button or the eraser tip erases instead
 * - the eraser hit-tests *whole* strokes and removes them (object erasing) —
 *   stroke pixels are never cut
 * - lasso selects strokes, drag moves, corner handle scales
 * - undo/redo via whole-document snapshots
 * - pressure modulates stroke width
 */
class HandwritingView(context: Context) : View(context) {

    /**
     * Ink stroke. Points plus a per-point width that keeps the pressure
     * information.
     */
    class Stroke(val color: Int, val points: MutableList<PointF> = mutableListOf(), val widths: MutableList<Float> = mutableListOf()) {
        /**
         * Deep copy: translateSelection and scaleSelection change PointF objects in place, so
         * history snapshots must not share points with live strokes.
         */
        fun copy() = Stroke(color, points.map { PointF(it.x, it.y) }.toMutableList(), widths.toMutableList())

        /**
         * Writes the box into the caller's RectF so one rectangle can be reused. With no points
         * the RectF is left untouched.
         */
        fun bounds(into: RectF) {
            if (points.isEmpty()) return
            // pad is the widest point width, added in full on every side. For points (10,10) and
            // (30,20) with widths 2 and 4, the result is (6,6,34,24).
            var l = Float.MAX_VALUE; var t = Float.MAX_VALUE; var r = -Float.MAX_VALUE; var b = -Float.MAX_VALUE; var pad = 0f
            points.forEachIndexed { i, p ->
                l = min(l, p.x); t = min(t, p.y); r = max(r, p.x); b = max(b, p.y)
                // A stroke whose widths list is shorter than its points list falls back to 0 here.
                pad = max(pad, widths.getOrElse(i) { 0f })
            }
            into.set(l - pad, t - pad, r + pad, b + pad)
        }
    }

    enum class Tool { PEN, ERASER, LASSO }

    /**
     * The stroke under the pen. It joins strokes only on ACTION_UP or ACTION_CANCEL. While it is
     * non-null, onTouchEvent will not switch to erasing.
     */
    private var current: Stroke? = null
    private val strokes = mutableListOf<Stroke>()

    /** Undo/redo as full-document snapshots (not per-stroke commands). */
    private val undoStack = ArrayDeque<List<Stroke>>()
    /**
     * Only undo fills this stack, and every pushUndo empties it, so redo works only until the next
     * new edit.
     */
    private val redoStack = ArrayDeque<List<Stroke>>()
    /**
     * Holds the same Stroke objects that sit in strokes, so moving or scaling the selection edits
     * the document directly. clearSelection empties it, and replaceAll calls clearSelection.
     */
    private val selected = mutableSetOf<Stroke>()
    /**
     * The union of the selected strokes' bounds plus a 6 px margin. It stays empty while nothing
     * is selected, and onDraw checks this before drawing the frame.
     */
    private val selectionBounds = RectF()

    var inkColor = DEFAULT_INK
    var strokeWidthDp = 2.4f

    /** Stylus-only: auto-enabled the first time a stylus touches; a finger
     *  never switches it off. */
    var stylusOnly = false
        set(value) {
            // Listeners hear only real changes. The first stylus touch flips this once and does
            // not fire again on later touches.
            if (field == value) return
            field = value
            onStateChanged?.invoke()
        }

    /** Invoked on every committed change (stroke, erase, undo/redo, restore). */
    var onStateChanged: (() -> Unit)? = null

    val canUndo get() = undoStack.isNotEmpty()
    val canRedo get() = redoStack.isNotEmpty()
    val hasContent get() = strokes.isNotEmpty()
    val hasSelection get() = selected.isNotEmpty()

    /**
     * Converts the dp constants and strokeWidthDp into pixels.
     */
    private val density = resources.displayMetrics.density

    /**
     * One paint for every stroke. drawStroke sets its color, width and (for dots) style before
     * each draw.
     */
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    /** Lasso/selection paints take the accent color. */
    private val lassoPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2f
        pathEffect = android.graphics.DashPathEffect(floatArrayOf(12f, 10f), 0f)
    }
    private val selectionPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2f
        pathEffect = android.graphics.DashPathEffect(floatArrayOf(10f, 8f), 0f)
    }
    private val handlePaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * The lasso path is what gets drawn. lassoPoints keeps the same vertices so selectInsideLasso
     * can rebuild a closed polygon from them.
     */
    private var lasso: Path? = null
    private var lassoPoints = mutableListOf<PointF>()

    /** What an in-progress lasso gesture does: draw a lasso, move or scale. */
    private enum class Drag { NONE, MOVE, SCALE }
    /**
     * Chosen on ACTION_DOWN in handleLasso and reset to NONE on up or cancel. NONE means the
     * gesture is drawing a new lasso.
     */
    private var drag = Drag.NONE
    /**
     * Last touch position, used only to turn MOVE events into per-event deltas.
     */
    private var lastX = 0f
    private var lastY = 0f
    /**
     * The fixed point for scaling, captured once at the selection's top-left when a scale drag
     * starts.
     */
    private var scaleAnchorX = 0f
    private var scaleAnchorY = 0f
    /**
     * The distance from the anchor at the last applied scale step. It is updated after each step,
     * so every move applies only the extra ratio.
     */
    private var scaleStartDistance = 0f

    private val handleRect: RectF
        get() {
            // A square HANDLE_DP wide centred on the selection's bottom-right corner. A new RectF
            // is built on every read.
            val h = HANDLE_DP * density
            return RectF(
                selectionBounds.right - h / 2,
                selectionBounds.bottom - h / 2,
                selectionBounds.right + h / 2,
                selectionBounds.bottom + h / 2,
            )
        }

    var tool = Tool.PEN
        set(value) {
            if (field == value) return
            field = value
            // Leaving lasso mode drops any selection, so move and scale cannot act on strokes that
            // are no longer framed.
            if (value != Tool.LASSO) clearSelection()
            invalidate()
        }

    /** Color of the lasso, the selection frame and the scale handle. */
    var accentColor = 0xFFFF0000.toInt()
        set(value) {
            field = value
            lassoPaint.color = value
            selectionPaint.color = value
            handlePaint.color = value
            invalidate()
        }

    init {
        isFocusable = true
        // Property initializers do not run custom setters. Assigning again here runs the setter,
        // so the three accent paints actually get the color.
        accentColor = 0xFFFF0000.toInt()
    }

    // ---- history ----------------------------------------------------------

    fun undo() { if (undoStack.isEmpty()) return; redoStack.addLast(strokes.map { it.copy() }); replaceAll(undoStack.removeLast()) }
    /**
     * undo and redo are mirror images: the current document is copied onto the opposite stack and
     * the popped snapshot is installed. Neither calls pushUndo, so the redo stack survives an
     * undo.
     */
    fun redo() { if (redoStack.isEmpty()) return; undoStack.addLast(strokes.map { it.copy() }); replaceAll(redoStack.removeLast()) }

    /**
     * Does nothing on an empty canvas, so an extra empty entry never lands on the undo stack.
     */
    fun clearAll() { if (strokes.isEmpty()) return; pushUndo(); strokes.clear(); clearSelection(); invalidate(); onStateChanged?.invoke() }

    /** Delete the lassoed strokes. */
    fun deleteSelection() {
        if (selected.isEmpty()) return
        pushUndo()
        // The selection holds the same objects as strokes, so removeAll matches them by identity.
        strokes.removeAll(selected)
        clearSelection()
        invalidate()
        onStateChanged?.invoke()
    }

    private fun replaceAll(list: List<Stroke>) {
        // Copies the snapshot again so later in-place edits cannot reach back into a stack entry.
        strokes.clear(); strokes.addAll(list.map { it.copy() })
        clearSelection(); invalidate(); onStateChanged?.invoke()
    }

    private fun pushUndo() {
        undoStack.addLast(strokes.map { it.copy() })
        // Keeps at most MAX_UNDO snapshots by dropping the oldest first.
        if (undoStack.size > MAX_UNDO) undoStack.removeFirst()
        // A new edit starts a new branch, so the redo history is dropped.
        redoStack.clear()
    }

    private fun clearSelection() { selected.clear(); selectionBounds.setEmpty(); lasso = null; lassoPoints.clear() }

    // ---- drawing ----------------------------------------------------------

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The paper color is filled first. The in-progress stroke is painted after the committed
        // ones, so it sits on top.
        canvas.drawColor(PAPER)
        strokes.forEach { drawStroke(canvas, it) }
        current?.let { drawStroke(canvas, it) }

        lasso?.let { canvas.drawPath(it, lassoPaint) }
        // A lasso that caught nothing leaves selected empty, so no frame or handle is drawn.
        if (selected.isNotEmpty() && !selectionBounds.isEmpty) {
            canvas.drawRoundRect(selectionBounds, 8f, 8f, selectionPaint)
            canvas.drawRoundRect(handleRect, 6f, 6f, handlePaint)
        }
    }

    private fun drawStroke(canvas: Canvas, s: Stroke) {
        if (s.points.isEmpty()) return
        strokePaint.color = s.color
        // A tap leaves one point, and drawLine cannot show that. It becomes a filled dot with the
        // stroke's width as its diameter, and the style is then reset to STROKE.
        if (s.points.size == 1) {
            strokePaint.style = Paint.Style.FILL
            canvas.drawCircle(s.points[0].x, s.points[0].y, s.widths.getOrElse(0) { 2f } / 2f, strokePaint)
            strokePaint.style = Paint.Style.STROKE
            return
        }
        for (i in 1 until s.points.size) {
            val a = s.points[i - 1]; val b = s.points[i]
            // Each segment uses the mean of its two end widths. For widths 3 and 5 the segment is
            // 4 px wide, which smooths pressure steps.
            strokePaint.strokeWidth = (s.widths.getOrElse(i - 1) { 2f } + s.widths.getOrElse(i) { 2f }) / 2f
            canvas.drawLine(a.x, a.y, b.x, b.y, strokePaint)
        }
    }

    // ---- input ------------------------------------------------------------

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Only pointer 0 is checked, so the first finger or pen decides how the whole event is
        // handled.
        val isStylus = event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS ||
            event.getToolType(0) == MotionEvent.TOOL_TYPE_ERASER
        // Auto-enter the stylus-only lock the first time a stylus touches down.
        if (isStylus && !stylusOnly && event.actionMasked == MotionEvent.ACTION_DOWN) {
            stylusOnly = true
        }
        // Stylus-only: ignore touches that aren't the pen.
        if (stylusOnly && !isStylus) return true

        // A stroke in progress is drawn to its end, so the stylus button pressed partway through
        // erases from the next touch and the stroke is kept.
        val eraser = current == null && (tool == Tool.ERASER
            || event.getToolType(0) == MotionEvent.TOOL_TYPE_ERASER
            || (event.buttonState and MotionEvent.BUTTON_STYLUS_PRIMARY) != 0)
        // Stops scrolling parents from taking over the gesture while drawing, erasing or lassoing.
        parent?.requestDisallowInterceptTouchEvent(true)

        return when {
            eraser -> handleErase(event)
            tool == Tool.LASSO -> handleLasso(event)
            else -> handleDraw(event)
        }
    }

    private fun pressureWidth(event: MotionEvent, index: Int, historyIndex: Int = -1): Float {
        val base = strokeWidthDp * density
        // Pressure is clamped to 0.05..1.5. With strokeWidthDp 2.4 at density 2 (base 4.8 px), a
        // pressure of 1 gives 4.8 × 1.3 = 6.24 px, and the 0.05 floor gives about 2.82 px.
        val p = (if (historyIndex >= 0) event.getHistoricalPressure(index, historyIndex)
                 else event.getPressure(index)).coerceIn(0.05f, 1.5f)
        // Keep a floor so a light touch still leaves a visible hair-line.
        return base * (0.55f + p * 0.75f)
    }

    private fun handleDraw(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // The snapshot is taken before the stroke exists, so one undo removes the whole
                // stroke. It also drops any lasso selection.
                pushUndo(); clearSelection()
                current = Stroke(inkColor).apply {
                    points += PointF(event.x, event.y); widths += pressureWidth(event, 0)
                }
            }
            MotionEvent.ACTION_MOVE -> {
                // A MOVE with no preceding DOWN on the pen path is consumed and ignored.
                val s = current ?: return true
                // Samples batched between events are added first, oldest first, so fast strokes
                // keep their shape and pressure.
                for (h in 0 until event.historySize) {
                    s.points += PointF(event.getHistoricalX(h), event.getHistoricalY(h))
                    s.widths += pressureWidth(event, 0, h)
                }
                s.points += PointF(event.x, event.y); s.widths += pressureWidth(event, 0)
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // current always holds the DOWN point, so every stroke that reaches here is
                // committed.
                current?.takeIf { it.points.isNotEmpty() }?.let { strokes += it }
                current = null; invalidate(); onStateChanged?.invoke()
            }
        }
        return true
    }

    private fun handleErase(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            // Each new eraser pass may take its own undo snapshot.
            MotionEvent.ACTION_DOWN -> { strokeSnapshotTaken = false; eraseAt(event.x, event.y) }
            MotionEvent.ACTION_MOVE -> eraseAt(event.x, event.y)
            // Listeners are told once per pass, when the eraser lifts, even if nothing was hit.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { strokeSnapshotTaken = false; onStateChanged?.invoke() }
        }
        return true
    }

    /** One undo snapshot per eraser pass, not per stroke — a single swipe can
     *  remove many strokes and one undo must put them all back. */
    private var strokeSnapshotTaken = false

    private fun eraseAt(x: Float, y: Float) {
        val radius = ERASER_DP * density
        // Only stored points are tested, within ERASER_DP × density of the touch. Any hit removes
        // the whole stroke.
        val hit = strokes.filter { s -> s.points.any { hypot(it.x - x, it.y - y) <= radius } }
        if (hit.isEmpty()) return
        if (!strokeSnapshotTaken) { pushUndo(); strokeSnapshotTaken = true }
        strokes.removeAll(hit)
        // Erased strokes also leave the selection, so the frame cannot keep references to deleted
        // ink.
        selected.removeAll(hit.toSet())
        invalidate()
    }

    private fun handleLasso(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = event.x; lastY = event.y
                drag = when {
                    // The handle is tested before the frame because it overlaps the frame's
                    // corner. A touch there scales instead of moving.
                    selected.isNotEmpty() && handleRect.contains(event.x, event.y) -> {
                        // Scale anchors at the selection's upper-left so the
                        // far corner the user is dragging physically tracks
                        // the finger.
                        scaleAnchorX = selectionBounds.left; scaleAnchorY = selectionBounds.top
                        scaleStartDistance = hypot(event.x - scaleAnchorX, event.y - scaleAnchorY)
                        pushUndo(); Drag.SCALE
                    }
                    // One snapshot is taken per move or scale drag, so one undo reverts the whole
                    // drag.
                    selected.isNotEmpty() && selectionBounds.contains(event.x, event.y) -> {
                        pushUndo(); Drag.MOVE
                    }
                    else -> {
                        // Outside the selection: drop it and start a new lasso.
                        clearSelection()
                        lassoPoints = mutableListOf(PointF(event.x, event.y))
                        lasso = Path().apply { moveTo(event.x, event.y) }
                        Drag.NONE
                    }
                }
                invalidate()
            }
            MotionEvent.ACTION_MOVE -> {
                when (drag) {
                    Drag.MOVE -> {
                        translateSelection(event.x - lastX, event.y - lastY)
                        lastX = event.x; lastY = event.y
                    }
                    Drag.SCALE -> {
                        val d = hypot(event.x - scaleAnchorX, event.y - scaleAnchorY)
                        // Skips steps where either distance is at most 1 px. This avoids dividing
                        // by a near-zero start and scaling everything to a point.
                        if (scaleStartDistance > 1f && d > 1f) {
                            scaleSelection(d / scaleStartDistance)
                            scaleStartDistance = d
                        }
                    }
                    Drag.NONE -> {
                        lassoPoints += PointF(event.x, event.y)
                        lasso?.lineTo(event.x, event.y)
                    }
                }
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Move and scale have already changed the strokes during MOVE, so only a lasso
                // gesture needs work on release.
                if (drag == Drag.NONE) {
                    lasso?.close()
                    selectInsideLasso()
                    lasso = null
                }
                drag = Drag.NONE
                invalidate()
                onStateChanged?.invoke()
            }
        }
        return true
    }

    /** Select strokes with more than 60% of their points inside the lasso polygon. */
    private fun selectInsideLasso() {
        val path = Path()
        // Fewer than three vertices enclose no area. The old selection was already cleared on
        // DOWN, so nothing ends up selected.
        if (lassoPoints.size < 3) return
        path.moveTo(lassoPoints[0].x, lassoPoints[0].y)
        for (i in 1 until lassoPoints.size) path.lineTo(lassoPoints[i].x, lassoPoints[i].y)
        path.close()
        val bounds = RectF(); path.computeBounds(bounds, true)
        val region = android.graphics.Region()
        // The clip region is the lasso's bounds truncated to integers. The points tested below are
        // truncated the same way.
        region.setPath(path, android.graphics.Region(bounds.left.toInt(), bounds.top.toInt(), bounds.right.toInt(), bounds.bottom.toInt()))
        selected.clear()
        strokes.forEach { s ->
            // A stroke is "in" if most of its points lie inside — simpler
            // and more forgiving than strict containment.
            val inside = s.points.count { region.contains(it.x.toInt(), it.y.toInt()) }
            // A stroke needs strictly more than 60 % of its points inside. With 10 points, 7
            // inside selects it and 6 does not.
            if (inside > s.points.size * 0.6f) selected += s
        }
        updateSelectionBounds()
    }

    private fun updateSelectionBounds() {
        selectionBounds.setEmpty()
        val b = RectF()
        selected.forEach { it.bounds(b); if (selectionBounds.isEmpty) selectionBounds.set(b) else selectionBounds.union(b) }
        // A negative inset grows the rectangle, giving a 6 px margin around the ink.
        if (!selectionBounds.isEmpty) selectionBounds.inset(-6f, -6f)
    }

    private fun translateSelection(dx: Float, dy: Float) {
        selected.forEach { s -> s.points.forEach { it.x += dx; it.y += dy } }
        // A translation keeps the shape, so shifting the box is enough and nothing needs to be
        // recomputed.
        selectionBounds.offset(dx, dy)
    }

    private fun scaleSelection(factor: Float) {
        // Clamped per MOVE event, so a single jump can at most halve or double the selection.
        // Larger changes build up over several events.
        val f = factor.coerceIn(0.5f, 2f)
        selected.forEach { s ->
            s.points.forEach { it.x = scaleAnchorX + (it.x - scaleAnchorX) * f; it.y = scaleAnchorY + (it.y - scaleAnchorY) * f }
            // Widths scale with the points so the ink keeps its proportions, kept within 0.5..60
            // px.
            for (i in s.widths.indices) s.widths[i] = (s.widths[i] * f).coerceIn(0.5f, 60f)
        }
        updateSelectionBounds()
    }

    // ---- output -----------------------------------------------------------

    /** A PNG cropped to the drawing's bounding box. Null when the canvas is
     *  empty. */
    fun exportPng(maxWidth: Int = EXPORT_MAX_WIDTH): ByteArray? {
        if (strokes.isEmpty()) return null
        val bounds = RectF()
        strokes.forEach { s -> val b = RectF(); s.bounds(b); if (bounds.isEmpty) bounds.set(b) else bounds.union(b) }
        // Declines a box under 1 px in either direction, returning null as for an empty canvas.
        if (bounds.width() < 1f || bounds.height() < 1f) return null
        // Adds a 12 dp margin so round caps and wide strokes are not cut at the edge.
        bounds.inset(-12f * density, -12f * density)

        // The image is only ever shrunk. A 3200 px wide drawing with maxWidth 1600 gets scale 0.5,
        // and narrower drawings keep scale 1.
        val scale = min(1f, maxWidth / bounds.width())
        val w = max(1, (bounds.width() * scale).toInt())
        val h = max(1, (bounds.height() * scale).toInt())
        // A new ARGB_8888 bitmap starts transparent, and PAPER is not drawn, so only the ink is
        // opaque.
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Scale comes before translate, so a point p lands at scale × (p − bounds.left/top). The
        // box's corner maps to (0,0).
        canvas.scale(scale, scale)
        canvas.translate(-bounds.left, -bounds.top)
        strokes.forEach { drawStroke(canvas, it) }
        // Returns null if PNG encoding fails. The quality argument does not affect PNG output.
        return ByteArrayOutputStream().use { out ->
            if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) out.toByteArray() else null
        }
    }

    /** Serialize the whole document.
     *  Format: strokes separated by `;`, each `color:x,y,w x,y,w …`. */
    fun snapshot(): String = strokes.joinToString(";") { s ->
        val pts = s.points.indices.joinToString(" ") { i ->
            val p = s.points[i]; val w = s.widths.getOrElse(i) { 2f }
            "${"%.1f".format(Locale.US, p.x)},${"%.1f".format(Locale.US, p.y)},${"%.1f".format(Locale.US, w)}"
        }
        "${s.color}:$pts"
    }

    /** Restore a document produced by [snapshot]. Tolerant of partial junk. */
    fun restore(value: String) {
        // Blank input leaves the current document as it is.
        if (value.isBlank()) return
        strokes.clear()
        // Reads the snapshot format. The color is a signed decimal Int, so opaque colors look
        // negative, and toIntOrNull reads them back. Chunks with a bad color are skipped.
        value.split(";").forEach { chunk ->
            val colorPart = chunk.substringBefore(':').toIntOrNull() ?: return@forEach
            val stroke = Stroke(colorPart)
            chunk.substringAfter(':').split(" ").forEach { token ->
                val parts = token.split(",")
                // Only tokens with exactly x,y,w are used, and a field that fails to parse drops
                // just that point. Locale.US in snapshot keeps the decimal point from adding extra
                // commas.
                if (parts.size == 3) {
                    val x = parts[0].toFloatOrNull() ?: return@forEach
                    val y = parts[1].toFloatOrNull() ?: return@forEach
                    val w = parts[2].toFloatOrNull() ?: return@forEach
                    stroke.points += PointF(x, y); stroke.widths += w
                }
            }
            // A stroke left with no valid points is dropped, so restored strokes are never empty.
            if (stroke.points.isNotEmpty()) strokes += stroke
        }
        invalidate(); onStateChanged?.invoke()
    }

    companion object {
        /**
         * Drawn under the ink in onDraw.
         */
        const val PAPER = 0xFFFAF7F2.toInt()
        const val DEFAULT_INK = 0xFF1F1F1F.toInt()

        /**
         * Cap on undo snapshots. Each one is a full copy of the document.
         */
        private const val MAX_UNDO = 40
        private const val EXPORT_MAX_WIDTH = 1600
        private const val ERASER_DP = 14f
        private const val HANDLE_DP = 22f

        val inkChoices = listOf(DEFAULT_INK, 0xFFE8200D.toInt(), 0xFF1D4ED8.toInt(), 0xFF15803D.toInt())
        val widthChoices = listOf(1.6f, 2.4f, 4f)
    }
}
