package de.aldevo.duckdo.mobile.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.aldevo.duckdo.mobile.ui.NoteRow
import de.aldevo.duckdo.mobile.ui.theme.DuckDo

// Recent-notes section of the home screen: a small label above a horizontally
// scrolling row of tappable note chips.
@Composable
private fun RecentRow(rows: List<NoteRow>, onOpen: (String) -> Unit) {
    // With an empty list the label still shows above an empty row.
    Column(Modifier.padding(bottom = 14.dp)) {
        Text(
            text = "ZULETZT",
            modifier = Modifier.padding(start = 24.dp, bottom = 8.dp),
            color = DuckDo.textSecondary,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 1.4.sp,
        )
        // Padding comes after horizontalScroll, so it sits inside the scrolled content: the first
        // and last chips start 20dp in, but chips scroll right to the screen edges.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Clip comes before background and clickable, so both the fill and the touch ripple
            // follow the rounded corners. Padding comes last, so the whole chip is tappable. Each
            // tap passes row.id, not the name.
            rows.forEach { row ->
                Text(
                    row.displayName,
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(DuckDo.surface)
                        .border(1.dp, DuckDo.ink(0.06f), RoundedCornerShape(12.dp))
                        .clickable { onOpen(row.id) }
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    color = DuckDo.textPrimary,
                    fontSize = 14.sp,
                    maxLines = 1,
                )
            }
        }
    }
}
