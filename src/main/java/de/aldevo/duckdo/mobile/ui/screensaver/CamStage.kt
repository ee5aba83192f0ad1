/*
 * Shows a YouTube live cam in a WebView that covers its box with a 16:9 frame and clips the
 * overflow. The factory builds the WebView once. The update block reloads the player page only
 * when the video id changes; otherwise it sends mute changes to the running page through
 * JavaScript. The page made by playerHtml reports player state through the bridge object, which
 * posts each report to the main thread, maps it to a CamSignal and hands it to the latest
 * onSignal. The view tags hold the last loaded video id and mute flag, so update can tell which
 * kind of change came in.
 */
package de.aldevo.duckdo.mobile.ui.screensaver

import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.viewinterop.AndroidView

/** Cam-Quellen für den Screensaver. */
val THAILAND_CAMS = listOf(
    Cam("Fw9hgttWzIg", "Lamai Beach · Koh Samui"),
    Cam("MW3fisTCXRQ", "Koh Phangan"),
    Cam("_nvG0c9keWI", "Patong · Phuket"),
    Cam("bbBGNNPu0rg", "Fisherman's Village · Bophut"),
    Cam("3N3ZwIB_X4Y", "Crystal Bay · Lamai"),
)

val SOUND_CAM = Cam("rVLCmSXhXtg", "Live-Kameras mit Jazz")

/**
 * YouTube-Cam via IFrame-Player in einer WebView: 16:9 "zoom to fill",
 * Klicks geschluckt. Meldet den Player-Zustand per JS-Bridge an [onSignal]
 * ("spielt", "bereit" oder "geht nicht"). Die WebView wird über [onWebView]
 * herausgereicht und beim Freigeben mit `null` abgemeldet.
 */
@Composable
fun CamStage(
    videoId: String,
    muted: Boolean,
    onSignal: (CamSignal) -> Unit,
    onWebView: (WebView?) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Die Bridge wird nur einmal erzeugt und ruft immer den aktuellen Callback.
    val onSignalNow by rememberUpdatedState(onSignal)
    // JavascriptInterface methods are not called on the UI thread, so each report is posted here
    // before it reaches Compose code.
    val main = remember { Handler(Looper.getMainLooper()) }
    val bridge = remember {
        object {
            @JavascriptInterface
            fun onCamState(state: String) {
                main.post {
                    onSignalNow(
                        when (state) {
                            "playing" -> CamSignal.PLAYING
                            "ready" -> CamSignal.READY
                            else -> CamSignal.ERROR
                        },
                    )
                }
            }
        }
    }

    BoxWithConstraints(modifier = modifier.clipToBounds(), contentAlignment = Alignment.Center) {
        val ratio = 16f / 9f
        // Dividing Dp by Dp gives a plain Float. For a 400×300 box, 1.33 < 1.78, so the video is
        // 533×300 and 133 dp overflow sideways; for 800×300, 2.67 > 1.78, so it is 800×450.
        val boxRatio = maxWidth / maxHeight
        // Überfüllen, ohne Ränder zu zeigen (entspricht "zoom to fill").
        val videoW = if (boxRatio > ratio) maxWidth else maxHeight * ratio
        val videoH = if (boxRatio > ratio) maxWidth * (9f / 16f) else maxHeight

        // The outer box centres this oversized box, so the overflow is split evenly on both sides,
        // and clipToBounds cuts it off.
        Box(modifier = Modifier.size(videoW, videoH), contentAlignment = Alignment.TopStart) {
            AndroidView(
                modifier = Modifier.size(videoW, videoH),
                factory = { ctx ->
                    WebView(ctx).apply {
                        setBackgroundColor(Color.BLACK)
                        isVerticalScrollBarEnabled = false
                        isHorizontalScrollBarEnabled = false
                        // Die WebView ist reine Darstellung — Klicks geschluckt.
                        setOnTouchListener { _, _ -> true }
                        settings.apply {
                            javaScriptEnabled = true
                            domStorageEnabled = true
                            // Touches are swallowed, so autoplay must be able to start without a
                            // user gesture.
                            mediaPlaybackRequiresUserGesture = false
                            loadWithOverviewMode = true
                            useWideViewPort = true
                        }
                        // The name must match the DuckDoCam object the page's say() function
                        // calls.
                        addJavascriptInterface(bridge, "DuckDoCam")
                        // The caller gets the view once when it is created, and gets null in
                        // onRelease before the view is destroyed.
                        onWebView(this)
                    }
                },
                onRelease = { wv ->
                    onWebView(null)
                    wv.stopLoading()
                    wv.destroy()
                },
                update = { wv ->
                    if (wv.getTag(TAG_VIDEO) != videoId) {
                        // Neues Video → neu laden.
                        wv.setTag(TAG_VIDEO, videoId)
                        // Recording the mute flag on reload keeps a later update with the same
                        // flag from also calling ddMute.
                        wv.setTag(TAG_MUTED, muted)
                        // A fresh view has no video tag, so the first update always loads the page
                        // here.
                        wv.loadDataWithBaseURL(
                            "https://www.youtube.com",
                            playerHtml(videoId, muted),
                            "text/html",
                            "utf-8",
                            null,
                        )
                    } else if (wv.getTag(TAG_MUTED) != muted) {
                        wv.setTag(TAG_MUTED, muted)
                        // A mute change on the same video goes through JS, so playback keeps
                        // running instead of reloading. Before the player is ready, ddMute only
                        // keeps the state, and onReady applies it.
                        wv.evaluateJavascript("ddMute($muted);", null)
                    }
                },
            )
        }
    }
}

/**
 * Both keys are distinct int ids with a high first byte, which View.setTag(int, Object) requires
 * for app tag keys.
 */
private const val TAG_VIDEO = 0x7D0C0001
private const val TAG_MUTED = 0x7D0C0002

/**
 * videoId is written straight into a JavaScript string literal. muted appears twice: as the
 * true/false literal for wantMute and as 1/0 for playerVars. For example, muted=true gives
 * wantMute = true and mute: 1.
 */
private fun playerHtml(videoId: String, muted: Boolean): String {
    val mute = if (muted) 1 else 0
    // The page sends ready from onReady after applying wantMute, and playing on the PLAYING state.
    // It sends error on ENDED, on onError, or if no player exists 9000 ms after load. say()
    // swallows exceptions, so a missing bridge does not stop the script.
    return """
<!doctype html>
<html><head><meta name="viewport" content="width=device-width, initial-scale=1, user-scalable=no">
<style>
  html,body{margin:0;padding:0;height:100%;background:#000;overflow:hidden}
  #player{position:absolute;top:0;left:0;width:100%;height:100%;border:0}
</style></head>
<body>
<div id="player"></div>
<script src="https://www.youtube.com/iframe_api"></script>
<script>
  var player = null, wantMute = $muted;
  function say(s){ try { DuckDoCam.onCamState(s); } catch (e) {} }
  function onYouTubeIframeAPIReady(){
    player = new YT.Player('player', {
      videoId: '$videoId',
      playerVars: {
        autoplay: 1, mute: $mute, controls: 0, playsinline: 1,
        modestbranding: 1, rel: 0, iv_load_policy: 3, fs: 0, disablekb: 1
      },
      events: {
        onReady: function(e){ if (wantMute) { e.target.mute(); } else { e.target.unMute(); e.target.setVolume(100); } e.target.playVideo(); say('ready'); },
        onStateChange: function(e){
          if (e.data === YT.PlayerState.PLAYING) { say('playing'); }
          else if (e.data === YT.PlayerState.ENDED) { say('error'); }
        },
        onError: function(){ say('error'); }
      }
    });
  }
  // Sicherheitsnetz: lädt die IFrame-API gar nicht (kein Netz), kommt nie ein Signal.
  setTimeout(function(){ if (!player) { say('error'); } }, 9000);
  function ddMute(m){
    wantMute = m;
    if (!player || !player.mute) return;
    if (m) { player.mute(); } else { player.unMute(); player.setVolume(100); }
  }
</script>
</body></html>
"""
}
