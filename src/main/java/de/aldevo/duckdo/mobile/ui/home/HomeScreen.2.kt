package de.aldevo.duckdo.mobile.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.aldevo.duckdo.mobile.core.DueItems
import de.aldevo.duckdo.mobile.ui.theme.DuckDo

// Three taps on the duck within 1.2 s of each other open the screensaver.
private fun onDuckLogoTap(
    duckTaps: MutableIntState,
    lastTap: MutableLongState,
    onScreensaver: () -> Unit,
) {
    val now = System.currentTimeMillis()
    // The gap is measured from the previous tap, not the first one, and a gap over 1200 ms
    // restarts the count at 1. For example, taps at 0, 1000 and 2100 ms open the screensaver.
    duckTaps.intValue = if (now - lastTap.longValue <= 1200) duckTaps.intValue + 1 else 1
    lastTap.longValue = now
    if (duckTaps.intValue >= 3) {
        // Resetting to 0 means the next trigger needs three fresh taps.
        duckTaps.intValue = 0
        onScreensaver()
    }
}

@Composable
private fun DueCard(
    items: List<DueItems.Item>,
    onOpen: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(20.dp)
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .background(DuckDo.surface, shape)
                .border(1.dp, DuckDo.ink(0.06f), shape)
                .clip(shape)
                .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("FÄLLIG", color = DuckDo.textSecondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.4.sp)
        Spacer(Modifier.height(6.dp))
        // Only the first six items appear, in the order given. The rest are not shown.
        for (item in items.take(6)) {
            val d = item.daysLeft
            val rel =
                when {
                    // A daysLeft of -3 gives "seit 3 Tagen", and anything from 2 up falls to the
                    // else branch.
                    d < -1 -> "seit ${-d} Tagen"
                    d == -1L -> "seit gestern"
                    d == 0L -> "heute"
                    d == 1L -> "morgen"
                    else -> "in $d Tagen"
                }
            // Clipping before clickable keeps the ripple inside the rounded corners. Padding after
            // clickable makes the padded area tappable too.
            Row(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { onOpen(item.noteId) }
                    .padding(horizontal = 4.dp, vertical = 7.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(item.title, modifier = Modifier.weight(1f), color = DuckDo.textPrimary, fontSize = 15.sp, maxLines = 1)
                // Overdue items use the accent colour, and both overdue and today's items are
                // bold.
                Text(
                    rel,
                    color = if (d < 0) DuckDo.accent else DuckDo.textSecondary,
                    fontSize = 13.sp,
                    fontWeight = if (d <= 0) FontWeight.SemiBold else FontWeight.Normal,
                )
            }
        }
    }
}
