package de.aldevo.duckdo.mobile.ui.screensaver

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import de.aldevo.duckdo.mobile.core.WorldClocks
import kotlin.math.PI
import kotlin.math.sin
import kotlin.random.Random

/**
 * A sky backdrop that follows the time of day: a vertical gradient, stars at dusk and
 * night, and slowly drifting light pools. When the sky changes, the colours crossfade
 * rather than cut.
 */
@Composable
fun AmbientBackground(sky: WorldClocks.Sky, modifier: Modifier = Modifier) {
    val target = palette(sky)
    // All four colours use the same 1400 ms tween so the gradient shifts as one.
    val top by animateColorAsState(target.top, tween(1400), label = "skyTop")
    val mid by animateColorAsState(target.mid, tween(1400), label = "skyMid")
    val bottom by animateColorAsState(target.bottom, tween(1400), label = "skyBottom")
    val glow by animateColorAsState(target.glow, tween(1400), label = "skyGlow")
    // This is animated as a Color so star visibility crossfades with the sky, but only its alpha
    // is used.
    val starAlpha by animateColorAsState(
        Color.White.copy(
            alpha = when (sky) {
                WorldClocks.Sky.NIGHT -> 0.85f
                WorldClocks.Sky.DUSK -> 0.3f
                else -> 0f
            },
        ),
        tween(1400),
        label = "stars",
    )

    // Two timings: a slow linear drift that moves the orbs and the star twinkle, and a
    // shorter back-and-forth breathing that scales the orbs.
    val motion = rememberInfiniteTransition(label = "ambient")
    val drift by motion.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(64_000, easing = LinearEasing)),
        label = "drift",
    )
    val breathe by motion.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(11_000, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "breathe",
    )

    // Stars keep their positions (seeded) but not their brightness.
    val stars = remember {
        // The fixed seed gives the same layout on every launch. Each triple is an x fraction, a y
        // fraction below 0.75, and a phase that also sets size and brightness.
        val rng = Random(20_260_910)
        List(70) { Triple(rng.nextFloat(), rng.nextFloat() * 0.75f, rng.nextFloat()) }
    }

    // Draw order matters: the gradient goes first, then stars and pools, and the darkening overlay
    // last so it covers all of them.
    Canvas(modifier) {
        drawRect(
            Brush.verticalGradient(listOf(top, mid, bottom)),
        )

        // Stars are drawn only while visible, in the upper three quarters of the sky.
        if (starAlpha.alpha > 0.01f) {
            stars.forEach { (fx, fy, phase) ->
                val twinkle = 0.45f + 0.55f * sin((drift + phase) * 2f * PI.toFloat()).let { it * it }
                drawCircle(
                    color = starAlpha.copy(alpha = starAlpha.alpha * twinkle * (0.35f + 0.65f * phase)),
                    radius = (0.7f + 1.5f * phase) * density,
                    center = Offset(size.width * fx, size.height * fy),
                )
            }
        }

        // Three light pools drifting around fixed anchors.
        listOf(Triple(0.22f, 0.30f, 0f), Triple(0.78f, 0.22f, 0.37f), Triple(0.55f, 0.72f, 0.71f))
            .forEach { (fx, fy, phase) ->
                val angle = (drift + phase) * 2f * PI.toFloat()
                // Each pool swings up to 6% of the width sideways and 4% of the height vertically
                // around its anchor.
                val cx = (fx + sin(angle) * 0.06f) * size.width
                val cy = (fy + sin(angle * 1.3f) * 0.04f) * size.height

                // Radius taken from the short axis, swelling slightly with the breathing.
                val radius = minOf(size.width, size.height) * (0.34f + 0.05f * breathe)
                drawCircle(
                    brush = Brush.radialGradient(
                        colors = listOf(glow.copy(alpha = 0.30f), Color.Transparent),
                        center = Offset(cx, cy),
                        radius = radius,
                    ),
                    radius = radius,
                    center = Offset(cx, cy),
                )
            }

        // Darken the lower part of the screen toward black.
        drawRect(
            Brush.verticalGradient(
                colorStops = arrayOf(
                    0.55f to Color.Transparent,
                    1.0f to Color.Black.copy(alpha = 0.45f),
                ),
            ),
        )
    }
}

/**
 * This is an expression when over the enum, so a new Sky value will not compile until it gets a
 * palette.
 */
private fun palette(sky: WorldClocks.Sky) = when (sky) {
    WorldClocks.Sky.NIGHT -> SkyPalette(
        top = Color(0xFF04060E), mid = Color(0xFF0A1024), bottom = Color(0xFF151B36), glow = Color(0xFF33468A),
    )
    WorldClocks.Sky.DAWN -> SkyPalette(
        top = Color(0xFF1A1136), mid = Color(0xFF572A50), bottom = Color(0xFFA8524E), glow = Color(0xFFE0824C),
    )
    WorldClocks.Sky.DAY -> SkyPalette(
        top = Color(0xFF07223F), mid = Color(0xFF0F4A73), bottom = Color(0xFF2A7C9C), glow = Color(0xFF62B8CF),
    )
    WorldClocks.Sky.DUSK -> SkyPalette(
        top = Color(0xFF130F2A), mid = Color(0xFF421E48), bottom = Color(0xFF9C3F3C), glow = Color(0xFFE0642B),
    )
}
