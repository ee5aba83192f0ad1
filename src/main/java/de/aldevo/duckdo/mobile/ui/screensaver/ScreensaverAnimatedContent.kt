package de.aldevo.duckdo.mobile.ui.screensaver

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.aldevo.duckdo.mobile.core.WorldClocks
import de.aldevo.duckdo.mobile.ui.theme.SaverSound

/**
 * Mutable state is held by reference, so writes made here are seen by the caller that owns it.
 */
internal class ScreensaverAnimatedContent(
    private val onBack: () -> Unit,
    private val mode: SaverSound,
    private val hasWebView: Boolean,
    private val cams: List<Cam>,
    private val pager: PagerState,
    private val camPlaying: MutableState<Boolean>,
    private val strikes: MutableIntState,
    private val camGaveUp: MutableState<Boolean>,
    private val camIndex: MutableIntState,
    private val onMutedChange: (Boolean) -> Unit,
    private val muted: MutableState<Boolean>,
    private val station: MutableState<String>
)
{
    /**
     * As an AnimatedVisibilityScope extension, this can only be called inside animated-visibility
     * content.
     */
    @Composable
    fun AnimatedVisibilityScope.Content() {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            GlassButton(
                icon = Icons.Filled.Close, label = "Bildschirmschoner beenden",
                onClick = onBack,
                modifier = Modifier.align(Alignment.TopStart).padding(18.dp),
            )

            // ── Eigene Bedienleiste ──
            Row(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                    .padding(horizontal = 18.dp, vertical = 26.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The dot count comes from WorldClocks.cities, not from the pager's own page
                // count.
                PageDots(WorldClocks.cities.size, pager.currentPage,
                    Modifier.align(Alignment.CenterVertically))
                // Takes all free width, pushing the button group to the right edge.
                Spacer(Modifier.weight(1f))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // With only one camera there is nothing to skip to, so the button is hidden.
                    if (cams.size > 1) GlassButton(
                        Icons.Filled.SkipNext, "Nächste Kamera",
                    ) { nextCam(cams, camPlaying, strikes, camGaveUp, camIndex, true) }
                    // Icon and label follow the current state. The flip happens before
                    // onMutedChange, so the callback receives the new value.
                    GlassButton(
                        if (muted.value) Icons.Filled.VolumeOff else Icons.Filled.VolumeUp,
                        if (muted.value) "Ton an" else "Ton aus",
                    ) { muted.value = !muted.value; onMutedChange(muted.value) }
                }
            }
            // cams must not be empty, because coerceIn on an empty range throws. The coercion
            // keeps a stale camIndex inside the list. Without a WebView, the status line is built
            // as if the camera had given up.
            Text(
                text = statusLine(mode, camGaveUp.value || !hasWebView, camPlaying.value,
                cams[camIndex.intValue.coerceIn(cams.indices)], station.value, muted.value),
                color = Color.White.copy(alpha = 0.42f), fontSize = 11.sp,
                modifier = Modifier.align(Alignment.BottomStart)
                    .padding(start = 20.dp, bottom = 76.dp),
            )
        }
    }
}
