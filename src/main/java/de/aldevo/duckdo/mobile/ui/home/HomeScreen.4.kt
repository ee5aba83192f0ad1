package de.aldevo.duckdo.mobile.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.aldevo.duckdo.mobile.ui.theme.DuckDo
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Willkommenskarte mit Tageszeit-Begruessung, Datum und einer kurzen
 * Zusammenfassung der offenen und erledigten Eintraege. Volle Breite,
 * Himmel-Hintergrund abhaengig vom Zeitpunkt.
 */
@Composable
private fun WelcomeCard(openCount: Int, doneCount: Int, modifier: Modifier = Modifier) {
    // Captured once per composition, so the date and sky background stay fixed while the card
    // remains composed, even across midnight.
    val now = remember { System.currentTimeMillis() }
    // leer → nur die Tageszeit-Begruessung; mit Namen → Begruessung plus Name.
    val name = DuckDo.greetingName
    // Recomputed only when the name changes; the hour is read from the clock at that moment, not
    // from now.
    val greeting = remember(name) {
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        val timePhrase = when (hour) {
            in 5..10 -> "Guten Morgen"
            in 11..17 -> "Hallo"
            in 18..23 -> "Guten Abend"
            else -> "Gute Nacht" // 0-4, von Mitternacht bis vor Sonnenaufgang
        }
        // Trimming makes a whitespace-only name fall back to the bare time phrase.
        val clean = DuckDo.greetingName.trim()
        if (clean.isEmpty()) timePhrase else "$timePhrase $clean"
    }
    val date = remember {
        // Locale.GERMANY forces German weekday and month names whatever the device locale.
        SimpleDateFormat("EEEE, d. MMMM", Locale.GERMANY).format(Date(now))
    }
    // The both-zero case must come first, or an empty list would read "Alles erledigt · 0
    // abgehakt".
    val summary = when {
        openCount == 0 && doneCount == 0 -> "Noch nichts auf dem Zettel."
        openCount == 0 -> "Alles erledigt \u00b7 $doneCount abgehakt"
        else -> "$openCount offen \u00b7 $doneCount erledigt"
    }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .skyBackground(now)
            .padding(horizontal = 18.dp, vertical = 18.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
            Text(greeting, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Text("$date \u00b7 $summary", color = Color.White.copy(alpha = 0.85f), fontSize = 14.sp)
        }
    }
}
