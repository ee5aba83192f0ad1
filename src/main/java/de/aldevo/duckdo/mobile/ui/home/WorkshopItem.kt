/*
 * Renders one lazy-list row as a clickable rounded card leading to the workshop. The constructor
 * captures the callback and the UiState, and the composable invoke reads state.tools.size when
 * composed and lays out label, count and chevron in one Row.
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
 * Workshop card: an opaque surface card with the "Werkstatt" label, the
 * tool count and a chevron. Clicking it calls [onWorkshop].
 */
internal class WorkshopItem(
    private val onWorkshop: () -> Unit,
    private val state: UiState,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // The outer paddings act as a margin, here 12dp below the card, before background and
        // border paint the 16dp shape; clip comes before clickable so the ripple respects the
        // corners, and the final padding insets the content.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp)
                    .padding(bottom = 12.dp)
                    .background(DuckDo.surface, RoundedCornerShape(16.dp))
                    .border(1.dp, DuckDo.ink(0.06f), RoundedCornerShape(16.dp))
                    .clip(RoundedCornerShape(16.dp))
                    .clickable(onClick = onWorkshop)
                    .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                text = "Werkstatt",
                color = DuckDo.textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The weighted spacer takes the remaining width, pushing count and chevron to the
            // right edge.
            Spacer(Modifier.weight(1f))
            // There is no zero check here, so an empty tools list still shows "0", then the 8dp
            // gap and chevron.
            Text(
                text = state.tools.size.toString(),
                color = DuckDo.textSecondary,
                fontSize = 14.sp,
            )
            Spacer(Modifier.width(8.dp))
            Chevron()
        }
    }
}
