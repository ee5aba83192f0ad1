package de.aldevo.duckdo.mobile.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Eine hex "rrggbb"-Zeichenkette (ohne "#") als voll deckende Compose-Color.
 */
internal fun hexColor(hex: String): Color = Color(hex.toLong(16) or 0xFF000000)

/**
 * Das Hintergrund-Fill des Fensters: die Hintergrundfarbe der Palette plus, wenn ein
 * Hintergrund-Farbverlauf gewählt ist, sein Schein.
 */
fun Modifier.windowBackground(): Modifier = drawBehind {
    // The palette is read at draw time, not when the modifier is created.
    val p = DuckDo.palette
    drawRect(p.background)
    // NONE yields null, so only the plain background rect is drawn.
    // top glows from the top edge at 20% width, and bottom from the bottom edge at 90% width.
    val (top, bottom) = p.gradient.colors(p.accent) ?: return@drawBehind
    // Hell-Theme: etwas gedimmt, damit die Töne nicht zu kräftig wirken.
    val a = if (p.appearance.isLight) 0.6f else 1f
    // Radius skaliert mit der kleineren Bildschirmseite (Bezug 600), mindestens 0.8.
    val radF = (size.minDimension / 600f).coerceAtLeast(0.8f)
    // On light appearances the alphas drop to 0.22*0.6=0.132 and 0.20*0.6=0.12. With a shorter
    // side of 1080 px, radF is 1.8 and the radii are 1620 and 1440. Below 480 px, radF stays at
    // 0.8, giving radii of 720 and 640.
    drawRect(
        Brush.radialGradient(
            listOf(top.copy(alpha = 0.22f * a), Color.Transparent),
            center = Offset(size.width * 0.2f, 0f),
            radius = radF * 900f,
        ),
    )
    drawRect(
        Brush.radialGradient(
            listOf(bottom.copy(alpha = 0.20f * a), Color.Transparent),
            center = Offset(size.width * 0.9f, size.height),
            radius = radF * 800f,
        ),
    )
}

/**
 * DuckDo-Palette aus appearance + accent als Material-Theme.
 */
@Composable
fun DuckDoTheme(content: @Composable () -> Unit) {
    // Only DARK uses darkColorScheme, while LIGHT and BEIGE both take lightColorScheme. Roles left
    // unset keep the Material defaults.
    val p = DuckDo.palette
    // Nur Primary/Error (Akzent), Hintergrund, Flächen und Text folgen der Palette.
    val scheme = if (p.appearance == Appearance.DARK) darkColorScheme(
        primary = p.accent,
        onPrimary = Color.White,
        background = p.background,
        onBackground = p.textPrimary,
        surface = p.surface,
        onSurface = p.textPrimary,
        surfaceVariant = p.inset,
        onSurfaceVariant = p.textSecondary,
        error = p.accent,
    ) else lightColorScheme(
        primary = p.accent,
        onPrimary = Color.White,
        background = p.background,
        onBackground = p.textPrimary,
        surface = p.surface,
        onSurface = p.textPrimary,
        surfaceVariant = p.inset,
        onSurfaceVariant = p.textSecondary,
        error = p.accent,
    )
    MaterialTheme(colorScheme = scheme, content = content)
}
