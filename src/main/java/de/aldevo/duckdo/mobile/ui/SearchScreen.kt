/*
 * Renders a full-text search screen in which one single-line query field drives two view-model
 * lookups: note matches via findNotes and content hits via search. Both lookups are recomputed
 * only when the query or the state's indexVersion changes. The results fill one lazy list in
 * sections: up to 8 matching notes (left out for queries starting with "#"), then up to 150
 * content hits with the full count in their label, or a no-result message. While the query is
 * blank, the list instead shows a tag cloud whose chips write "#tag" back into the query. Opening
 * a note passes line -1, and opening a hit passes the hit's line index.
 */
package de.aldevo.duckdo.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.aldevo.duckdo.mobile.core.IndexedNote
import de.aldevo.duckdo.mobile.core.NoteHit
import de.aldevo.duckdo.mobile.core.NoteKind
import de.aldevo.duckdo.mobile.core.TagCount
import de.aldevo.duckdo.mobile.core.WikiLinks
import de.aldevo.duckdo.mobile.ui.theme.DuckDo

/** Volltextsuche: passende Notizen zuerst, dann Inhaltstreffer (mit Treffer-Zeile). */
@Composable
fun SearchScreen(
    vm: AppViewModel,
    state: UiState,
    initialQuery: String,
    onOpen: (String, Int) -> Unit,
    onBack: () -> Unit,
) {
    // rememberSaveable keeps typed text across recreation, so initialQuery only seeds the first
    // composition; later changes to that parameter do not replace the query.
    var query by rememberSaveable { mutableStateOf(initialQuery) }
    val focus = remember { FocusRequester() }
    // Keyed on Unit, this runs once when the screen enters composition, so the keyboard is
    // summoned only when no query was preset.
    LaunchedEffect(Unit) {
        if (initialQuery.isEmpty()) focus.requestFocus()
    }

    // indexVersion is part of every remember key, so the lists are rebuilt after an index change
    // even when the query text stays the same; findNotes is still called for a blank query, while
    // hits short-circuit to an empty list.
    val v = state.indexVersion
    val notes = remember(query, v) { vm.findNotes(query) }
    val hits = remember(query, v) { if (query.isBlank()) emptyList() else vm.search(query) }
    // Tags do not depend on the query, only on the index version.
    val tags = remember(v) { vm.allTags() }

    Column(Modifier.fillMaxSize().imePadding()) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "‹",
                color = DuckDo.accent,
                fontSize = 22.sp,
                modifier = Modifier.clickable(onClick = onBack).padding(horizontal = 10.dp),
            )
            BasicTextField(
                value = query,
                onValueChange = { query = it.replace("\n", "") },
                singleLine = true,
                textStyle = TextStyle(color = DuckDo.textPrimary, fontSize = 17.sp),
                cursorBrush = SolidColor(DuckDo.accent),
                modifier = Modifier.weight(1f).focusRequester(focus),
                decorationBox = { inner ->
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .background(DuckDo.surfaceInset, RoundedCornerShape(12.dp))
                            .padding(horizontal = 14.dp, vertical = 11.dp),
                    ) {
                        // The placeholder sits under the inner field in the Box and is only drawn
                        // while the query is empty.
                        if (query.isEmpty()) {
                            Text("Notiz, Text oder #tag …", color = DuckDo.textTertiary, fontSize = 17.sp)
                        }
                        inner()
                    }
                },
            )
        }
        LazyColumn(contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 40.dp)) {
            // Only the first 8 note matches are shown, and the section is skipped for "#" queries
            // so tag searches show content hits only.
            if (notes.isNotEmpty() && !query.startsWith("#")) {
                item { Label("NOTIZEN") }
                items(notes.take(8), key = { "n-${it.id}" }) { n -> NoteRow(n) { onOpen(n.id, -1) } }
            }
            // The "Keine Treffer" branch needs both a non-blank query and no note matches; a blank
            // query shows neither hits nor the message.
            if (hits.isNotEmpty()) {
                item { Label("TREFFER (${hits.size})") }
                // Keys combine note id and line index, so hits on different lines of the same note
                // get distinct keys; the label counts all hits, though at most 150 are rendered.
                items(hits.take(150), key = { "h-${it.note.id}:${it.lineIndex}" }) { h -> HitRow(h, onOpen) }
            } else if (query.isNotBlank() && notes.isEmpty()) {
                item {
                    Text(
                        "Keine Treffer",
                        color = DuckDo.textTertiary,
                        fontSize = 15.sp,
                        modifier = Modifier.padding(top = 30.dp).fillMaxWidth(),
                    )
                }
            }
            if (query.isBlank() && tags.isNotEmpty()) {
                item { Label("BELIEBTE TAGS") }
                // A tap replaces the query with "#name", which makes it non-blank and hides this
                // cloud on the next recomposition.
                item { TagCloud(tags, selected = query) { t -> query = "#$t" } }
            }
        }
    }
}

/** A small uppercase section label; the sub-screens use it too. */
@Composable
internal fun Label(text: String) {
    Text(
        text,
        color = DuckDo.textSecondary,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 1.4.sp,
        modifier = Modifier.padding(start = 6.dp, top = 14.dp, bottom = 6.dp),
    )
}

/**
 * Shows one content hit as the note title above a snippet of at most three lines; a tap opens the
 * note at the hit's lineIndex.
 */
@Composable
private fun HitRow(hit: NoteHit, onOpen: (String, Int) -> Unit) {
    // lead is the number of leading whitespace characters; the hit range is measured on the
    // untrimmed line, so offsets into body must subtract it.
    val lead = hit.line.length - hit.line.trimStart().length
    val body = hit.line.trim()
    // Treffer-Range (lead-korrigiert) hervorheben; sonst Anzeigetext der getrimmten Zeile.
    val snippet = buildAnnotatedString {
        val r = hit.range
        val start = r?.start ?: -1
        val end = r?.end ?: -1
        // The highlight is used only when the range fits inside the trimmed text, e.g. line "  buy
        // milk" gives lead 2 and body "buy milk", and start 6, end 10 highlights body[4, 8) =
        // "milk" with "buy " before it.
        if (r != null && start >= lead && end <= lead + body.length) {
            append(body.substring(0, start - lead))
            withStyle(SpanStyle(color = DuckDo.accent, fontWeight = FontWeight.SemiBold)) {
                append(body.substring(start - lead, end - lead))
            }
            append(body.substring(end - lead))
        } else {
            // Without a usable range the line is passed through WikiLinks.displayText and shown
            // without emphasis, whereas the highlighted branch shows body as stored.
            append(WikiLinks.displayText(body))
        }
    }
    Column(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp)
            .background(DuckDo.surface, RoundedCornerShape(12.dp))
            .border(1.dp, DuckDo.ink(0.05f), RoundedCornerShape(12.dp))
            .clip(RoundedCornerShape(12.dp))
            .clickable { onOpen(hit.note.id, hit.lineIndex) }
            .padding(horizontal = 12.dp, vertical = 9.dp),
    ) {
        // The note title sits above the snippet in a smaller, tertiary colour, clipped to one
        // line.
        Text(hit.note.title, color = DuckDo.textTertiary, fontSize = 12.sp, maxLines = 1)
        Spacer(Modifier.padding(1.dp))
        Text(snippet, color = DuckDo.textPrimary, fontSize = 14.sp, maxLines = 3)
    }
}

/** One matching note: its title and what kind of note it is. */
@Composable
private fun NoteRow(note: IndexedNote, onClick: () -> Unit) {
    // The title takes the remaining width via weight, so the kind label stays right-aligned and
    // visible even for long titles.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp)
            .background(DuckDo.surface, RoundedCornerShape(12.dp))
            .border(1.dp, DuckDo.ink(0.05f), RoundedCornerShape(12.dp))
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(note.title, color = DuckDo.textPrimary, fontSize = 15.sp, maxLines = 1, modifier = Modifier.weight(1f))
        Text(kindLabel(note.source.kind), color = DuckDo.textTertiary, fontSize = 12.sp)
    }
}

/** The vault's tags as chips with their counts; a tap picks one. [selected] is the query. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun TagCloud(tags: List<TagCount>, selected: String, onPick: (String) -> Unit) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // A chip counts as active only when the query equals "#name" exactly, the same form onPick
        // writes into the query.
        tags.forEach { tag ->
            val active = selected == "#${tag.name}"
            Text(
                "#${tag.name} ${tag.count}",
                color = if (active) DuckDo.accent else DuckDo.textSecondary,
                fontSize = 13.sp,
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(if (active) DuckDo.accent.copy(alpha = 0.15f) else DuckDo.surface)
                    .clickable { onPick(tag.name) }
                    .padding(horizontal = 10.dp, vertical = 5.dp),
            )
        }
    }
}

/**
 * The when covers the listed NoteKind values and maps each to the German label shown at the right
 * of a NoteRow.
 */
private fun kindLabel(k: NoteKind) = when (k) {
    NoteKind.DAILY -> "Tagesnotiz"
    NoteKind.PROJECT -> "Projekt"
    NoteKind.SUBPAGE -> "Unterseite"
    NoteKind.FILE -> "Datei"
    NoteKind.PAGE -> "Seite"
}
