/*
 * Builds the note editor around a ZettelEditText embedded with AndroidView: a header row of keys,
 * optional chip rows for actions, stats, backlinks and properties, then the text, slash
 * suggestions and a marker bar, with dialogs on top. The text lives in `body`; every edit in the
 * view is written through vm.writeBody at once and its new file time is stored in `seen`, while an
 * effect keyed on state.indexVersion reloads the text only when the stored file time differs from
 * `seen`. The view reference `editor` is set in the AndroidView factory and used by header keys,
 * chips, dialogs and the link picker to act on the caret or selection; before it is set those
 * actions do nothing. `dialog` holds at most one sheet at a time, while `linking` and `drawing`
 * are separate flags for the link picker and the handwriting sheet.
 */
package de.aldevo.duckdo.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import de.aldevo.duckdo.mobile.core.Frontmatter
import de.aldevo.duckdo.mobile.core.MainBoard
import de.aldevo.duckdo.mobile.core.MarkerRole
import de.aldevo.duckdo.mobile.core.NoteIds
import de.aldevo.duckdo.mobile.core.RelativeTime
import de.aldevo.duckdo.mobile.core.SlashCommands
import de.aldevo.duckdo.mobile.core.WikiLinks
import de.aldevo.duckdo.mobile.ui.draw.HandwritingSheet
import de.aldevo.duckdo.mobile.ui.editor.ZettelEditText
import de.aldevo.duckdo.mobile.ui.editor.ZettelLayout
import de.aldevo.duckdo.mobile.ui.theme.Appearance
import de.aldevo.duckdo.mobile.ui.theme.DuckDo
import de.aldevo.duckdo.mobile.ui.theme.Palette

/**
 * Der Zettel-Editor: der Text im [ZettelEditText], darüber Titel, Eigenschaften und Verweise,
 * darunter die Marker-Leiste. Jede Änderung wird sofort gespeichert.
 */
@Composable
fun NoteEditorScreen(
    vm: AppViewModel,
    state: UiState,
    noteId: String,
    onOpenNote: (String) -> Unit,
    onBack: () -> Unit,
    onOpenKino: (String?) -> Unit,
    onSearch: (String) -> Unit,
    initialLine: Int?,
    onOpenNoteAtLine: (String, Int) -> Unit,
    onGraphView: () -> Unit,
) {
    // The view is created once per note (Root keys this screen on the note id).
    var editor by remember { mutableStateOf<ZettelEditText?>(null) }
    // Read once when the screen is first composed; afterwards it changes only through the editor's
    // edit callback or the reload effect, and it drives the open/done counts.
    var body by remember { mutableStateOf(vm.readBody(noteId)) }
    // The file time of the text the editor shows; a newer one means a sync rewrote the note.
    var seen by remember { mutableLongStateOf(vm.noteModified(noteId)) }
    // Plain remember, so an open property, subpage or template sheet does not survive recreation,
    // unlike the saveable flags below.
    var dialog by remember { mutableStateOf<EditorDialog?>(null) }
    // These four flags use rememberSaveable, so an open handwriting sheet, link picker, action row
    // or backlink panel survives recreation.
    var drawing by rememberSaveable { mutableStateOf(false) }
    var linking by rememberSaveable { mutableStateOf(false) }
    var more by rememberSaveable { mutableStateOf(false) }
    var showBacklinks by rememberSaveable { mutableStateOf(false) }
    // The current slash query reported by the editor; null hides the suggestion row.
    var slash by remember { mutableStateOf<String?>(null) }
    // Bumped when a template merged properties without a refresh.
    var propertyVersion by remember { mutableIntStateOf(0) }

    // Every remember keyed on v is recomputed when the index version changes.
    val v = state.indexVersion
    // Re-read on an index change or when propertyVersion is bumped after a template insertion.
    val properties = remember(v, propertyVersion) { vm.properties(noteId) }
    val backlinks = remember(v) { vm.backlinks(noteId) }
    // Read once without a key; when it is null the previous-day and next-day keys are not shown.
    val day = remember { vm.dailyDate(noteId) }
    // Reparsed on each change to body; for example 5 entries with 2 completed give "3 offen" and
    // "2 erledigt".
    val entries = remember(body) { MainBoard.parse(body).allEntries }
    val done = entries.count { it.isCompleted }
    val open = entries.size - done

    // Runs on first composition and again on every index version change.
    LaunchedEffect(v) {
        val modified = vm.noteModified(noteId)
        // An equal file time means nothing rewrote the note since the editor last read or wrote
        // it; because onTextEdited updates seen right after its own write, the app's own saves
        // never cause a reload.
        if (modified == seen) return@LaunchedEffect
        seen = modified
        val fresh = vm.readBody(noteId)
        // Identical text is skipped so the view and its caret are not reset for nothing.
        if (fresh == body) return@LaunchedEffect
        body = fresh
        // If the view does not exist yet, only body is updated, and the factory reads that updated
        // body when it creates the view.
        editor?.let {
            val caret = it.selectionStart
            it.setTextSilently(fresh)
            // The old caret offset is clamped into the new text, so caret 120 in a fresh text of
            // 80 characters lands at 80.
            it.setSelection(caret.coerceIn(0, fresh.length))
        }
    }

    // These theme values are read during composition, so a change recomposes the screen and
    // reaches the view through the update block.
    val layout = DuckDo.zettelLayout
    val viewOnly = DuckDo.viewOnly
    val font = DuckDo.editorFont
    val fontSize = DuckDo.editorFontSize
    // Das Papier ist immer hell, gleich welches Erscheinungsbild gilt.
    val colors = editorColors(
        if (layout == ZettelLayout.PAPER) Palette(Appearance.LIGHT, DuckDo.accent) else DuckDo.palette,
    )

    Column(Modifier.fillMaxSize().imePadding()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "‹",
                color = DuckDo.accent,
                fontSize = 22.sp,
                modifier = Modifier.clickable(onClick = onBack).padding(horizontal = 10.dp),
            )
            // Tagesnotizen blättern innerhalb des Fensters zum Vortag und Folgetag.
            day?.let { d ->
                val before = d.minusDays(1)
                // The key is enabled only when dailyInWindow allows the day, so a day outside the
                // window shows a dimmed key that ignores taps.
                HeaderKey("◂", "Vorheriger Tag", vm.dailyInWindow(before)) { onOpenNote(vm.dailyId(before)) }
            }
            // The title is re-read only when the index version changes; weight with fill = false
            // lets it take no more width than it needs.
            Text(
                remember(v) { vm.noteTitle(noteId) },
                color = DuckDo.textPrimary,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false).padding(horizontal = 4.dp),
            )
            day?.let { d ->
                val after = d.plusDays(1)
                HeaderKey("▸", "Nächster Tag", vm.dailyInWindow(after)) { onOpenNote(vm.dailyId(after)) }
            }
            // The flexible spacer pushes the remaining keys to the right edge.
            Spacer(Modifier.weight(1f))
            HeaderKey("▶", "Kino") {
                // Eine Auswahl wird allein vorgeführt, sonst der ganze Zettel.
                val e = editor
                // The selection runs from the lower to the higher of start and end: start 10 and
                // end 4 give substring(4, 10); with both at -1 the range is 0 to 0, the empty
                // string becomes null and the whole note is shown.
                val selection = e?.text?.let {
                    val from = minOf(e.selectionStart, e.selectionEnd).coerceAtLeast(0)
                    it.substring(from, maxOf(e.selectionStart, e.selectionEnd).coerceAtLeast(from))
                }
                onOpenKino(selection?.takeIf { it.isNotBlank() })
            }
            HeaderKey("◎", "Graph", onClick = onGraphView)
            // Toggles the action chip row; active colours the key while the row is open.
            HeaderKey("⋯", "Mehr", active = more) { more = !more }
        }

        if (more) {
            ChipRow {
                Chip("+ Eigenschaft") { dialog = EditorDialog.Property(null) }
                // Only offered for zettel ids; the old message is cleared first because the
                // subpage sheet shows state.message.
                if (NoteIds.isZettel(noteId)) Chip("+ Unterseite") {
                    vm.clearMessage()
                    dialog = EditorDialog.NewSubpage
                }
                Chip("Vorlage") { dialog = EditorDialog.Template }
                Chip("Handschrift") { drawing = true }
                Chip("Verlinken") { linking = true }
            }
        }

        // Kopfzeile nach Layout: Spalte als Text, Notizbuch als Pillen, Papier als Balken.
        ChipRow {
            when (layout) {
                // The time part appears only when seen is above zero, giving for example "Zuletzt
                // bearbeitet … · 3 offen · 2 erledigt".
                ZettelLayout.COLUMN -> Text(
                    listOfNotNull(
                        seen.takeIf { it > 0 }?.let {
                            "Zuletzt bearbeitet " + RelativeTime.german(it, System.currentTimeMillis())
                        },
                        "$open offen",
                        "$done erledigt",
                    ).joinToString(" · "),
                    color = DuckDo.textTertiary,
                    fontSize = 12.sp,
                )
                ZettelLayout.NOTEBOOK -> {
                    Pill("$open offen", DuckDo.accent)
                    Pill("$done erledigt", DuckDo.done)
                }
                // A 120 dp track whose inner bar fills the done fraction: 2 of 5 entries fill 0.4,
                // or 48 dp; with no entries the fraction is 0 so nothing is divided by zero.
                ZettelLayout.PAPER -> Box(
                    Modifier.size(width = 120.dp, height = 4.dp).clip(CircleShape).background(DuckDo.ink(0.1f)),
                ) {
                    Box(
                        Modifier.fillMaxWidth(if (entries.isEmpty()) 0f else done / entries.size.toFloat())
                            .fillMaxHeight().background(DuckDo.done, CircleShape),
                    )
                }
            }
            // The backlink chip appears only when there are backlinks and toggles the panel below.
            if (backlinks.isNotEmpty()) {
                Chip("${backlinks.size} Verweise", active = showBacklinks) { showBacklinks = !showBacklinks }
            }
            // Each property becomes a chip that opens the property sheet for that entry.
            properties.forEach { entry ->
                Chip("${entry.key}: ${propertyLabel(entry)}") { dialog = EditorDialog.Property(entry) }
            }
        }

        // The panel is capped at 220 dp and scrolls beyond that.
        if (showBacklinks) {
            Column(
                Modifier.fillMaxWidth().heightIn(max = 220.dp).verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp),
            ) {
                // Tapping a backlink opens the linking note at the line that holds the link.
                backlinks.forEach { hit ->
                    Column(
                        Modifier.fillMaxWidth().padding(vertical = 3.dp)
                            .background(DuckDo.surface, RoundedCornerShape(12.dp))
                            .clip(RoundedCornerShape(12.dp))
                            .clickable { onOpenNoteAtLine(hit.note.id, hit.lineIndex) }
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                    ) {
                        Text(hit.note.title, color = DuckDo.textTertiary, fontSize = 12.sp, maxLines = 1)
                        Text(
                            WikiLinks.displayText(hit.line.trim()),
                            color = DuckDo.textPrimary,
                            fontSize = 14.sp,
                            maxLines = 2,
                        )
                    }
                }
            }
        }

        // The sheet modifier is appended after weight and fillMaxWidth, so padding and background
        // sit inside the space the editor gets.
        val sheet = when (layout) {
            ZettelLayout.COLUMN -> Modifier.padding(horizontal = 20.dp)
            ZettelLayout.NOTEBOOK -> Modifier.padding(horizontal = 12.dp)
                .background(DuckDo.surface, RoundedCornerShape(18.dp)).padding(16.dp)
            ZettelLayout.PAPER -> Modifier.padding(horizontal = 12.dp)
                .background(Color(0xFFFDFBF6), RoundedCornerShape(6.dp)).padding(18.dp)
        }
        // The factory runs once per view; update runs on recomposition and pushes the current
        // theme settings into the view.
        AndroidView(
            factory = { ctx ->
                ZettelEditText(ctx).apply {
                    // The text comes from the note store, not from saved view state.
                    isSaveEnabled = false
                    // Colours are set before the text so the first render uses them.
                    this.colors = colors
                    setTextSilently(body)
                    // Updates body for the counts, saves at once, and records the new file time so
                    // the reload effect treats this write as already seen.
                    onTextEdited = { text ->
                        body = text
                        vm.writeBody(noteId, text)
                        seen = vm.noteModified(noteId)
                    }
                    onSlashQuery = { slash = it }
                    onPickTemplate = { dialog = EditorDialog.Template }
                    // Links that resolveLink cannot resolve do nothing on tap.
                    onOpenLink = { target -> vm.resolveLink(target)?.let(onOpenNote) }
                    onOpenTag = { tag -> onSearch("#$tag") }
                    // Uses the same resolution as onOpenLink, so a link the view treats as
                    // existing is one that can be opened.
                    linkExists = { vm.resolveLink(it) != null }
                    attachmentBitmap = vm::attachmentBitmap
                    onSwipeHome = onBack
                    // The line counts the whole note; the editor holds the body only.
                    initialLine?.let { scrollToLine(vm.bodyLine(noteId, it)) }
                    // Assigned last, so the rest of the screen sees the view only after it is
                    // fully configured.
                    editor = this
                }
            },
            modifier = Modifier.weight(1f).fillMaxWidth().then(sheet),
            update = {
                // Each colour change redraws every span, so it is set only when it differs.
                if (it.colors != colors) it.colors = colors
                it.typeface = font.typeface(it.context)
                it.baseTextSize = fontSize.toFloat()
                it.setLineSpacing(0f, DuckDo.lineSpacing)
                // The setting counts points; a TextView counts ems of the text size.
                it.letterSpacing = DuckDo.letterSpacing / fontSize
                it.viewOnly = viewOnly
                it.zoom = if (viewOnly) DuckDo.viewZoom else 1f
                it.formatPill = DuckDo.showFormatPill
                it.markerMode = if (layout == ZettelLayout.PAPER) ZettelEditText.MarkerMode.CIRCLES
                else ZettelEditText.MarkerMode.GLYPH
            },
        )

        // Suggestions show only for a non-null query with at least one match; a tap lets the
        // editor apply the command.
        slash?.let { query ->
            val commands = SlashCommands.suggestions(query)
            if (commands.isNotEmpty()) ChipRow {
                commands.forEach { c -> Chip("/${c.name} · ${c.detail}") { editor?.applySlash(c.name) } }
            }
        }

        // The bar is hidden in view-only mode or when the setting turns it off.
        if (DuckDo.showMarkerBar && !viewOnly) {
            // markerSet is null before the view exists, and the keys then fall back to default
            // glyphs.
            val set = editor?.markerSet
            ChipRow {
                HeaderKey(set?.bullet ?: "→", "Marker wechseln") { editor?.cycleMarker() }
                HeaderKey(set?.question ?: "?", "Frage") { editor?.toggle(MarkerRole.QUESTION) }
                HeaderKey(set?.important ?: "!!", "Wichtig") { editor?.toggle(MarkerRole.IMPORTANT) }
                HeaderKey(set?.done ?: "✓", "Erledigt") { editor?.toggle(MarkerRole.DONE) }
                HeaderKey("#", "Überschrift") { editor?.cycleHeading() }
                HeaderKey("⇤", "Ausrücken") { editor?.outdent() }
                HeaderKey("⇥", "Einrücken") { editor?.indent() }
                HeaderKey("[[", "Verlinken") { linking = true }
                HeaderKey("✎", "Handschrift") { drawing = true }
            }
        }
    }

    // Every branch sets dialog back to null when it closes, which removes the sheet.
    when (val d = dialog) {
        is EditorDialog.Property -> PropertySheet(
            entry = d.entry,
            onDismiss = { dialog = null },
            onSave = { key, value -> vm.setProperty(noteId, key, value); dialog = null },
            onRemove = { key -> vm.removeProperty(noteId, key); dialog = null },
        )
        // The sheet closes and the new page opens only when createSubpage returns an id; otherwise
        // it stays open and shows state.message.
        EditorDialog.NewSubpage -> SubpageSheet(
            templates = state.templates,
            message = state.message,
            onDismiss = { dialog = null },
            onCreate = { name, template ->
                vm.createSubpage(noteId, name, template)?.let {
                    dialog = null
                    onOpenNote(it)
                }
            },
        )
        // With no templates only the hint shows; picking one inserts its block when
        // templateForInsert returns one.
        EditorDialog.Template -> EditorSheet("Vorlage einfügen", onDismiss = { dialog = null }) {
            if (state.templates.isEmpty()) Hint("Keine Vorlagen — sie kommen vom Mac.")
            state.templates.forEach { t ->
                PickRow(t.displayName) {
                    vm.templateForInsert(noteId, t.id)?.let { editor?.insertBlock(it) }
                    // Bumped even if nothing was inserted, so the property chips re-read the note
                    // and show merged properties.
                    propertyVersion++
                    dialog = null
                }
            }
        }
        null -> Unit
    }

    // A picked title is written as [[title]] over the current selection, or at the caret when
    // nothing is selected.
    if (linking) LinkPicker(
        vm = vm,
        onDismiss = { linking = false },
        onPick = { title ->
            linking = false
            editor?.let { e ->
                val text = e.text ?: return@let
                // Both ends are ordered and clamped into the text, so start 10 and end 4 replace
                // characters 4 to 10, and to is never below from.
                val from = minOf(e.selectionStart, e.selectionEnd).coerceIn(0, text.length)
                val to = maxOf(e.selectionStart, e.selectionEnd).coerceIn(from, text.length)
                text.replace(from, to, "[[$title]]")
            }
        },
    )

    // The sheet closes after insert whether or not saveHandwriting returned a block.
    if (drawing) HandwritingSheet(
        onCancel = { drawing = false },
        onInsert = { png ->
            vm.saveHandwriting(png)?.let { editor?.insertBlock(it) }
            drawing = false
        },
    )
}

/** Der Wert einer Eigenschaft; Datumswerte als deutsches Datum. */
private fun propertyLabel(entry: Frontmatter.Entry): String {
    // Items are joined with ", " like in the property sheet; if the joined text parses as a date,
    // its label is shown instead.
    val text = entry.value.items.joinToString(", ")
    return PropertyDates.parse(text)?.let(PropertyDates::label) ?: text
}

/** Eigenschaft setzen, ändern oder entfernen; Listen werden mit Kommas geschrieben. */
@Composable
private fun PropertySheet(
    entry: Frontmatter.Entry?,
    onDismiss: () -> Unit,
    onSave: (String, Frontmatter.Value) -> Unit,
    onRemove: (String) -> Unit,
) {
    // Key and value are seeded from the entry only when the sheet is first composed.
    var key by remember { mutableStateOf(entry?.key.orEmpty()) }
    var value by remember { mutableStateOf(entry?.value?.items.orEmpty().joinToString(", ")) }
    // Parsed on every recomposition, so the date hint follows the value as it is typed.
    val date = PropertyDates.parse(value)
    // A null confirm label while the key is blank disables saving; an existing list value is saved
    // as comma-split, trimmed, non-empty items ("a, , b " gives a and b), anything else as one
    // trimmed text.
    EditorSheet(
        entry?.key ?: "Neue Eigenschaft",
        onDismiss = onDismiss,
        confirm = "Speichern".takeIf { key.isNotBlank() },
        onConfirm = {
            val items = value.split(',').map { it.trim() }.filter { it.isNotEmpty() }
            onSave(
                key.trim(),
                if (entry?.value is Frontmatter.Value.Items) Frontmatter.Value.Items(items)
                else Frontmatter.Value.Text(value.trim()),
            )
        },
    ) {
        // The name field is shown only for a new property; an existing key cannot be renamed here.
        if (entry == null) Field(key, "Name", onChange = { key = it })
        // The field hint asks for a date only when the key is a date key.
        Field(value, if (PropertyDates.isDateKey(key)) "Datum, z. B. 2026-06-12" else "Wert", onChange = { value = it })
        date?.let { Hint(PropertyDates.label(it)) }
        // Removing is offered only for an existing property.
        if (entry != null) PickRow("Entfernen", DuckDo.accent) { onRemove(entry.key) }
    }
}

/** Neue Unterseite: Name und wahlweise eine Vorlage. */
@Composable
private fun SubpageSheet(
    templates: List<NoteRow>,
    message: String?,
    onDismiss: () -> Unit,
    onCreate: (String, String?) -> Unit,
) {
    var name by remember { mutableStateOf("") }
    // Null means no template; the selected row is drawn in the accent colour.
    var template by remember { mutableStateOf<String?>(null) }
    EditorSheet(
        "Neue Unterseite",
        onDismiss = onDismiss,
        confirm = "Anlegen".takeIf { name.isNotBlank() },
        onConfirm = { onCreate(name, template) },
    ) {
        Field(name, "Name", onChange = { name = it })
        message?.let { Hint(it) }
        PickRow("Ohne Vorlage", if (template == null) DuckDo.accent else DuckDo.textPrimary) { template = null }
        templates.forEach { t ->
            PickRow(t.displayName, if (template == t.id) DuckDo.accent else DuckDo.textPrimary) { template = t.id }
        }
    }
}

/** Notiz-Auswahl für einen [[Verweis]]: zuletzt bearbeitete, sonst unscharf gesucht. */
@Composable
private fun LinkPicker(vm: AppViewModel, onDismiss: () -> Unit, onPick: (String) -> Unit) {
    var query by remember { mutableStateOf("") }
    // The search re-runs on every query change; a pick passes the note's title, not its id.
    val notes = remember(query) { vm.findNotes(query) }
    EditorSheet("Verlinken", onDismiss = onDismiss) {
        Field(query, "Notiz suchen …", onChange = { query = it })
        notes.forEach { n -> PickRow(n.title) { onPick(n.title) } }
    }
}

/** Ein Dialog als Karte: Kopf mit Abbrechen · Titel · Bestätigen, darunter der Inhalt. */
@Composable
private fun EditorSheet(
    title: String,
    onDismiss: () -> Unit,
    confirm: String? = null,
    onConfirm: () -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    // Tapping outside or pressing back also calls onDismiss.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier.fillMaxWidth().heightIn(max = 520.dp)
                .background(DuckDo.surface, RoundedCornerShape(22.dp))
                .padding(16.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Abbrechen",
                    color = DuckDo.textSecondary,
                    modifier = Modifier.clickable(onClick = onDismiss).padding(8.dp),
                )
                Spacer(Modifier.weight(1f))
                Text(title, color = DuckDo.textPrimary, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.weight(1f))
                // With no confirm label the text is empty and its click is disabled.
                Text(
                    confirm.orEmpty(),
                    color = DuckDo.accent,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.clickable(enabled = confirm != null, onClick = onConfirm).padding(8.dp),
                )
            }
            Spacer(Modifier.height(8.dp))
            // The content scrolls inside the card's 520 dp height cap.
            Column(Modifier.verticalScroll(rememberScrollState()), content = content)
        }
    }
}

/** Das Eingabefeld der Einstellungen, mit Abstand für die Dialoge. */
@Composable
private fun Field(value: String, hint: String, onChange: (String) -> Unit) =
    InputField(value, onChange, hint, Modifier.padding(vertical = 4.dp))

@Composable
private fun Hint(text: String) {
    Text(text, color = DuckDo.textTertiary, fontSize = 13.sp, modifier = Modifier.padding(vertical = 6.dp))
}

@Composable
private fun PickRow(text: String, color: Color = DuckDo.textPrimary, onClick: () -> Unit) {
    Text(
        text,
        color = color,
        fontSize = 15.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
            .clickable(onClick = onClick).padding(horizontal = 8.dp, vertical = 11.dp),
    )
}

/** Eine waagrecht scrollende Zeile aus Chips oder Tasten. */
@Composable
private fun ChipRow(content: @Composable () -> Unit) {
    // Horizontal scrolling keeps long rows on one line instead of wrapping.
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) { content() }
}

@Composable
private fun Chip(text: String, active: Boolean = false, onClick: () -> Unit) {
    Text(
        text,
        color = if (active) DuckDo.accent else DuckDo.textSecondary,
        fontSize = 13.sp,
        maxLines = 1,
        modifier = Modifier.clip(RoundedCornerShape(10.dp))
            .background(if (active) DuckDo.accent.copy(alpha = 0.14f) else DuckDo.ink(0.05f))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
    )
}

@Composable
private fun Pill(text: String, color: Color) {
    Text(
        text,
        color = color,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.background(color.copy(alpha = 0.14f), CircleShape)
            .padding(horizontal = 10.dp, vertical = 4.dp),
    )
}

/** Runde Taste mit einem Zeichen; die Beschreibung liest der Screenreader vor. */
@Composable
private fun HeaderKey(
    glyph: String,
    description: String,
    enabled: Boolean = true,
    active: Boolean = false,
    onClick: () -> Unit,
) {
    // When enabled is false taps are ignored; the semantics description is what screen readers
    // announce for the glyph.
    Box(
        Modifier.size(38.dp).clip(CircleShape)
            .clickable(enabled = enabled, onClick = onClick)
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            glyph,
            color = when {
                // A disabled key is dimmed even when it is active.
                !enabled -> DuckDo.ink(0.15f)
                active -> DuckDo.accent
                else -> DuckDo.textSecondary
            },
            fontSize = 18.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}
