/*
 * Draws a bottom bar with two equal-width tabs, Home and Settings, beneath edge-to-edge content.
 * DuckDoBottomBar compares the current tab with each tab and passes that flag to BarIcon, which
 * picks the tint and forwards taps to the matching callback. Icon wraps Material icons with their
 * content descriptions, so each tab supplies only size and tint.
 */
package de.aldevo.duckdo.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import de.aldevo.duckdo.mobile.ui.theme.DuckDo

/**
 * Height of the tappable row only; the navigation-bar inset padding is added below it, so the
 * bar's total height varies by device.
 */
private val BarHeight = 58.dp

/**
 * The static bottom navigation bar with the Home and Settings tabs.
 */
@Composable
fun DuckDoBottomBar(
    current: BottomTab,
    onHome: () -> Unit,
    onSettings: () -> Unit,
) {
    // Edge-to-edge: drawn under the gesture bar, so we pad against the nav
    // insets — otherwise the icons sit behind the Android navigation buttons.
    Column(
        Modifier
            .fillMaxWidth()
            .background(DuckDo.bar)
            .navigationBarsPadding(),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .height(BarHeight),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both cells take weight 1f, so each gets half the width; exactly one is active when
            // current is HOME or SETTINGS.
            BarIcon({ tint -> Icon.Home(Modifier.size(22.dp), tint) },
                current == BottomTab.HOME, onHome, Modifier.weight(1f))
            BarIcon({ tint -> Icon.Settings(Modifier.size(22.dp), tint) },
                current == BottomTab.SETTINGS, onSettings, Modifier.weight(1f))
        }
    }
}

@Composable
private fun BarIcon(
    icon: @Composable (tint: Color) -> Unit,
    active: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    // fillMaxHeight makes the whole half-width cell tappable, not just the 22 dp icon.
    Box(
        modifier.fillMaxHeight().clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The tint is resolved here, so the icon lambdas never see the selection state.
        icon(if (active) DuckDo.accent else DuckDo.textTertiary)
    }
}

/** The two tab icons, drawn in the given colour. */
private object Icon {
    @Composable
    fun Home(modifier: Modifier, color: Color) = Glyph(Icons.Filled.Home, "Start", modifier, color)

    @Composable
    fun Settings(modifier: Modifier, color: Color) = Glyph(Icons.Filled.Settings, "Einstellungen", modifier, color)

    /**
     * The label becomes the icon's content description, which screen readers announce.
     */
    @Composable
    private fun Glyph(image: ImageVector, label: String, modifier: Modifier, color: Color) =
        androidx.compose.material3.Icon(image, label, modifier, tint = color)
}
