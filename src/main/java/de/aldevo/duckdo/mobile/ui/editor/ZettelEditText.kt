/*
 * Keeps a note's plain-text source in one EditText and restyles it in place with spans whenever
 * the text, caret paragraph, focus, size, zoom or settings change. A TextWatcher records a single
 * typed newline or deleted character before the change. After the change it runs quick-bullet
 * conversion, slash commands and line-editing rules, then re-highlighting, and finally reports the
 * text and slash query. Every span applyHighlighting adds implements ZMark, so each pass removes
 * them all and rebuilds from scratch. Writes the view makes to its own text set selfEdit so the
 * watcher skips them. Touch handling adds a swipe-home gesture and tap actions (section fold, link
 * or tag, line marker) on top of normal EditText handling.
 */
package de.aldevo.duckdo.mobile.ui.editor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.KeyListener
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.LineBackgroundSpan
import android.text.style.LineHeightSpan
import android.text.style.RelativeSizeSpan
import android.text.style.ReplacementSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.text.style.UnderlineSpan
import android.text.style.UpdateLayout
import android.view.ActionMode
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import de.aldevo.duckdo.mobile.core.LineEditing
import de.aldevo.duckdo.mobile.core.LineMarkers
import de.aldevo.duckdo.mobile.core.MarkerRole
import de.aldevo.duckdo.mobile.core.MarkerSet
import de.aldevo.duckdo.mobile.core.Sections
import de.aldevo.duckdo.mobile.core.SlashCommands
import de.aldevo.duckdo.mobile.core.TextEdit
import de.aldevo.duckdo.mobile.core.TextSpan
import de.aldevo.duckdo.mobile.core.WikiLinks
import de.aldevo.duckdo.mobile.core.ZettelHighlight
import de.aldevo.duckdo.mobile.core.ZoomSteps
import kotlin.math.abs
import kotlin.math.hypot

/**
 * The single continuous editing surface — content is the EditText text itself, so
 * drag-selection crosses lines for free.
 */
class ZettelEditText(context: Context) : EditText(context) {

    /**
     * Setting a palette applies its text color and restyles. With null, applyHighlighting still
     * updates lastCursorParagraph but returns before removing or adding any span.
     */
    var colors: EditorColors? = null
        set(value) {
            field = value
            value?.let { setTextColor(it.text) }
            applyHighlighting()
        }

    /** Called with the full text after each user edit. */
    var onTextEdited: ((String) -> Unit)? = null

    /** Notified with the slash query on the caret's line, or null. */
    var onSlashQuery: ((String?) -> Unit)? = null

    /** Wiki-link / page-tag taps. */
    var onOpenLink: ((String) -> Unit)? = null
    /**
     * Receives the tag's name, as found by WikiLinks.tagAt under the tap.
     */
    var onOpenTag: ((String) -> Unit)? = null

    /** Whether "[[Name]]" refers to an existing note — drives accent/faint styling. */
    var linkExists: ((String) -> Boolean)? = null
        set(value) { field = value; applyHighlighting() }

    /**
     * Touch-down position, compared with later events for both the swipe distance and the tap
     * slop.
     */
    private var downX = 0f
    private var downY = 0f

    /**
     * Glyph set used wherever this view writes a marker (bullet, done, question, role glyphs) and
     * passed to LineEditing.newline.
     */
    var markerSet: MarkerSet = MarkerSet.standard

    /** Marker display in the editor: the source glyph, or a ring in its color. */
    enum class MarkerMode { GLYPH, CIRCLES }

    /**
     * Only a real change triggers a restyle pass, because each pass removes and re-adds every
     * span.
     */
    var markerMode: MarkerMode = MarkerMode.GLYPH
        set(value) { if (field != value) { field = value; applyHighlighting() } }

    /** Base text size (sp), scaled by [zoom]. */
    var baseTextSize: Float = 16f
        set(value) { if (field != value) { field = value; applyTextSize() } }

    /** Zoom factor, clamped to the range of [ZoomSteps]. */
    var zoom: Float = 1f
        set(value) {
            // The value is clamped before the comparison, so asking for more than ZoomSteps.max
            // while already at the max changes nothing and skips the resize.
            val clamped = value.coerceIn(ZoomSteps.min, ZoomSteps.max)
            if (field != clamped) { field = clamped; applyTextSize() }
        }
    /**
     * Drawn by onDraw after the caret on a blank paragraph; an empty string turns the hint off.
     */
    var emptyLineHint: String = "Schreiben … · !! für wichtig"

    /** Viewing mode: no caret, no keyboard. */
    var viewOnly: Boolean = false
        set(value) {
            // Switching to view-only parks the current KeyListener so it can be restored later; a
            // null keyListener makes the text read-only while selection and taps still work.
            if (value == field) return
            field = value
            if (value) {
                storedKeyListener = keyListener
                keyListener = null
                isCursorVisible = false
                showSoftInputOnFocus = false
                // Dropping focus matters beyond the keyboard: editing becomes false, so the next
                // restyle hides markers and link brackets on the former caret paragraph too.
                clearFocus()
                val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                imm?.hideSoftInputFromWindow(windowToken, 0)
            } else {
                // Restores the listener only if one was parked, so leaving view-only mode without
                // ever entering it keeps the existing listener.
                storedKeyListener?.let { keyListener = it }
                isCursorVisible = true
                showSoftInputOnFocus = true
            }
            applyHighlighting()
        }
    /**
     * KeyListener held while viewOnly is true; restored when it turns false.
     */
    private var storedKeyListener: KeyListener? = null

    /**
     * When false, the selection action mode keeps only the system items and no format buttons are
     * added.
     */
    var formatPill: Boolean = true

    /**
     * Paragraph range holding the caret while editing, else null. applyHighlighting recomputes it,
     * and markers, link brackets and collapsed sections inside it stay as editable source.
     * onSelectionChanged compares against it to skip restyling while the caret stays in one
     * paragraph.
     */
    private var lastCursorParagraph: IntRange? = null
    /**
     * Set around setText, line-editing, quick-bullet and slash rewrites; while true the watcher
     * records nothing and afterTextChanged returns at once, so these writes trigger no nested
     * processing or report.
     */
    private var selfEdit = false           // writes into the editable that must not re-report

    // Keyboard deletes/newlines are recorded before the change and recognized
    // after it; line structure is then applied as a silent edit on the live text.
    private var pendingDelete: Pair<Int, Char>? = null
    /**
     * Offset of a single '\n' the user just inserted; consumed and cleared by applyLineEditing on
     * the same change.
     */
    private var pendingNewline: Int? = null

    init {
        background = null
        gravity = Gravity.TOP
        textSize = 16f
        // Line height is 1.35 times the font's natural spacing; the marker rings and badges below
        // size themselves from the text size, not from this spacing.
        setLineSpacing(0f, 1.35f)
        setPadding(0, 0, 0, 0)
        // Replaces the selection toolbar handling with FormatCallback, which adds the format pill.
        customSelectionActionModeCallback = FormatCallback()
        addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // Only a change that removes exactly one character and inserts nothing is
                // recorded, together with the removed character, because it is gone after the
                // change. For example, backspace over 'x' at offset 5 stores (5, 'x'). Any other
                // change clears the record.
                pendingDelete = if (!selfEdit && count == 1 && after == 0 && s != null)
                    Pair(start, s[start]) else null
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Records the offset only when exactly one character was inserted over nothing and
                // it is a newline; a paste that includes newlines clears the record.
                pendingNewline = if (!selfEdit && before == 0 && count == 1
                    && s?.getOrNull(start) == '\n') start else null
            }

            // The order matters. Text rewrites run first, the restyle sees their result, and the
            // callbacks see the final text and caret. convertQuickBullet and applyLineEditing
            // write with selfEdit set, so they do not re-enter this watcher.
            override fun afterTextChanged(s: Editable?) {
                if (selfEdit) return
                convertQuickBullet()
                triggerSlashCommand()
                applyLineEditing()
                applyHighlighting()
                onTextEdited?.invoke(text.toString())
                onSlashQuery?.invoke(slashQuery())
            }
        })
    }

    // Callbacks from the EditText constructor run before this is set.
    private val initialized: Boolean = true
    /**
     * Reused on every draw and reset from the view's paint, so the hint follows the current
     * typeface.
     */
    private val hintPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Public restyle entry for changes no setter here can see, for example when the set of
     * existing notes behind linkExists changes.
     */
    fun refreshHighlighting() = applyHighlighting()

    /** Scrolls (and places the cursor) at the start of 0-based note line [line]. */
    fun scrollToLine(line: Int) {
        val text = text ?: return
        val value = text.toString()
        var offset = 0
        for (i in 0 until line) {
            val next = value.indexOf('\n', offset)
            if (next == -1) break
            offset = next + 1
        }
        // Deferred through post so that a layout still pending, for example after a fresh
        // setTextSilently, can run before bringPointIntoView needs it.
        post {
            setSelection(offset.coerceIn(0, value.length))
            bringPointIntoView(offset.coerceIn(0, value.length))
        }
    }

    /**
     * setTextSize(Float) takes sp, so the effective size is base times zoom, for example 16 × 1.5
     * = 24sp. Highlighting is reapplied after the size change.
     */
    private fun applyTextSize() {
        setTextSize(baseTextSize * zoom)
        applyHighlighting()
    }

    /** Swipe navigation (armed by a left-edge / anywhere-viewmode move that is clearly
     *  horizontal) and plain tap → toggle the marker under the tap (no text editing). */
    var onSwipeHome: (() -> Unit)? = null

    /**
     * Event time of the last ACTION_DOWN; an ACTION_UP within 400 ms of it can count as a tap.
     */
    private var downTime = 0L
    /**
     * Armed on ACTION_DOWN, and only when a swipe handler exists and the touch starts in view-only
     * mode or within the left-edge zone.
     */
    private var swipeArmed = false
    /**
     * Once set, every further event of the gesture is consumed until the next ACTION_DOWN resets
     * it.
     */
    private var swipeFired = false
    /**
     * Slops are converted from dp to pixels once, so on a density-3 screen the edge zone is 72 px,
     * the swipe distance 216 px and the tap radius 30 px.
     */
    private val edgeSlop = 24 * resources.displayMetrics.density   // left 24dp = edge zone
    private val swipeSlop = 72 * resources.displayMetrics.density
    private val tapSlop = 10 * resources.displayMetrics.density

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x; downY = event.y
                downTime = event.eventTime
                // Outside view-only mode only an edge start arms the swipe, so ordinary horizontal
                // drags in the text keep selecting.
                swipeArmed = onSwipeHome != null && (viewOnly || event.x <= edgeSlop)
                swipeFired = false
            }
            MotionEvent.ACTION_MOVE -> if (swipeArmed && !swipeFired && event.pointerCount == 1) {
                val dx = event.x - downX
                val dy = event.y - downY
                // Only a rightward move counts, and it must be more than twice as horizontal as
                // vertical. With dx = 200 and dy = 80, 200 > 160 fires; with dy = 110, 200 < 220
                // does not.
                if (dx > swipeSlop && dx > abs(dy) * 2) {
                    swipeFired = true
                    // Cancel the text selection / scroll gesture; swallow the rest.
                    val cancel = MotionEvent.obtain(event)
                    cancel.action = MotionEvent.ACTION_CANCEL
                    super.onTouchEvent(cancel)
                    cancel.recycle()
                    onSwipeHome?.invoke()
                    return true
                }
            }
        }
        // Keeps EditText from acting on the rest of a gesture that already fired the swipe,
        // including its ACTION_UP.
        if (swipeFired) return true
        // A short, still tap: section marker, link/tag, or line marker.
        if (event.actionMasked == MotionEvent.ACTION_UP && event.eventTime - downTime < 400L &&
            hypot(event.x - downX, event.y - downY) < tapSlop
        ) {
            sectionHit(event.x, event.y)?.let { pos ->
                val cancel = MotionEvent.obtain(event)
                cancel.action = MotionEvent.ACTION_CANCEL
                super.onTouchEvent(cancel)
                cancel.recycle()
                val e = text ?: return true
                // Sections.toggled gives the whole new text, and only the single character at pos
                // is copied from it into the editable. This goes through the watcher as a normal
                // user edit, so it is reported through onTextEdited.
                Sections.toggled(e.toString(), pos)?.let { e.replace(pos, pos + 1, it, pos, pos + 1) }
                performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                return true
            }
            // linkTap returns a ready-made action, so the cancel is only sent when there is a
            // callback to run.
            linkTap(event.x, event.y)?.let { open ->
                val cancel = MotionEvent.obtain(event)
                cancel.action = MotionEvent.ACTION_CANCEL
                super.onTouchEvent(cancel)
                cancel.recycle()
                open()
                return true
            }
            markerHit(event.x, event.y)?.let { (lineStart, line) ->
                val cancel = MotionEvent.obtain(event)
                cancel.action = MotionEvent.ACTION_CANCEL
                super.onTouchEvent(cancel)
                cancel.recycle()
                // The line rewrite in toggleDoneLine is a normal edit too, so the watcher restyles
                // and reports it.
                toggleDoneLine(lineStart, line)
                performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    /** A direct tap on a line's marker glyph → that line's start and text,
     *  EXCEPT on the line holding the caret while editing. */
    private fun markerHit(x: Float, y: Float): Pair<Int, String>? {
        // All hit tests map view coordinates into layout coordinates by removing padding and
        // adding the scroll offset.
        val layout = layout ?: return null
        val text = text ?: return null
        val value = text.toString()
        val cy = y - totalPaddingTop + scrollY
        val cx = x - totalPaddingLeft + scrollX
        val line = layout.getLineForVertical(cy.toInt())
        // getLineForVertical clamps to the first or last line, so a tap below the text would
        // otherwise map onto the last line; the vertical bounds check rejects it.
        if (cy < layout.getLineTop(line) || cy > layout.getLineBottom(line)) return null

        val lineStart = layout.getLineStart(line)
        val paragraph = ZettelHighlight.paragraphRange(value, lineStart)
        // Only the first visual line of a wrapped paragraph holds its marker, so taps on
        // continuation lines are ignored.
        if (layout.getLineForOffset(paragraph.first) != line) return null
        // Editable lines: the caret's own line keeps its markers as editable source.
        if (!viewOnly && hasFocus() && paragraph == lastCursorParagraph) return null

        val pLine = value.substring(paragraph.first,
            minOf(paragraph.last + 1, value.length))
        // The hit box runs from the glyph's left edge to its right edge, widened by markerTapPad
        // on each side. When the glyph measures no width, one text size stands in for it.
        val marker = LineMarkers.marker(pLine) ?: return null
        val start = paragraph.first + marker.offset
        val left = layout.getPrimaryHorizontal(start)
        val after = layout.getPrimaryHorizontal(start + marker.glyph.length)
        val rightEdge = if (after > left) after else left + textSize
        if (cx < left - markerTapPad || cx > rightEdge + markerTapPad) return null
        // Returns the paragraph start and its full text, which toggleDoneLine rewrites as a whole.
        return Pair(paragraph.first, pLine)
    }

    /** Offset of the section marker under the tap, if any. */
    private fun sectionHit(x: Float, y: Float): Int? {
        val layout = layout ?: return null
        val text = text ?: return null
        val value = text.toString()
        val cy = y - totalPaddingTop + scrollY
        val cx = x - totalPaddingLeft + scrollX
        val line = layout.getLineForVertical(cy.toInt())
        if (cy < layout.getLineTop(line) || cy > layout.getLineBottom(line)) return null
        // Takes the first section whose marker character lands on the tapped visual line; the hit
        // box covers that one character plus markerTapPad on each side.
        val sec = Sections.sections(value).firstOrNull {
            layout.getLineForOffset(it.markerAt) == line
        } ?: return null
        val left = layout.getPrimaryHorizontal(sec.markerAt)
        val after = layout.getPrimaryHorizontal(sec.markerAt + 1)
        val right = if (after > left) after else left + textSize
        if (cx < left - markerTapPad || cx > right + markerTapPad) return null
        return sec.markerAt
    }

    /**
     * 12 dp of extra slack on both sides of a marker's hit box; initialized during construction,
     * before any tap can reach the hit tests.
     */
    private val markerTapPad = 12 * resources.displayMetrics.density

    private fun toggleDoneLine(lineStart: Int, line: String) {
        val text = text ?: return
        // Roles cycle by completion: DONE goes back to a bullet, RESOLVED back to a question, and
        // any other or missing role becomes done.
        val target = when (LineMarkers.completedRole(line)) {
            MarkerRole.DONE -> markerSet.bullet
            MarkerRole.RESOLVED -> markerSet.question
            else -> markerSet.done   // anything else is marked done
        }
        // When the line already reads the same after setting the target glyph, nothing is written,
        // so no edit is reported.
        val next = LineMarkers.setting(target, line)
        if (next == line) return
        val lineEnd = lineStart + line.length
        val delta = next.length - line.length
        fun shift(p: Int): Int {
            val mapped = when {
                p >= lineEnd -> p + delta
                else -> minOf(p, lineStart + next.length)
            }
            return mapped.coerceIn(0, text.length)
        }
        val selStart = selectionStart
        val selEnd = selectionEnd
        text.replace(lineStart, lineEnd, next)
        // The selection is only restored while focused, so a tap in view mode does not place a
        // caret.
        if (selStart >= 0 && hasFocus()) setSelection(shift(selStart), shift(selEnd))
    }

    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        super.onSelectionChanged(selStart, selEnd)
        if (!initialized) return   // field initializers not run yet (init-order)
        // The empty-line hint is drawn in onDraw from the caret position, so every caret move
        // needs a redraw.
        invalidate()   // the empty-line hint follows the caret
        onSlashQuery?.invoke(slashQuery())
        val paragraph = if (editing) ZettelHighlight.paragraphRange(
            text?.toString() ?: "", selStart.coerceAtLeast(0)) else null
        // Restyling happens only when the caret crosses into another paragraph, or when editing
        // toggles, because only the caret paragraph shows raw markers.
        if (paragraph == lastCursorParagraph) return   // caret stayed in the same paragraph
        applyHighlighting()
    }

    /** True while the caret is live: not view-only and focused. */
    private val editing: Boolean get() = !viewOnly && hasFocus()

    override fun onFocusChanged(
        focused: Boolean, direction: Int, previouslyFocusedRect: Rect?
    ) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect)
        // Focus flips editing, so the former caret paragraph must be restyled to hide its source
        // markers again.
        if (initialized) applyHighlighting()
    }

    /** Replace the text without echoing an edit event. */
    fun setTextSilently(value: String) {
        // Identical text is not re-set, so the caret, scroll position and spans survive repeated
        // loads of the same note.
        if (text.toString() == value) return
        // With selfEdit set the watcher neither records nor reports, so loading a note does not
        // look like a user edit; the restyle is run explicitly because the watcher skipped it.
        selfEdit = true
        setText(value)
        selfEdit = false
        applyHighlighting()
    }

    /** Attachment lookup for ![[embeds]]. */
    var attachmentBitmap: ((name: String, maxWidth: Int) -> Bitmap?)? = null
        set(value) { field = value; applyHighlighting() }

    private fun embedMaxWidth(): Int {
        // Before the first layout, width is 0, so 80% of the screen width is used instead. For
        // example, a 1080 px screen gives 864.
        val inset = width - paddingLeft - paddingRight
        return if (inset > 40) inset else (resources.displayMetrics.widthPixels * 0.8f).toInt()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Only width matters, because embedded images are scaled to the column; height changes
        // leave the spans alone.
        if (w != oldw) applyHighlighting()   // image width tracks the column
    }

    private fun applyHighlighting() {
        val text = text ?: return
        // Recomputed before the colors check so the caret paragraph stays current even when no
        // palette is set.
        lastCursorParagraph = if (editing)
            ZettelHighlight.paragraphRange(text.toString(), selectionStart.coerceAtLeast(0))
        else null
        val colors = colors ?: return
        // Only spans marked ZMark are removed, so spans from other sources, such as the keyboard's
        // composing span, stay in place.
        text.getSpans(0, text.length, ZMark::class.java).forEach { text.removeSpan(it) }
        // Every span is rebuilt after each edit, so exclusive bounds only decide that typed text
        // does not absorb a neighboring style before the next pass.
        val flags = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        val value = text.toString()

        // Section markers are drawn faint; collapsed sections hide their bodies,
        // the cursor section stays editable.
        val hiddenSpans = mutableListOf<IntRange>()
        Sections.sections(value).forEach { sec ->
            text.setSpan(ZColor(colors.faint), sec.markerAt, sec.markerAt + 1, flags)
            val body = sec.body ?: return@forEach
            if (!sec.collapsed) return@forEach
            val cursor = lastCursorParagraph
            // A collapsed section whose body overlaps the caret paragraph stays expanded, so the
            // text being typed is never hidden.
            if (cursor != null && cursor.first <= body.last && cursor.last >= body.first) return@forEach
            hiddenSpans += body
            // Each body line gets zero height including its newline, and its text zero width. For
            // example, "\t\tfoo" at 100 gets ZCollapse on 100..106 and ZGone on 100..102 and on
            // 102..105.
            var pos = body.first
            while (pos <= body.last) {
                val next = value.indexOf('\n', pos)
                val end = if (next == -1 || next > body.last) body.last + 1 else next
                text.setSpan(ZCollapse(), pos, minOf(end + 1, text.length), flags)
                val indent = value.substring(pos, end).takeWhile { it == '\t' }.length
                if (indent > 0) text.setSpan(ZGone(), pos, pos + indent, flags)
                if (end > pos + indent) text.setSpan(ZGone(), pos + indent, end, flags)
                pos = end + 1
            }
        }
        // Start offsets already drawn as rings, so a second MARKER span at the same offset falls
        // back to colored text instead of a second ring.
        val styledCircles = mutableSetOf<Int>()

        val atomicRanges = mutableListOf<IntRange>()   // code/tables: no inline links
        // Passes the caret offset while editing, or -1 otherwise.
        val spans = ZettelHighlight.spans(value, if (editing) selectionStart.coerceAtLeast(0) else -1)
        // Start and end pairs of the HIDDEN spans, used to tell whether a table separator row is
        // also marked hidden.
        val hiddenTableSpans = spans
            .filter { it.kind == ZettelHighlight.Kind.HIDDEN }
            .map { it.start to it.end }
            .toSet()
        spans.forEach { span ->
            if (span.end <= span.start || span.end > text.length) return@forEach
            if (hiddenSpans.any { span.start in it }) return@forEach
            if (span.kind == ZettelHighlight.Kind.INLINE_CODE || span.kind == ZettelHighlight.Kind.CODE_BLOCK ||
                span.kind == ZettelHighlight.Kind.TABLE) atomicRanges += span.start until span.end
            when (span.kind) {
                ZettelHighlight.Kind.HIDDEN -> text.setSpan(ZHidden(), span.start, span.end, flags)
                ZettelHighlight.Kind.FAINT -> text.setSpan(
                    ZColor(colors.faint), span.start, span.end, flags)
                ZettelHighlight.Kind.BOLD -> text.setSpan(
                    ZStyle(Typeface.BOLD), span.start, span.end, flags)
                ZettelHighlight.Kind.ITALIC -> text.setSpan(
                    ZStyle(Typeface.ITALIC), span.start, span.end, flags)
                ZettelHighlight.Kind.HIGHLIGHT -> text.setSpan(
                    ZBackground(colors.highlight), span.start, span.end, flags)
                ZettelHighlight.Kind.STRIKE -> {
                    text.setSpan(ZStrike(), span.start, span.end, flags)
                    text.setSpan(ZColor(colors.faint), span.start, span.end, flags)
                }
                ZettelHighlight.Kind.COMPLETED_TEXT -> {
                    text.setSpan(ZStrike(), span.start, span.end, flags)
                    text.setSpan(ZColor(colors.faint), span.start, span.end, flags)
                }
                // span.arg names a MarkerRole; a name MarkerRole.valueOf rejects falls back to
                // DONE here and to BULLET for plain markers below.
                ZettelHighlight.Kind.COMPLETED_BADGE -> text.setSpan(
                    ZBadge(colors.forRole(runCatching { MarkerRole.valueOf(span.arg) }
                        .getOrDefault(MarkerRole.DONE))), span.start, span.end, flags)
                ZettelHighlight.Kind.MARKER -> {
                    val role = runCatching { MarkerRole.valueOf(span.arg) }
                        .getOrDefault(MarkerRole.BULLET)
                    // Rings replace only real line markers outside the caret paragraph, as checked
                    // by isLineMarker; question markers always keep their glyph.
                    if (markerMode == MarkerMode.CIRCLES && role != MarkerRole.QUESTION &&
                        span.start !in styledCircles && isLineMarker(text, span.start)
                    ) {
                        styledCircles += span.start
                        // Important markers get a ring in the important color, every other role a
                        // faint ring; the stroke is 1.6 dp.
                        val ring = if (role == MarkerRole.IMPORTANT) colors.important else colors.faint
                        text.setSpan(ZCircle(ring, resources.displayMetrics.density * 1.6f),
                            span.start, span.end, flags)
                    } else {
                        text.setSpan(ZColor(colors.forRole(role)), span.start, span.end, flags)
                        // Every colored marker except a plain bullet is also bolded.
                        if (role != MarkerRole.BULLET) text.setSpan(
                            ZStyle(Typeface.BOLD), span.start, span.end, flags)
                    }
                }
                ZettelHighlight.Kind.HEADING -> {
                    // Level "1" is 1.4 times the base size and "2" 1.22 times; any other level,
                    // including a missing one, is 1.1 times.
                    text.setSpan(ZSize(when (span.arg) {
                        "1" -> 1.4f; "2" -> 1.22f; else -> 1.1f
                    }), span.start, span.end, flags)
                    text.setSpan(ZStyle(Typeface.BOLD), span.start, span.end, flags)
                }
                ZettelHighlight.Kind.HR -> {
                    // The rule's source characters take no width, and the line keeps its height so
                    // ZHrLine has room to draw.
                    text.setSpan(ZHidden(), span.start, span.end, flags)
                    text.setSpan(ZHrLine(colors.hairline), span.start, span.end, flags)
                }
                ZettelHighlight.Kind.PAGE_TAG -> text.setSpan(
                    ZPill(colors.badgeBlue, Color.WHITE), span.start, span.end, flags)
                // Alpha 20 of 255 gives the whole line a faint wash of the tag color.
                ZettelHighlight.Kind.PAGE_LINE -> text.setSpan(
                    ZBackground(withAlpha(colors.badgeBlue, 20)),
                    span.start, span.end, flags)
                ZettelHighlight.Kind.EMBED -> {
                    text.setSpan(ZBackground(colors.chipBg), span.start, span.end, flags)
                    text.setSpan(ZColor(colors.chipText), span.start, span.end, flags)
                    text.setSpan(ZSize(0.82f), span.start, span.end, flags)
                }
                ZettelHighlight.Kind.EMBED_BLOCK -> {
                    // The lookup runs on every pass, so the callback should return quickly; with a
                    // bitmap the whole span is drawn as that one image.
                    val bitmap = attachmentBitmap?.invoke(span.arg, embedMaxWidth())
                    if (bitmap != null)
                        text.setSpan(ZImage(bitmap, embedMaxWidth()), span.start, span.end, flags)
                    else {
                        text.setSpan(ZBackground(colors.chipBg), span.start, span.end, flags)
                        text.setSpan(ZColor(colors.chipText), span.start, span.end, flags)
                        text.setSpan(ZSize(0.82f), span.start, span.end, flags)
                    }
                }
                ZettelHighlight.Kind.SECTION -> text.setSpan(ZStyle(Typeface.BOLD), span.start, span.end, flags)
                ZettelHighlight.Kind.INLINE_CODE -> {
                    text.setSpan(ZMono(), span.start, span.end, flags)
                    text.setSpan(ZBackground(colors.chipBg), span.start, span.end, flags)
                    text.setSpan(ZSize(0.92f), span.start, span.end, flags)
                }
                ZettelHighlight.Kind.CODE_BLOCK -> {
                    text.setSpan(ZMono(), span.start, span.end, flags)
                    text.setSpan(ZSize(0.9f), span.start, span.end, flags)
                    text.setSpan(ZBlock(colors.chipBg), span.start, span.end, flags)
                }
                ZettelHighlight.Kind.CODE_FENCE -> {
                    text.setSpan(ZSize(0.7f), span.start, span.end, flags)
                    if (span.arg == "open") {
                        // The trimmed fence text becomes the label that ZBlock draws right-aligned
                        // on the fence line.
                        val language = value.substring(span.start, span.end).trim()
                            .trimStart(*charArrayOf()).trim()
                        text.setSpan(ZBlock(colors.chipBg, null, language, colors.faint),
                            span.start, span.end, flags)
                    }
                }
                ZettelHighlight.Kind.CALLOUT,
                ZettelHighlight.Kind.CALLOUT_BODY -> {
                    val tint = calloutColor(colors, span.arg)
                    // The callout's lines get a fill at alpha 31 of its tint, plus a left bar in
                    // the full tint.
                    text.setSpan(ZBlock(withAlpha(tint, 31), tint), span.start, span.end, flags)
                }
                ZettelHighlight.Kind.CALLOUT_TITLE -> {
                    text.setSpan(ZStyle(Typeface.BOLD), span.start, span.end, flags)
                    text.setSpan(ZColor(calloutColor(colors, span.arg)), span.start, span.end, flags)
                }
                ZettelHighlight.Kind.TABLE -> {
                    // A separator row that is also marked HIDDEN collapses to zero height,
                    // including its newline, and skips the monospace styling below.
                    if (span.arg == "separator" && span.start to span.end in hiddenTableSpans) {
                        text.setSpan(ZCollapse(), span.start, minOf(span.end + 1, text.length), flags)
                        text.setSpan(ZGone(), span.start, span.end, flags)
                        return@forEach
                    }
                    text.setSpan(ZMono(), span.start, span.end, flags)
                    text.setSpan(ZSize(0.88f), span.start, span.end, flags)
                    if (span.arg == "header")
                        text.setSpan(ZStyle(Typeface.BOLD), span.start, span.end, flags)
                }
            }
        }
        // Links and tags are skipped inside code, tables and collapsed bodies.
        applyLinks(text, value, colors, atomicRanges + hiddenSpans)
    }

    /** Wiki links and tags outside [skip]: link brackets hidden (faint on the caret's
     *  paragraph), link name colored and underlined, tags as chips. */
    private fun applyLinks(
        text: Editable,
        value: String,
        colors: EditorColors,
        skip: List<IntRange>,
    ) {
        val flags = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        // A link or tag counts as skipped only by its start offset.
        fun skipped(at: Int) = skip.any { at in it }
        val cursor = lastCursorParagraph
        WikiLinks.links(value).forEach { link ->
            if (skipped(link.range.start)) return@forEach
            val vis = link.visibleRange
            val lineEditing = cursor != null && cursor.contains(link.range.start)
            // Hides the text before and after the visible part, usually the brackets. For a link
            // over 10..20 showing 12..18, 10..12 and 18..20 are hidden, or only faint when the
            // link starts in the caret paragraph.
            listOf(link.range.start to vis.start, vis.end to link.range.end)
                .forEach { (hideStart, hideEnd) ->
                    if (hideEnd > hideStart) text.setSpan(
                        if (lineEditing) ZColor(colors.faint) else ZHidden(), hideStart, hideEnd, flags)
                }
            // Without a linkExists callback every link is drawn as existing.
            val exists = linkExists?.invoke(link.target) ?: true
            text.setSpan(ZColor(if (exists) colors.accent else colors.faint), vis.start, vis.end, flags)
            text.setSpan(ZUnderline(), vis.start, vis.end, flags)
        }
        // Tags are never hidden, even on the caret paragraph; they only get chip colors.
        WikiLinks.tags(value).forEach { tag ->
            if (skipped(tag.range.start)) return@forEach
            text.setSpan(ZBackground(colors.chipBg), tag.range.start, tag.range.end, flags)
            text.setSpan(ZColor(colors.chipText), tag.range.start, tag.range.end, flags)
        }
    }

    private fun linkTap(x: Float, y: Float): (() -> Unit)? {
        val layout = layout ?: return null
        val text = text?.toString() ?: return null
        val cy = y - totalPaddingTop + scrollY
        val cx = x - totalPaddingLeft + scrollX
        // No vertical bounds check here, so a tap below the text resolves to an offset on the last
        // line.
        val offset = layout.getOffsetForHorizontal(layout.getLineForVertical(cy.toInt()), cx)
        // Taps inside the caret's paragraph stay with the editor.
        if (editing && lastCursorParagraph?.contains(offset) == true) return null
        WikiLinks.linkAt(text, offset)?.let { link ->
            return onOpenLink?.let { cb -> { cb(link.target) } }
        }
        WikiLinks.tagAt(text, offset)?.let { tag ->
            return onOpenTag?.let { cb -> { cb(tag.name) } }
        }
        return null
    }

    private fun isLineMarker(text: Editable, at: Int): Boolean {
        val value = text.toString()
        val paragraph = ZettelHighlight.paragraphRange(value, at)
        // On the caret paragraph while editing, markers stay glyphs, matching markerHit's refusal
        // to toggle there.
        if (!viewOnly && paragraph == lastCursorParagraph) return false
        val pLine = value.substring(paragraph.first, minOf(paragraph.last + 1, value.length))
        // True only when the span starts exactly at the marker LineMarkers finds for this
        // paragraph, so a marker-like glyph further along the line is not turned into a ring.
        return LineMarkers.marker(pLine)?.offset == at - paragraph.first
    }

    /** Draws [emptyLineHint] after the caret on a blank paragraph. */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The hint shows only while editing with a collapsed caret on a whitespace-only paragraph.
        if (viewOnly || !hasFocus() || emptyLineHint.isEmpty()) return
        val editable = text ?: return
        val cursor = selectionStart
        if (cursor < 0 || cursor != selectionEnd) return
        val paragraph = ZettelHighlight.paragraphRange(editable.toString(), cursor)
        val line = editable.subSequence(
            paragraph.first, minOf(paragraph.last + 1, editable.length)).toString()
        if (line.isNotBlank()) return
        val layout = layout ?: return
        val lineIndex = layout.getLineForOffset(cursor)
        // The hint is drawn 4 dp after the caret on the caret line's baseline, at 90% of the text
        // size, and cut with an ellipsis to the remaining width.
        hintPaint.set(paint)
        hintPaint.color = colors?.faint ?: currentTextColor
        hintPaint.textSize = textSize * 0.9f
        val x = totalPaddingLeft + layout.getPrimaryHorizontal(cursor) +
            4 * resources.displayMetrics.density
        val y = totalPaddingTop + layout.getLineBaseline(lineIndex).toFloat()
        val maxWidth = width - totalPaddingRight - x
        if (maxWidth <= 0) return
        val shown = TextUtils.ellipsize(emptyLineHint, hintPaint, maxWidth, TextUtils.TruncateAt.END)
        canvas.drawText(shown, 0, shown.length, x, y, hintPaint)
    }

    /** [text] with a [StyleSpan] of [style] over all of it. */
    private fun styled(text: String, style: Int): CharSequence =
        SpannableString(text).also {
            it.setSpan(StyleSpan(style), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

    /** Cycle the line's heading level: none → # → ## → ### → none. */
    fun cycleHeading() {
        val editable = text ?: return
        val value = editable.toString()
        // Only the paragraph at the start of the selection changes; a caret at -1 is read as
        // offset 0.
        val anchor = minOf(selectionStart, selectionEnd)
        val paragraph = ZettelHighlight.paragraphRange(value, anchor.coerceAtLeast(0))
        val line = value.substring(paragraph.first, minOf(paragraph.last + 1, value.length))
        // Up to three leading '#' signs followed by a space count as a heading. "## Foo" becomes
        // "### Foo", and "### Foo" becomes "Foo".
        val match = Regex("""^(#{1,3}) """).find(line)
        val level = match?.groupValues?.get(1)?.length ?: 0
        // A line without a heading has its line marker removed first, so a marked line becomes "#
        // " plus its text.
        val body = match?.let { line.substring(it.range.last + 1) }
            ?: LineMarkers.setting(null, line).trimStart(*charArrayOf())
        val newLevel = (level + 1) % 4
        val fresh = if (newLevel == 0) body else "#".repeat(newLevel) + " " + body
        val selStart = selectionStart
        val selEnd = selectionEnd
        editable.replace(paragraph.first, paragraph.first + line.length, fresh)
        val delta = fresh.length - line.length
        val lineEnd = paragraph.first + line.length
        // Positions after the line shift by the length change. Positions inside it shift too but
        // stay within the new line. For "## Foo" at 10..16, a caret at 16 moves to 17 once "###
        // Foo" replaces it.
        fun shift(p: Int): Int = when {
            p >= lineEnd -> p + delta
            else -> maxOf(paragraph.first, minOf(p + delta, paragraph.first + fresh.length))
        }.coerceIn(0, editable.length)
        setSelection(shift(selStart), shift(selEnd))
    }

    /** [color] with its alpha replaced by [alpha]. */
    private fun withAlpha(color: Int, alpha: Int): Int = (color and 0xffffff) or (alpha shl 24)

    /** Tint for a callout family. */
    private fun calloutColor(c: EditorColors, family: String): Int = when (family) {
        "danger" -> c.accent
        "question" -> c.question
        "tip" -> c.done
        "quote" -> c.faint
        "warning" -> c.important
        else -> c.badgeBlue
    }

    /** Applies [LineEditing]'s newline / backspace rules to the recorded keyboard change,
     *  replacing only the part of the text that differs. */
    private fun applyLineEditing() {
        // Both records are taken and cleared first, so a stale record can never apply to a later
        // change.
        val e = text ?: return
        val newline = pendingNewline
        val deleted = pendingDelete
        pendingNewline = null
        pendingDelete = null
        // Line rules apply only to a collapsed caret; a change that leaves a selection is left
        // alone.
        if (selectionStart != selectionEnd) return
        val current = e.toString()
        // Rebuilds the text as it was before the keystroke: the recorded newline is removed, or
        // the deleted character put back. LineEditing then sees the original text, with the caret
        // at the newline or just after the deleted character.
        val (before, edit) = if (newline != null && current.getOrNull(newline) == '\n') {
            val original = current.removeRange(newline, newline + 1)
            original to LineEditing.newline(original, TextSpan(newline, newline), markerSet)
        } else {
            // If the newline moved, for example through an earlier slash rewrite, and nothing was
            // deleted, no rule applies.
            if (deleted == null) return
            val (at, ch) = deleted
            val original = current.substring(0, at) + ch + current.substring(at)
            original to LineEditing.deleteBackward(original, TextSpan(at + 1, at + 1))
        }
        if (edit == null) return
        val result = edit.applied(before)
        selfEdit = true
        // Only the part that differs is replaced, leaving unchanged text and its spans in place.
        // For "ab\ncd" becoming "ab\n- cd", the common prefix is 3 and the suffix 2, so "- " is
        // inserted at 3.
        var prefixLen = 0
        while (prefixLen < current.length && prefixLen < result.length &&
            current[prefixLen] == result[prefixLen]) prefixLen++
        var suffixLen = 0
        while (suffixLen < current.length - prefixLen && suffixLen < result.length - prefixLen &&
            current[current.length - 1 - suffixLen] == result[result.length - 1 - suffixLen]) suffixLen++
        e.replace(prefixLen, current.length - suffixLen, result.substring(prefixLen, result.length - suffixLen))
        // The selection comes from LineEditing's result, clamped to the text length.
        setSelection(edit.selection.start.coerceIn(0, e.length),
            edit.selection.end.coerceIn(0, e.length))
        selfEdit = false
    }

    /** Selection action mode with the format pill: bold, italic, highlight, done,
     *  important, heading. */
    private inner class FormatCallback : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            // Returning true even without the pill keeps the system's own selection menu.
            if (!formatPill || viewOnly) return true
            fun item(id: Int, title: CharSequence) =
                menu.add(Menu.NONE, id, ORDER_AFTER_COPY, title).apply {
                    setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                }
            item(FMT_BOLD, styled("", Typeface.BOLD))
            item(FMT_ITALIC, styled("", Typeface.ITALIC))
            item(FMT_HIGHLIGHT, "==")
            item(FMT_DONE, "")
            item(FMT_IMPORTANT, "!!")
            item(FMT_HEADING, styled("", Typeface.BOLD))
            menu.removeItem(android.R.id.textAssist)
            return true
        }
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            if (!formatPill || viewOnly) return false
            // The system can add the text assistant again when preparing; it is removed and true
            // is returned so the menu refreshes, otherwise false reports no change.
            if (menu.findItem(android.R.id.textAssist) != null) {
                menu.removeItem(android.R.id.textAssist); return true
            }
            return false
        }
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            when (item.itemId) {
                FMT_BOLD -> toggleWrap("**")
                FMT_ITALIC -> toggleWrap("*")
                FMT_HIGHLIGHT -> toggleWrap("==")
                FMT_DONE -> toggle(MarkerRole.DONE)
                FMT_IMPORTANT -> toggle(MarkerRole.IMPORTANT)
                FMT_HEADING -> cycleHeading()
                else -> return false
            }
            return true
        }
        override fun onDestroyActionMode(mode: ActionMode) {}
    }

    /** Cycles the marker of the selected lines; unmarked lines get a bullet. */
    fun cycleMarker() {
        val text = text ?: return
        // Lines with a marker step to the next glyph; otherwise every line gains a bullet.
        var first: String? = null
        val present = mutableListOf<Hit>()
        eachLineStart { start, line ->
            val hit = LineMarkers.marker(line) ?: return@eachLineStart
            if (first == null) first = LineMarkers.next(hit.glyph, markerSet)
            present += Hit(hit.offset + start, hit.offset + start + hit.glyph.length)
        }
        first?.let { target ->
            present.asReversed().forEach { text.replace(it.start, it.end, target) }
            return
        }
        val inserts = mutableListOf<Int>()
        eachLineStart { start, line ->
            val tabs = line.takeWhile { it == '\t' || it == ' ' }.length
            inserts += start + tabs
        }
        val cursor = selectionStart
        inserts.asReversed().forEach { text.insert(it, markerSet.bullet + " ") }
        // The caret is moved only for a single-line insert, placing it after the new bullet and
        // space.
        if (inserts.size == 1) setSelection(cursor + markerSet.bullet.length + 1)
    }

    /** Toggles [role]'s glyph on the selected non-blank lines. */
    fun toggle(role: MarkerRole) {
        val text = text ?: return
        // All lines carry the role → toggle off; otherwise set it on every line.
        var all = true; var any = false
        // Blank lines are ignored. If every non-blank line already has the role, it is removed;
        // otherwise each such line gets the role's glyph.
        eachLineStart { _, line ->
            if (line.isBlank()) return@eachLineStart
            any = true
            if (!LineMarkers.has(role, line)) all = false
        }
        if (!any) return
        val glyph = if (all) null else markerSet.get(role)
        val edits = mutableListOf<Triple<Int, Int, String>>()
        eachLineStart { start, line ->
            if (line.isBlank()) return@eachLineStart
            val next = LineMarkers.setting(glyph, line)
            if (next != line) edits += Triple(start, start + line.length, next)
        }
        // Edits are collected first and applied back to front, so offsets recorded against the
        // original text stay valid.
        edits.asReversed().forEach { (start, end, updated) -> text.replace(start, end, updated) }
    }

    /** Inserts [block] on its own line at the caret. */
    fun insertBlock(block: String) {
        val text = text ?: return
        val pos = selectionEnd.coerceIn(0, text.length)
        // Newlines are added only where needed to put the block on its own line. With the caret
        // between "ab" and "cd", inserting "X" gives "ab\nX\ncd", with the caret at 5, the start
        // of "cd".
        val lead = when {
            pos == 0 || text[pos - 1] == '\n' -> ""
            else -> "\n"
        }
        val trail = if (pos < text.length && text[pos] == '\n') "" else "\n"
        val chunk = lead + block + trail
        text.insert(pos, chunk)
        setSelection((pos + chunk.length).coerceAtMost(text.length))
    }

    /** Wrap the selection in [mark], or toggle it off when already wrapped. */
    fun toggleWrap(mark: String) {
        val text = text ?: return
        val start = minOf(selectionStart, selectionEnd)
        val end = maxOf(selectionStart, selectionEnd)
        if (start < 0) return
        // With no selection, the pair is inserted with the caret between, so "**" gives "****"
        // with the caret at the middle.
        if (start == end) {   // caret: insert the marker pair, caret in between
            text.insert(start, mark + mark)
            setSelection(start + mark.length)
            return
        }
        val n = mark.length
        // The inside test needs the selection to be longer than both marks together. With "*" and
        // a selected "**bold**", one star is stripped from each end, leaving "*bold*".
        val wrappedInside = end - start > 2 * n &&
            text.subSequence(start, start + n).toString() == mark &&
            text.subSequence(end - n, end).toString() == mark
        val wrappedAround = start >= n && end + n <= text.length &&
            text.subSequence(start - n, start).toString() == mark &&
            text.subSequence(end, end + n).toString() == mark
        when {
            wrappedInside -> {   // **bold** selected → strip the inner markers
                // The later end is deleted first, so the start offsets stay valid.
                text.delete(end - n, end)
                text.delete(start, start + n)
            }
            wrappedAround -> {
                text.delete(end, end + n)
                text.delete(start - n, start)
            }
            else -> {
                // Inserting at the end first keeps start valid; the new selection covers the
                // original text, now shifted by one mark.
                text.insert(end, mark)
                text.insert(start, mark)
                setSelection(start + n, end + n)
            }
        }
    }

    /** Start and text of the caret's line up to the caret, while editing without a selection. */
    private fun linePrefix(): Pair<Int, String>? {
        val text = text ?: return null
        val cursor = selectionStart
        if (!editing || cursor < 0 || cursor != selectionEnd) return null
        // On the first line lastIndexOf finds nothing, so the line start becomes 0.
        val lineStart = text.lastIndexOf('\n', cursor - 1) + 1
        return Pair(lineStart, text.subSequence(lineStart, cursor).toString())
    }

    /**
     * Null while not editing or when a range is selected, so onSlashQuery hears null in view mode.
     */
    private fun slashQuery(): String? = linePrefix()?.let { SlashCommands.query(it.second) }

    /** Runs slash command [name] on the caret's line, keeping its tab indent. */
    fun applySlash(name: String) {
        val (start, prefix) = linePrefix() ?: return
        // Only leading tabs are kept; the rest of the prefix up to the caret becomes "/name", and
        // SlashCommands.apply rewrites it as if a space had been typed.
        val indent = prefix.takeWhile { it == '\t' }
        replaceSlash(start, start + prefix.length, "$indent/$name", false)
    }

    /** After a typed newline or space, lets [SlashCommands] rewrite the line before it. */
    private fun triggerSlashCommand() {
        val text = text ?: return
        val cursor = selectionStart
        if (cursor <= 0 || cursor != selectionEnd) return
        // Runs after any user change that leaves a collapsed caret right after a newline or space,
        // including a paste ending in one.
        when (text[cursor - 1]) {
            '\n' -> {
                val lineStart = text.lastIndexOf('\n', cursor - 2) + 1
                if (lineStart > cursor - 1) return
                replaceSlash(lineStart, cursor, text.subSequence(lineStart, cursor - 1).toString(), true)
            }
            ' ' -> {
                val lineStart = text.lastIndexOf('\n', cursor - 1) + 1
                // For a space, the space itself is excluded from the prefix but included in the
                // replaced range.
                replaceSlash(lineStart, cursor, text.subSequence(lineStart, cursor - 1).toString(), false)
            }
        }
    }

    private fun replaceSlash(lineStart: Int, end: Int, prefix: String, newline: Boolean) {
        // When SlashCommands returns null, the text stays as typed.
        val result = SlashCommands.apply(prefix, newline) ?: return
        val text = text ?: return
        selfEdit = true
        text.replace(lineStart, end, result.replacement)
        // The result's selection offsets are relative to the line start.
        setSelection((lineStart + result.selectStart).coerceIn(0, text.length),
            (lineStart + result.selectEnd).coerceIn(0, text.length))
        selfEdit = false
        // The rewrite bypassed the watcher, so it is restyled and reported here, and the slash
        // query is cleared.
        applyHighlighting()
        onTextEdited?.invoke(text.toString())
        onSlashQuery?.invoke(null)
        if (result.pickTemplate) onPickTemplate?.invoke()
    }

    var onPickTemplate: (() -> Unit)? = null

    /** A line starting with "> " (after its indent) gets the ">" replaced by the bullet glyph. */
    private fun convertQuickBullet() {
        val text = text ?: return
        val cursor = selectionStart
        // The caret must be at offset 2 or later, room for "> " at the very least.
        if (cursor < 2) return
        val paragraph = ZettelHighlight.paragraphRange(text.toString(), cursor)
        val line = text.subSequence(paragraph.first,
            minOf(paragraph.last + 1, text.length)).toString()
        val tabs = line.takeWhile { it == '\t' || it == ' ' }
        val body = line.substring(tabs.length)
        // Checked on every user edit in the caret paragraph, after leading tabs or spaces. Only
        // the '>' is replaced and the space stays, so "\t> " becomes a tab, the bullet and a
        // space.
        if (!body.startsWith("> ")) return
        val marker = paragraph.first + tabs.length
        // Written silently; the rest of afterTextChanged reports the converted text.
        selfEdit = true
        text.replace(marker, marker + 1, markerSet.bullet)
        selfEdit = false
    }

    /** Paragraphs covered by the selection, as one range. */
    private fun selectedLineRange(): IntRange {
        // Runs from the paragraph holding the selection's start to the end of the paragraph
        // holding its end; maxOf keeps the range from running backwards.
        val lines = ZettelHighlight.paragraphRange(text.toString(), minOf(selectionStart, selectionEnd))
        val end = ZettelHighlight.paragraphRange(text.toString(), maxOf(selectionStart, selectionEnd))
        return lines.first..maxOf(end.last, lines.first)
    }

    /**
     * Calls action once per line, with its start and text without the newline, and stops after the
     * line whose newline reaches the range end. Callers collect edits here and apply them
     * afterwards, since the offsets refer to the text as it was.
     */
    private fun eachLineStart(action: (start: Int, line: String) -> Unit) {
        val range = selectedLineRange()
        val value = text.toString()
        var start = range.first
        while (start <= range.last + 1 && start <= value.length) {
            val next = value.indexOf('\n', start).let { if (it == -1) value.length else it }
            action(start, value.substring(start, next))
            if (next >= range.last) break
            start = next + 1
        }
    }

    /**
     * Adds a tab at the start of every selected line, blank lines included.
     */
    fun indent() = mutateLines { _, _ -> "\t" to 0 }
    /**
     * Removes one leading tab per line; lines starting with spaces are left unchanged.
     */
    fun outdent() = mutateLines { _, line -> null to (if (line.startsWith("\t")) 1 else 0) }

    /** (insert, removeOne) per selected line, applied back-to-front at line starts. */
    private fun mutateLines(edit: (start: Int, line: String) -> Pair<String?, Int>) {
        val text = text ?: return
        val edits = mutableListOf<Triple<Int, String?, Int>>()
        eachLineStart { start, line ->
            val (insert, removeOne) = edit(start, line)
            if (insert != null || removeOne > 0) edits += Triple(start, insert, removeOne)
        }
        edits.asReversed().forEach { (start, insert, removeOne) ->
            if (removeOne > 0) text.delete(start, start + removeOne)
            if (insert != null) text.insert(start, insert)
        }
    }

    /**
     * Menu ids for the format pill, matched in onActionItemClicked, and the order value passed to
     * menu.add.
     */
    companion object {
        private const val FMT_BOLD = 31233
        private const val FMT_ITALIC = 31234
        private const val FMT_HIGHLIGHT = 31235
        private const val FMT_DONE = 31236
        private const val FMT_IMPORTANT = 31237
        private const val FMT_HEADING = 31238
        private const val ORDER_AFTER_COPY = 5
    }

    /** Tags every span this view adds, so highlighting can clear them. */
    private interface ZMark

    /**
     * Background color span, tagged so restyling can remove it.
     */
    private class ZBackground(color: Int) : BackgroundColorSpan(color), ZMark

    /** Filled circle in [color] with the marker glyph drawn in white on top. */
    private class ZBadge(private val color: Int) : ReplacementSpan(), ZMark {
        private fun diameter(paint: Paint) = paint.textSize * 1.3f

        override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int =
            (diameter(paint) + 6).toInt()

        override fun draw(
            canvas: Canvas, text: CharSequence?, start: Int, end: Int,
            x: Float, top: Int, y: Int, bottom: Int, paint: Paint
        ) {
            val d = diameter(paint)
            val centerY = y - paint.textSize * 0.32f
            val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = this@ZBadge.color }
            canvas.drawCircle(x + d / 2, centerY, d / 2, fill)
            if (text == null) return
            val glyphPaint = Paint(paint).apply {
                color = Color.WHITE
                textSize = paint.textSize * 0.72f
                isFakeBoldText = true
                textAlign = Paint.Align.CENTER
            }
            // Subtracting half of ascent plus descent centers the glyph vertically on the circle
            // at 72% of the text size.
            val glyphY = centerY - (glyphPaint.descent() + glyphPaint.ascent()) / 2
            canvas.drawText(text, start, end, x + d / 2, glyphY, glyphPaint)
        }
    }

    /** Full-width line background with an optional left bar and a right-aligned label. */
    private class ZBlock(
        private val fill: Int,
        private val bar: Int? = null,
        private val label: String? = null,
        private val labelColor: Int = 0,
    ) : LineBackgroundSpan, ZMark {
        /**
         * Paints from the layout's left to right edge, so the whole line is tinted whatever its
         * text length. The bar is 6 px wide, and the label is drawn at 70% size, 12 px from the
         * right edge.
         */
        override fun drawBackground(
            canvas: Canvas, paint: Paint, left: Int, right: Int, top: Int, baseline: Int, bottom: Int,
            text: CharSequence, start: Int, end: Int, lineNumber: Int
        ) {
            val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = fill }
            canvas.drawRect(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat(), p)
            bar?.let {
                p.color = it
                canvas.drawRect(left.toFloat(), top.toFloat(), left + 6f, bottom.toFloat(), p)
            }
            if (!label.isNullOrEmpty()) {
                val lp = Paint(paint).apply {
                    color = labelColor
                    textSize = paint.textSize * 0.7f
                    textAlign = Paint.Align.RIGHT
                }
                canvas.drawText(label, right - 12f, (top + bottom) / 2f - (lp.ascent() + lp.descent()) / 2, lp)
            }
        }
    }

    /** Stroked ring in place of the marker glyph. */
    private class ZCircle(private val color: Int, private val stroke: Float) : ReplacementSpan(), ZMark {
        /**
         * Uses the same size as ZBadge, so switching between glyph and ring modes does not shift
         * the text after the marker.
         */
        private fun diameter(paint: Paint) = paint.textSize * 1.3f

        override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int =
            (diameter(paint) + 6).toInt()

        override fun draw(
            canvas: Canvas, text: CharSequence?, start: Int, end: Int,
            x: Float, top: Int, y: Int, bottom: Int, paint: Paint
        ) {
            val d = diameter(paint)
            val centerY = y - paint.textSize * 0.32f
            val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = this@ZCircle.color
                style = Paint.Style.STROKE
                strokeWidth = stroke
            }
            // The radius is cut by half the stroke width so the ring's outer edge stays inside the
            // diameter reported by getSize; the glyph itself is not drawn.
            canvas.drawCircle(d / 2 + x, centerY, d / 2 - stroke / 2, ring)
        }
    }

    /** Collapses the line to zero height. */
    private class ZCollapse : LineHeightSpan, UpdateLayout, ZMark {
        /**
         * Zeroing every font metric gives the line zero height; UpdateLayout marks it as a span
         * that makes the text layout reflow when it is added or removed.
         */
        override fun chooseHeight(
            text: CharSequence?, start: Int, end: Int, spanstartv: Int, lineHeight: Int,
            fm: Paint.FontMetricsInt
        ) {
            fm.ascent = 0
            fm.descent = 0
            fm.top = 0
            fm.bottom = 0
        }
    }

    private class ZColor(color: Int) : ForegroundColorSpan(color), ZMark

    /** Zero width and zero height: the text takes no space at all. */
    private class ZGone : ReplacementSpan(), ZMark {
        /**
         * The metrics are zeroed only when the layout passes them in. ZCollapse is what removes
         * the line's height in collapsed bodies.
         */
        override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
            fm?.let {
                it.ascent = 0
                it.descent = 0
                it.top = 0
                it.bottom = 0
            }
            return 0
        }

        override fun draw(
            canvas: Canvas, text: CharSequence?, start: Int, end: Int,
            x: Float, top: Int, y: Int, bottom: Int, paint: Paint
        ) {}
    }

    /** Zero width, line height untouched. */
    private class ZHidden : ReplacementSpan(), ZMark {
        /**
         * Used for link brackets, HR source and HIDDEN spans, where the line must keep its normal
         * height.
         */
        override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int = 0

        override fun draw(
            canvas: Canvas, text: CharSequence?, start: Int, end: Int,
            x: Float, top: Int, y: Int, bottom: Int, paint: Paint
        ) {}
    }

    /** Horizontal rule across the middle of the line. */
    private class ZHrLine(private val color: Int) : LineBackgroundSpan, ZMark {
        override fun drawBackground(
            canvas: Canvas, paint: Paint, left: Int, right: Int, top: Int, baseline: Int, bottom: Int,
            text: CharSequence, start: Int, end: Int, lineNumber: Int
        ) {
            val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = this@ZHrLine.color
                strokeWidth = 2f
            }
            // A 2 px line at the vertical middle of the line, inset 4 px from each edge.
            val y = (top + bottom) / 2f
            canvas.drawLine(left + 4f, y, right - 4f, y, line)
        }
    }

    /** Bitmap scaled down to [maxWidth], on a light rounded plate. */
    private class ZImage(private val bitmap: Bitmap, maxWidth: Int) : ReplacementSpan(), ZMark {
        /**
         * The scale never exceeds 1, so small images are not enlarged. A 2000×1000 bitmap with
         * maxWidth 800 scales by 0.4 to 800×400.
         */
        private val scale = minOf(1f, maxWidth.toFloat() / bitmap.width.coerceAtLeast(1))
        private val drawWidth = (bitmap.width * scale).coerceAtLeast(1f)
        private val drawHeight = (bitmap.height * scale).coerceAtLeast(1f)

        override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
            fm?.let {
                // A negative ascent equal to the image height plus padding makes the line tall
                // enough: 400 px high gives ascent -412, and the span's width is 812.
                it.ascent = -(drawHeight + PAD * 2).toInt()
                it.top = it.ascent
                it.descent = 0
                it.bottom = 0
            }
            return (drawWidth + PAD * 2).toInt()
        }

        override fun draw(
            canvas: Canvas, text: CharSequence?, start: Int, end: Int,
            x: Float, top: Int, y: Int, bottom: Int, paint: Paint
        ) {
            val left = x + PAD
            // The image's bottom edge sits PAD above the baseline, inside the space reserved by
            // getSize.
            val topY = y - drawHeight - PAD
            val rect = RectF(left, topY, left + drawWidth, topY + drawHeight)
            // A nearly opaque white rounded plate, 4 px larger than the image on each side, sits
            // behind it.
            val plate = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xF0FFFFFF.toInt() }
            val inset = 4f
            canvas.drawRoundRect(
                RectF(rect.left - inset, rect.top - inset, rect.right + inset, rect.bottom + inset),
                10f, 10f, plate)
            canvas.drawBitmap(bitmap, null, rect, Paint(Paint.FILTER_BITMAP_FLAG))
        }

        companion object {
            /**
             * Padding in pixels around the image, counted on both sides of the width and height.
             */
            const val PAD = 6f
        }
    }

    /**
     * Monospace typeface span for code and tables.
     */
    private class ZMono : TypefaceSpan("monospace"), ZMark

    /** Small bold text on a rounded background. */
    private class ZPill(private val bg: Int, private val fg: Int) : ReplacementSpan(), ZMark {
        /**
         * Both measuring and drawing derive from the layout's paint at 78% size in bold, so
         * getSize and draw agree on the width.
         */
        private fun textPaint(paint: Paint): Paint = Paint(paint).apply {
            textSize = paint.textSize * 0.78f
            isFakeBoldText = true
            color = fg
        }

        override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
            val p = textPaint(paint)
            // Adds 20 px, 10 on each side, around the measured text; line metrics are left
            // unchanged, so the line keeps its normal height.
            return (p.measureText(text, start, end) + 20).toInt()
        }

        override fun draw(
            canvas: Canvas, text: CharSequence?, start: Int, end: Int,
            x: Float, top: Int, y: Int, bottom: Int, paint: Paint
        ) {
            if (text == null) return
            val p = textPaint(paint)
            val width = p.measureText(text, start, end)
            val textHeight = p.descent() - p.ascent()
            val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = bg }
            val pad = 4f
            // The pill spans from 4 px above the ascent to 4 px below the descent around the
            // baseline, with the text offset 10 px from its left edge.
            val rect = RectF(x, y + p.ascent() - pad, x + width + 20, y + p.descent() + pad)
            canvas.drawRoundRect(rect, 10f, 10f, fill)
            canvas.drawText(text, start, end, x + 10, y.toFloat(), p)
        }
    }

    /**
     * Scales the text size relative to the base; used for headings, chips, code and fences.
     */
    private class ZSize(size: Float) : RelativeSizeSpan(size), ZMark

    private class ZStrike : StrikethroughSpan(), ZMark

    private class ZStyle(style: Int) : StyleSpan(style), ZMark

    private class ZUnderline : UnderlineSpan(), ZMark
}
