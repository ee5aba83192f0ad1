/*
 * Composables for a screensaver that shows world clocks: ClockFace draws one city's time for the
 * instant and local zone its caller passes in, and PageDots marks which face is showing. ClockFace
 * has no timer of its own, so it only changes when it is recomposed with a new instant. It asks
 * WorldClocks for the display strings and the offset label. The private daySymbol helper turns the
 * numeric hour into a day-or-night glyph for the offset pill.
 */
package de.aldevo.duckdo.mobile.ui.screensaver

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.aldevo.duckdo.mobile.core.WorldClocks
import de.aldevo.duckdo.mobile.ui.theme.DuckDo
import java.time.Instant
import java.time.ZoneId

/**
 * One city rendered as a calm wall clock: an upper-case city name, a thin very
 * large time, a quiet date and a day/night glyph plus offset relative to the
 * user's own zone.
 */
@Composable
fun ClockFace(
    city: WorldClocks.City,
    at: Instant,
    localZone: ZoneId,
    modifier: Modifier = Modifier,
) {
    // Hour, minute, second and date strings come from one call at one instant, so the fields
    // always agree with each other.
    val parts = WorldClocks.parts(city.zone, at)
    // Computed from the same instant against the caller's zone, so the label describes this exact
    // moment.
    val offset = WorldClocks.offsetLabel(city.zone, at, localZone)
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = city.name.uppercase(),
            color = Color.White.copy(alpha = 0.72f),
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            letterSpacing = 6.sp,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(2.dp))
        Text(
            text = city.country,
            color = Color.White.copy(alpha = 0.34f),
            fontSize = 12.sp,
            letterSpacing = 1.sp,
        )

        Spacer(Modifier.height(18.dp))

        // hh:mm very large + a quiet seconds digit that turns it into a "clock".
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.Start) {
            // The tnum font feature selects tabular digits of equal width, so the large time keeps
            // its width as the digits change.
            Text(
                text = "${parts.hour}:${parts.minute}",
                color = Color.White,
                fontSize = 92.sp,
                fontWeight = FontWeight.Thin,
                style = TextStyle(fontFeatureSettings = "tnum"),
            )
            Spacer(Modifier.width(8.dp))
            // The row aligns its children by their bottom edges, so this 18dp bottom padding is
            // what lifts the small seconds up beside the 92sp time.
            Text(
                text = parts.second,
                modifier = Modifier.padding(bottom = 18.dp),
                color = DuckDo.accent,
                fontSize = 30.sp,
                fontWeight = FontWeight.Light,
                style = TextStyle(fontFeatureSettings = "tnum"),
            )
        }

        Spacer(Modifier.height(10.dp))

        Text(
            text = parts.date,
            color = Color.White.copy(alpha = 0.62f),
            fontSize = 16.sp,
            fontWeight = FontWeight.Light,
            textAlign = TextAlign.Center,
        )

        Spacer(Modifier.height(20.dp))

        // A single soft pill: day/night glyph · offset vs your zone.
        Row(
            modifier = Modifier
                .background(Color.White.copy(alpha = 0.10f), CircleShape)
                .padding(horizontal = 14.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Uses the numeric hour24 field, while the texts above show the formatted strings.
            Text(text = daySymbol(parts.hour24), fontSize = 13.sp)
            Text(
                text = offset,
                color = Color.White.copy(alpha = 0.75f),
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }
}

/** Barely-there page indicator: a short active sliver + quiet dots. */
@Composable
fun PageDots(count: Int, current: Int, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier,
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        // A count of zero or less draws nothing, and a current index outside 0 until count leaves
        // every dot inactive.
        repeat(count) { i ->
            val active = i == current
            // For example, count 3 and current 1 give widths of 6, 18 and 6dp plus two 7dp gaps,
            // so the row is 44dp wide.
            Box(
                modifier = Modifier
                    .height(6.dp)
                    .width(if (active) 18.dp else 6.dp)
                    .background(
                        Color.White.copy(alpha = if (active) 0.85f else 0.28f),
                        CircleShape,
                    ),
            )
        }
    }
}

/**
 * The when has no else branch and is used as a value, so every Sky value needs a glyph here or the
 * code will not compile.
 */
private fun daySymbol(hour: Int): String = when (WorldClocks.sky(hour)) {
    WorldClocks.Sky.NIGHT -> "🌙"
    WorldClocks.Sky.DAWN -> "🌅"
    WorldClocks.Sky.DAY -> "☀️"
    WorldClocks.Sky.DUSK -> "🌇"
}
