/*
 * Sky painting as a Modifier: the four layers are drawn in order behind the content, so each
 * covers the previous one and the composable's own content stays on top. The outline stroke is
 * density pixels wide, which is 1dp.
 */
package de.aldevo.duckdo.mobile.ui.home

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import de.aldevo.duckdo.mobile.core.SkyGradient
import kotlin.math.max

/**
 * Zeichnet den Tageshimmel per `drawBehind`: vertikaler Farbverlauf nach
 * Tageszeit aus [SkyGradient], Sonnen- oder Sternenakzent, seitliche
 * Verdunkelung und ein dezenter heller Rand.
 */
fun Modifier.skyBackground(epochMillis: Long): Modifier = drawBehind {
    // Every later lookup takes this hour rather than the raw timestamp.
    val hour = SkyGradient.hourOf(epochMillis)
    val (top, bottom) = SkyGradient.colors(hour)

    // 1. Vertikaler Farbverlauf.
    drawRect(
        brush = Brush.verticalGradient(
            colors = listOf(
                top.toColor(),
                bottom.toColor(),
            ),
        ),
    )

    // 2. Akzent. Sonne (dezenter Glow), sonst Sterne.
    val sun = SkyGradient.sunPosition(hour)
    // A null sun position selects the star branch instead of the glow.
    if (sun != null) {
        // The radius is 55% of the longer side, e.g. 550 for a 1000×400 box, so the glow reaches
        // past the edges. Its outer colour has alpha 0, so it fades out toward the rim.
        val sunRadius = max(size.width, size.height) * 0.55f
        // The sun position is given as fractions of the box and is scaled here to pixels.
        val sunCenter = Offset(sun.first * size.width, sun.second * size.height)
        drawCircle(
            brush = Brush.radialGradient(
                colors = listOf(
                    Color(1f, 0.95f, 0.78f, 0.85f),
                    Color(1f, 0.88f, 0.60f, 0f),
                ),
                center = sunCenter,
                radius = sunRadius,
            ),
            radius = sunRadius,
            center = sunCenter,
        )
    } else {
        // Star looks repeat in a fixed pattern instead of being random. Even indices are brighter,
        // and every third index is larger: star 0 is bright and 2.5dp, star 1 faint and 1.5dp,
        // star 3 faint and 2.5dp.
        SkyGradient.stars.forEachIndexed { i, star ->
            drawCircle(
                color = Color.White.copy(alpha = if (i % 2 == 0) 0.7f else 0.4f),
                radius = (if (i % 3 == 0) 2.5f else 1.5f) * density,
                center = Offset(star.first * size.width, star.second * size.height),
            )
        }
    }

    // 3. Seitliche Verdunkelung von links.
    drawRect(
        brush = Brush.horizontalGradient(
            colors = listOf(Color.Black.copy(alpha = 0.30f), Color.Transparent),
            startX = 0f,
            endX = size.width * 0.7f,
        ),
    )

    // 4. Dezenter heller Rand.
    drawRect(
        color = Color.White.copy(alpha = 0.18f),
        style = Stroke(width = density),
    )
}

/**
 * Builds a Compose Color from the RGB triple, with full opacity.
 */
private fun SkyGradient.RGB.toColor(): Color = Color(r, g, b)
