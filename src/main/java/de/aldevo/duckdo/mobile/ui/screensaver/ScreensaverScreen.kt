package de.aldevo.duckdo.mobile.ui.screensaver

import android.content.pm.PackageManager
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import de.aldevo.duckdo.mobile.core.WorldClocks
import de.aldevo.duckdo.mobile.ui.theme.DuckDo
import de.aldevo.duckdo.mobile.ui.theme.SaverSound
import kotlinx.coroutines.delay
import java.time.Instant
import java.time.ZoneId
import kotlin.math.max

private const val CHROME_MS = 4_500L
private const val LIVENESS_MS = 12_000L
/**
 * Eight minutes, 480,000 ms.
 */
private const val ROTATE_MS = 8L * 60 * 1000

/**
 * The immersive screensaver: paging world clocks over an ambient backdrop, with a live cam
 * behind them and, in jazz mode, a lo-fi jazz radio.
 */
@Composable
fun ScreensaverScreen(
    onBack: () -> Unit,
    onMutedChange: (Boolean) -> Unit = {},
) {
    val context = LocalContext.current
    val view = LocalView.current
    val zone = remember { ZoneId.systemDefault() }
    val mode = DuckDo.screensaverSound
    // Local copy for the session; the toggle reports every change through onMutedChange.
    var muted by remember { mutableStateOf(DuckDo.screensaverMuted) }
    // `live` plays only the sound cam with its own audio; otherwise the Thailand cams rotate.
    val cams = remember(mode) { if (mode == SaverSound.LIVE) listOf(SOUND_CAM) else THAILAND_CAMS }
    // No System WebView -> skip the cam entirely; the clocks still work.
    val hasWebView = remember {
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_WEBVIEW)
    }

    // Immersive sticky bars and the screen kept on for the whole session.
    DisposableEffect(view) {
        // Without a hosting Activity there is no controller and the bars stay as they are, but
        // keepScreenOn is still set.
        val window = context.findActivity()?.window
        val controller = window?.let { WindowInsetsControllerCompat(it, view) }
        controller?.hide(WindowInsetsCompat.Type.systemBars())
        // Bars swiped in show only briefly, then hide again.
        controller?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        view.keepScreenOn = true
        // Restores the bars and lets the screen sleep when the saver leaves composition.
        onDispose {
            controller?.show(WindowInsetsCompat.Type.systemBars())
            view.keepScreenOn = false
        }
    }

    // One shared wall clock drives every page, advancing exactly on the second boundary.
    val now = remember { mutableStateOf(Instant.now()) }
    LaunchedEffect(Unit) {
        while (true) {
            now.value = Instant.now()
            // Sleeps to the next whole second. At a wall time of …:05.350, 1000 − 350 gives 650
            // ms, so the displayed seconds tick on the boundary instead of drifting by the loop's
            // own runtime.
            delay(1_000L - (System.currentTimeMillis() % 1_000L))
        }
    }

    // Cam rotation: `strikes` counts consecutive failures; once every feed failed in a round,
    // the cam gives up until a manual switch.
    var camIndex by remember(mode) { mutableIntStateOf(0) }
    var camPlaying by remember(mode) { mutableStateOf(false) }
    var strikes by remember(mode) { mutableIntStateOf(0) }
    var camGaveUp by remember(mode) { mutableStateOf(false) }
    fun nextCam(manual: Boolean) {
        // Cleared first so the new feed must earn its own PLAYING before the liveness check, and
        // the veil drops back to light meanwhile.
        camPlaying = false
        // A manual switch, including the timed rotation, starts a fresh round and lifts a give-up.
        if (manual) {
            strikes = 0
            camGaveUp = false
        }
        // Callers add the strike before calling, so this gives up once strikes reaches the number
        // of feeds, and never below 2. With five cams that is five misses in a row; with the
        // single sound cam it is two.
        if (!manual && strikes >= max(cams.size, 2)) {
            camGaveUp = true // every feed dark this round — stop trying
            return
        }
        // With one feed the index stays 0. Otherwise it wraps, so 3 cams go 0, 1, 2, 0.
        camIndex = if (cams.size > 1) (camIndex + 1) % cams.size else 0
    }
    // Held so the cam can be paused and resumed with the lifecycle.
    val webView = remember { mutableStateOf<WebView?>(null) }

    // Feed liveness: a feed gets LIVENESS_MS to signal PLAYING, otherwise it counts as a
    // strike and the next one takes over.
    LaunchedEffect(camIndex, strikes, camGaveUp, mode) {
        // Keyed on camIndex and strikes, so each switch restarts the 12 s window, and so does a
        // strike on the single sound cam, whose index stays 0. Setting camGaveUp cancels it, and
        // nothing is checked without a WebView.
        if (!camGaveUp && hasWebView) {
            delay(LIVENESS_MS)
            if (!camPlaying) {
                strikes += 1
                nextCam(false)
            }
        }
    }
    // Rotation to the next cam every ROTATE_MS, when there is more than one.
    LaunchedEffect(camIndex, camGaveUp, mode) {
        if (!camGaveUp && cams.size > 1) {
            delay(ROTATE_MS)
            // Goes through the manual path, so each rotation also clears the strikes.
            nextCam(true)
        }
    }

    // Lo-fi jazz radio; the station name feeds the status line.
    val jazz = remember { JazzPlayer(context) }
    var station by remember { mutableStateOf<String?>(null) }
    DisposableEffect(mode) {
        jazz.onStationChanged = { station = it }
        // Starts already in the current mute state. Later toggles go through setMuted below.
        if (mode == SaverSound.JAZZ) jazz.start(muted)
        // Runs on a mode change as well as on leaving, so the radio never outlives jazz mode.
        onDispose { jazz.stop() }
    }
    // Mute changes reach the jazz player only in jazz mode; live mode mutes the cam instead.
    LaunchedEffect(muted, mode) {
        if (mode == SaverSound.JAZZ) jazz.setMuted(muted)
    }

    // Pause jazz and the cam in the background, resume them on return.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer =
            LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_PAUSE -> {
                        jazz.pause()
                        // webView is only set once CamStage reports it, so before that only the
                        // jazz player is paused.
                        webView.value?.onPause()
                    }

                    Lifecycle.Event.ON_RESUME -> {
                        jazz.resume()
                        webView.value?.onResume()
                    }

                    else -> Unit
                }
            }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Chrome shows on open and after any tap, then fades out after CHROME_MS; every tap
    // restarts the countdown.
    var chrome by remember { mutableStateOf(true) }
    var chromePoke by remember { mutableIntStateOf(0) }
    // chromePoke is a key so a tap while the chrome is already visible still restarts the 4.5 s
    // countdown; keying on chrome alone would not.
    LaunchedEffect(chrome, chromePoke) {
        if (chrome) {
            delay(CHROME_MS)
            chrome = false
        }
    }
    BackHandler(onBack = onBack)

    val pager =
        rememberPagerState(
            initialPage = WorldClocks.cities.indexOfFirst { it.name == "Berlin" }.coerceAtLeast(0),
            pageCount = { WorldClocks.cities.size },
        )

    val city = WorldClocks.cities[pager.currentPage.coerceIn(WorldClocks.cities.indices)]
    // The backdrop follows the hour in the shown city's zone, not the device zone.
    val sky = WorldClocks.sky(WorldClocks.parts(city.zone, now.value).hour24)

    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black),
    ) {
        AmbientBackground(sky, Modifier.fillMaxSize())

        // The cam under the clocks; muted unless `live` mode is on and not muted.
        if (!camGaveUp && hasWebView) {
            // Clamped so a stale index can never read past the current cam list.
            val cam = cams[camIndex.coerceIn(cams.indices)]
            // Outside live mode the cam is always silent, so only the jazz radio is heard.
            val camMuted = if (mode == SaverSound.LIVE) muted else true
            CamStage(
                videoId = cam.videoId,
                muted = camMuted,
                onSignal = { signal ->
                    when (signal) {
                        CamSignal.PLAYING -> {
                            camPlaying = true
                            // Any successful start resets the count, so strikes only counts
                            // failures in a row.
                            strikes = 0
                        }
                        // Dead feed — count the strike and move on to the next.
                        CamSignal.ERROR -> {
                            strikes += 1
                            nextCam(false)
                        }
                        CamSignal.READY -> Unit
                    }
                },
                onWebView = { webView.value = it },
                modifier = Modifier.fillMaxSize(),
            )
        }

        // Dim veil over the cam, stronger while it plays.
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = if (camPlaying) 0.38f else 0.1f)),
        )
        // The clock pager on top also takes the taps that bring the chrome back; a swipe still pages.
        HorizontalPager(
            state = pager,
            modifier = Modifier.fillMaxSize().pointerInput(Unit) { detectTapGestures { chrome = true; chromePoke += 1 } },
        ) { page ->
            ClockFace(city = WorldClocks.cities[page], at = now.value, localZone = zone, modifier = Modifier.fillMaxSize())
        }
        AnimatedVisibility(
            visible = chrome,
            modifier = Modifier.fillMaxSize(),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            Box(modifier = Modifier.fillMaxSize().padding(24.dp)) {
                GlassButton(
                    icon = Icons.AutoMirrored.Filled.ArrowBack,
                    description = "Zurück",
                    onClick = onBack,
                    modifier = Modifier.align(Alignment.TopStart),
                )
                Row(
                    modifier = Modifier.align(Alignment.TopEnd),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    if (hasWebView) {
                        GlassButton(
                            icon = Icons.Filled.SkipNext,
                            description = "Nächste Cam",
                            onClick = { nextCam(true) },
                        )
                    }
                    GlassButton(
                        icon = if (muted) Icons.AutoMirrored.Filled.VolumeOff else Icons.AutoMirrored.Filled.VolumeUp,
                        description = if (muted) "Ton an" else "Ton aus",
                        onClick = {
                            muted = !muted
                            onMutedChange(muted)
                        },
                    )
                }
                Column(
                    modifier = Modifier.align(Alignment.BottomCenter),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(
                        text = statusLine(
                            mode,
                            camGaveUp,
                            camPlaying,
                            cams[camIndex.coerceIn(cams.indices)],
                            station,
                            muted,
                        ),
                        color = Color.White.copy(alpha = 0.8f),
                    )
                    // Page dots for the clock pager.
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        repeat(pager.pageCount) { index ->
                            Box(
                                modifier =
                                    Modifier
                                        .size(6.dp)
                                        .clip(CircleShape)
                                        .background(
                                            Color.White.copy(alpha = if (index == pager.currentPage) 0.9f else 0.3f),
                                        ),
                            )
                        }
                    }
                }
            }
        }
    }
}

/** Status text: what the picture shows, plus the radio state outside `live` mode. */
private fun statusLine(
    mode: SaverSound,
    gaveUp: Boolean,
    playing: Boolean,
    cam: Cam,
    station: String?,
    muted: Boolean,
): String {
    val picture =
        when {
            gaveUp -> "Cam offline"
            playing -> cam.place
            else -> "Cam lädt …"
        }
    // Live mode has no radio, so only the picture state is shown. Otherwise it reads like "Cam
    // lädt … · stumm".
    if (mode == SaverSound.LIVE) return picture
    val sound =
        when {
            // Muted wins over the station name, even once a station is known.
            muted -> "stumm"
            station == null -> "Radio lädt …"
            else -> station
        }
    return "$picture · $sound"
}

/** Round translucent icon button used in the chrome. */
@Composable
private fun GlassButton(
    icon: ImageVector,
    description: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier =
            modifier
                .size(46.dp)
                .clip(CircleShape)
                .background(Color.White.copy(alpha = 0.14f))
                .pointerInput(onClick) {
                    // Keyed on onClick so a new lambda replaces the old tap handler instead of the
                    // first one being kept.
                    detectTapGestures { onClick() }
                },
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = description,
            modifier = Modifier.size(21.dp),
            tint = Color.White.copy(alpha = 0.8f),
        )
    }
}

/** Walk the wrapper chain to the hosting Activity. */
private tailrec fun android.content.Context.findActivity(): android.app.Activity? =
    when (this) {
        is android.app.Activity -> this
        is android.content.ContextWrapper -> baseContext.findActivity()
        else -> null
    }
