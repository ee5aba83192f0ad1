/*
 * Renders one lazy-list row as a clickable rounded card that leads to all notes. The constructor
 * captures the callback and the UiState, and the composable invoke reads state.notes.size when
 * composed to decide whether a count appears between label and chevron.
 */
package de.aldevo.duckdo.mobile.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.aldevo.duckdo.mobile.ui.Chevron
import de.aldevo.duckdo.mobile.ui.UiState
import de.aldevo.duckdo.mobile.ui.theme.DuckDo

@Suppress("FunctionName", "ktlint:standard:match-rule-ordering")
/**
 * "Alle Zettel" card: an opaque surface card with the label, the note
 * count (only when there are notes) and a chevron. Clicking it calls [onAllNotes].
 */
internal class AllNotesItem(
    private val onAllNotes: () -> Unit,
    private val state: UiState,
) {
    /**
     * Being a member extension on LazyItemScope, this can only be called inside a lazy item with
     * this instance also in scope; the body does not use the scope itself.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        // Modifier order matters: the first paddings form an outer margin, background and border
        // paint the 16dp card, clip precedes clickable so the ripple stays inside the rounded
        // corners, and the last padding insets the content.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp)
                    .padding(top = 2.dp)
                    .background(DuckDo.surface, RoundedCornerShape(16.dp))
                    .border(1.dp, DuckDo.ink(0.06f), RoundedCornerShape(16.dp))
                    .clip(RoundedCornerShape(16.dp))
                    .clickable(onClick = onAllNotes)
                    .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                text = "Alle Zettel",
                color = DuckDo.textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The weighted spacer absorbs all leftover width, pushing count and chevron to the
            // right edge.
            Spacer(Modifier.weight(1f))
            val count = state.notes.size
            // With zero notes both the count and its 8dp gap are skipped; with three notes the row
            // ends "3", 8dp gap, chevron.
            if (count > 0) {
                Text(
                    text = count.toString(),
                    color = DuckDo.textSecondary,
                    fontSize = 14.sp,
                )
                Spacer(Modifier.width(8.dp))
            }
            Chevron()
        }
    }
}
