/*
 * Lists the notes, each followed by its subpages, then the daily notes and templates under their
 * own labels, all in one LazyColumn; a tap on any entry passes its id to onOpenNote. Change times
 * come from noteModified and are formatted relative to `now`, which is captured once per index
 * version, so the labels stay fixed between recompositions and refresh when the index changes. The
 * header carries the duck logo that opens the screensaver, a back action to the home screen and
 * the conflict badge, and a message line sits below the list.
 */
package de.aldevo.duckdo.mobile.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.aldevo.duckdo.mobile.core.RelativeTime
import de.aldevo.duckdo.mobile.ui.home.ConflictBadge
import de.aldevo.duckdo.mobile.ui.home.DuckLogo
import de.aldevo.duckdo.mobile.ui.theme.DuckDo
import de.aldevo.duckdo.mobile.ui.tools.cardBackground

/**
 * Alle Zettel: die Notizen mit Vorschau und ihren Unterseiten, die Tagesnotizen und die Vorlagen.
 * Die Ente im Kopf öffnet wie auf Home nach drei Taps den Bildschirmschoner.
 */
@Composable
fun NoteListScreen(
    state: UiState,
    onOpenNote: (String) -> Unit,
    noteTitle: (String) -> String,
    onOpenConflicts: () -> Unit,
    noteModified: (String) -> Long,
    onOpenScreensaver: () -> Unit,
    onOpenHome: () -> Unit,
) {
    // A note changed 5 minutes before the last index change keeps showing that age until the index
    // version changes again.
    val now = remember(state.indexVersion) { System.currentTimeMillis() }
    Column(Modifier.fillMaxSize()) {
        ScreenHeader(
            "Alle Zettel", "‹ Start", onOpenHome,
            leading = {
                DuckLogo(onOpenScreensaver)
                Spacer(Modifier.width(10.dp))
            },
            trailing = { ConflictBadge(state, onOpenConflicts) },
        )
        // weight(1f) gives the list the remaining height and leaves room for the message line
        // below.
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 44.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The hint appears only when there are neither notes nor dailies; templates alone do
            // not suppress it.
            if (state.notes.isEmpty() && state.dailies.isEmpty()) {
                item { Text("Noch keine Zettel — nach dem Koppeln kommen sie vom Mac.", color = DuckDo.textSecondary, fontSize = 14.sp) }
            }
            // Each note carries its sub-pages below it; subpages are keyed by their parent's id.
            items(state.notes, key = { it.id }) { row ->
                Column {
                    // Only regular notes show a preview and a relative change time.
                    NoteCard(row.displayName, row.preview, RelativeTime.german(noteModified(row.id), now)) {
                        onOpenNote(row.id)
                    }
                    // Subpages are looked up by the parent's id; a note with none adds nothing
                    // below its card.
                    state.subpages[row.id]?.forEach { sub ->
                        Text(
                            "↳ ${sub.displayName}",
                            color = DuckDo.textSecondary,
                            fontSize = 14.sp,
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { onOpenNote(sub.id) }
                                .padding(start = 20.dp, top = 8.dp, bottom = 4.dp),
                        )
                    }
                }
            }
            if (state.dailies.isNotEmpty()) {
                // The label keys are fixed strings and share the key space with note ids, and
                // LazyColumn keys must be unique.
                item(key = "dailies") { Label("TAGESNOTIZEN") }
                // Daily notes are titled through noteTitle(id) instead of a display name and carry
                // no preview or time.
                items(state.dailies, key = { it.id }) { row -> NoteCard(noteTitle(row.id), null, null) { onOpenNote(row.id) } }
            }
            if (state.templates.isNotEmpty()) {
                item(key = "templates") { Label("VORLAGEN") }
                items(state.templates, key = { it.id }) { row -> NoteCard(row.displayName, null, null) { onOpenNote(row.id) } }
            }
        }
        // Shows state.message under the list.
        MessageLine(state.message)
    }
}

/** One note as a card: its name, when it was last changed, and the first line of its text. */
@Composable
private fun NoteCard(title: String, preview: String?, changed: String?, onClick: () -> Unit) {
    // clickable comes after cardBackground and before padding, so the whole card including its
    // padding reacts to taps.
    Column(
        Modifier
            .fillMaxWidth()
            .cardBackground()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, Modifier.weight(1f), color = DuckDo.textPrimary, fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold, maxLines = 1)
            // The time appears only when changed is not null; dailies and templates pass null.
            changed?.let { Text(it, color = DuckDo.textTertiary, fontSize = 12.sp) }
        }
        preview?.let { Text(it, color = DuckDo.textSecondary, fontSize = 13.sp, maxLines = 2) }
    }
}
