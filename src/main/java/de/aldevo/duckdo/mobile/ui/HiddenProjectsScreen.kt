/*
 * Shows the notes hidden on this device as a list of cards, each with a button that passes the
 * note's id to onShow, under a header whose back action calls onBack. When state.hiddenNotes is
 * empty, one explanatory text item stands in for the list. The screen keeps no state of its own
 * and draws whatever UiState it receives, so a row goes away only once the caller's new state no
 * longer lists it.
 */
package de.aldevo.duckdo.mobile.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.aldevo.duckdo.mobile.ui.theme.DuckDo
import de.aldevo.duckdo.mobile.ui.tools.cardBackground

/** Die auf diesem Gerät ausgeblendeten Projekte; jedes lässt sich wieder einblenden. */
@Composable
fun HiddenProjectsScreen(
    state: UiState,
    onShow: (String) -> Unit,
    onBack: () -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        ScreenHeader("Ausgeblendet", "‹ Einstellungen", onBack)
        LazyColumn(
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 44.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The hint is an extra item next to items() rather than a replacement, because items()
            // over an empty list emits nothing.
            if (state.hiddenNotes.isEmpty()) {
                item {
                    Text(
                        "Keine ausgeblendeten Projekte. Auf der Startseite blendet langes Tippen auf " +
                            "ein Projekt es aus.",
                        color = DuckDo.textSecondary,
                        fontSize = 14.sp,
                    )
                }
            }
            // Keying by id lets LazyColumn keep each row's identity when another row leaves the
            // list; LazyColumn requires these keys to be unique.
            items(state.hiddenNotes, key = { it.id }) { row ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .cardBackground()
                        .padding(start = 16.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) gives the name all the width the button leaves, and maxLines = 1
                    // keeps every card one line high.
                    Text(row.displayName, Modifier.weight(1f), color = DuckDo.textPrimary, fontSize = 15.sp,
                        maxLines = 1)
                    // Only the id is passed; removing the row depends on onShow leading to a new
                    // state.
                    TextButton(onClick = { onShow(row.id) }) { Text("Einblenden", color = DuckDo.accent) }
                }
            }
        }
    }
}
