/*
 * Shows each open sync conflict as a card with only the lines where the phone's and the Mac's
 * texts differ, side by side, plus three buttons to choose an outcome. ConflictScreen lays out a
 * header and a lazy list of ConflictCard entries. Each ConflictCard computes its changed rows and
 * draws each side through DiffCell. A choice leaves through onResolve with the note id. The screen
 * holds no state of its own, so a card disappears only when the caller passes a list without that
 * conflict.
 */
package de.aldevo.duckdo.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.aldevo.duckdo.mobile.core.LineDiff
import de.aldevo.duckdo.mobile.core.RelativeTime
import de.aldevo.duckdo.mobile.data.SyncConflict
import de.aldevo.duckdo.mobile.sync.Resolution
import de.aldevo.duckdo.mobile.ui.theme.DuckDo
import de.aldevo.duckdo.mobile.ui.tools.cardBackground

/**
 * Sync-Konflikte: je Notiz die Fassung des Handys und die des Macs nebeneinander, nur die
 * abweichenden Zeilen, dann meine behalten, die des Macs oder beide.
 */
@Composable
fun ConflictScreen(
    conflicts: List<SyncConflict>,
    macName: String,
    onResolve: (String, Resolution) -> Unit,
    onBack: () -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        ScreenHeader("Konflikte", "‹ Start", onBack)
        LazyColumn(
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 44.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // With an empty list, the header still shows, followed by this single line.
            if (conflicts.isEmpty()) {
                item { Text("Keine offenen Konflikte.", color = DuckDo.textSecondary, fontSize = 14.sp) }
            }
            // Keyed by note id so each card keeps its remembered diff when other cards are
            // removed; Compose requires the ids in one list to be distinct.
            items(conflicts, key = { it.noteId }) { c -> ConflictCard(c, macName, onResolve) }
        }
    }
}

@Composable
private fun ConflictCard(c: SyncConflict, macName: String, onResolve: (String, Resolution) -> Unit) {
    // The phone's text is the left ("old") side, the Mac's the right; equal lines are left out.
    val rows = remember(c) {
        // remember(c) recomputes the diff only when a different conflict is passed, not on every
        // recomposition.
        LineDiff.sideBySide(c.localText, c.remoteText).filter { it.kind != LineDiff.RowKind.SAME }
    }
    Column(
        Modifier
            .fillMaxWidth()
            .cardBackground()
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(c.displayName, color = DuckDo.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        // The age is computed during composition, so it does not update by itself while the screen
        // stays open.
        Text(
            "Erkannt " + RelativeTime.german(c.detectedAt, System.currentTimeMillis()),
            color = DuckDo.textSecondary, fontSize = 13.sp,
        )
        // Both headings and both diff cells take weight 1, so the two columns always share the
        // width equally.
        Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Dieses Gerät", Modifier.weight(1f), color = DuckDo.textSecondary, fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold)
            Text(macName, Modifier.weight(1f), color = DuckDo.textSecondary, fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold)
        }
        rows.forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // A side whose text is null is drawn by DiffCell as an empty, untinted cell,
                // keeping the other side's line in place.
                DiffCell(row.leftNumber, row.left, DuckDo.accent, Modifier.weight(1f))
                DiffCell(row.rightNumber, row.right, DuckDo.question, Modifier.weight(1f))
            }
        }
        // The buttons scroll sideways because the middle label grows with the Mac's name.
        Row(Modifier.horizontalScroll(rememberScrollState())) {
            listOf(
                "Meine behalten" to Resolution.MINE,
                "$macName behalten" to Resolution.THEIRS,
                "Beide behalten" to Resolution.BOTH,
            ).forEach { (label, resolution) ->
                TextButton(onClick = { onResolve(c.noteId, resolution) }) {
                    Text(label, color = DuckDo.accent, fontSize = 13.sp)
                }
            }
        }
    }
}

/** One side of a changed row: its line number and text on a tint, or an empty cell. */
@Composable
private fun DiffCell(number: Int?, text: String?, tint: Color, modifier: Modifier) {
    // A filled cell shows its number, two spaces and the text, e.g. '12  Milk', on the tint at 12%
    // alpha; text longer than three lines is cut off.
    Text(
        if (text == null) "" else "$number  $text",
        modifier
            .background(if (text == null) Color.Transparent else tint.copy(alpha = 0.12f), RoundedCornerShape(6.dp))
            .padding(horizontal = 6.dp, vertical = 3.dp),
        color = DuckDo.textPrimary,
        fontSize = 13.sp,
        maxLines = 3,
    )
}
