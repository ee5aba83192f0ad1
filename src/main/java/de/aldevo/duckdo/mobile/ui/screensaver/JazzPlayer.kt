/*
 * Plays the internet radio streams in JAZZ_STATIONS one at a time. It moves to the next station
 * whenever a stream fails to set up or reports an error, and ends after the last one. start()
 * requests audio focus and opens the current station, whose MediaPlayer prepares asynchronously
 * and starts only if playing is still set. Three flags combine: muted zeroes the volume, paused
 * holds playback when focus returns, and duckedByFocus blocks resume() while focus is temporarily
 * lost. stop() and running out of stations both release the player, abandon focus and report null
 * to onStationChanged.
 */
package de.aldevo.duckdo.mobile.ui.screensaver

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri

class JazzPlayer(private val context: Context) {

    private val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val attributes =
        AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
            .build()

    private var player: MediaPlayer? = null
    private var stationIndex = 0
    private var focusRequest: AudioFocusRequest? = null
    private var duckedByFocus = false

    /** Receives the name of the playing station, or null when playback ends. */
    var onStationChanged: ((String?) -> Unit)? = null

    private var playing = false
    private var muted = false
    private var paused = false

    fun start(startMuted: Boolean) {
        muted = startMuted
        // Starting muted opens nothing, and a later setMuted(false) begins playback. A repeated
        // start while a player exists only updates muted.
        if (muted || player != null) return
        requestFocus()
        playing = true
        open(stationIndex)
    }

    private fun open(index: Int) {
        // Running past the last station ends playback and gives up audio focus: listeners get
        // null, and start() must be called again to retry from the first station.
        if (index !in JAZZ_STATIONS.indices) {
            playing = false
            stationIndex = 0
            abandonFocus()
            onStationChanged?.invoke(null)
            return
        }
        stationIndex = index
        val station = JAZZ_STATIONS[index]
        val mp = MediaPlayer()
        player = mp
        runCatching {
            mp.setAudioAttributes(attributes)
            mp.setDataSource(
                context,
                Uri.parse(station.url),
                mapOf("User-Agent" to "DuckDo/1.0 (Android)"),
            )
            mp.setOnPreparedListener { prepared ->
                if (!playing) return@setOnPreparedListener
                // Mute is read when preparation finishes, so a setMuted call made during
                // preparation still applies.
                prepared.setVolume(if (muted) 0f else 1f, if (muted) 0f else 1f)
                prepared.start()
                onStationChanged?.invoke(station.name)
            }
            mp.setOnErrorListener { _, _, _ ->
                // Stream failed — release and move to the next station.
                releasePlayer()
                // With three stations, an error at index 2 calls open(3), which ends playback.
                open(index + 1)
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // a completion listener.
                true
            }
            mp.prepareAsync()
        }.onFailure {
            releasePlayer()
            open(index + 1)
        }
    }

    fun setMuted(value: Boolean) {
        muted = value
        // Unmuting with no player starts playback from the current stationIndex, which includes
        // requesting focus.
        if (!value && player == null) {
            start(false)
            return
        }
        runCatching { player?.setVolume(if (value) 0f else 1f, if (value) 0f else 1f) }
    }

    fun pause() { paused = true; runCatching { player?.pause() } }

    fun resume() {
        paused = false
        // While focus is transiently lost, playback is not restarted here; the focus listener
        // restarts it on regain.
        if (playing && !duckedByFocus) runCatching { player?.start() }
    }

    fun stop() {
        playing = false
        releasePlayer()
        abandonFocus()
        onStationChanged?.invoke(null)
    }

    private fun releasePlayer() {
        val mp = player ?: return
        // Clearing the field first makes a second call return immediately.
        player = null
        runCatching { mp.reset() }
        runCatching { mp.release() }
    }

    private val focusListener = AudioManager.OnAudioFocusChangeListener { change ->
        when (change) {
            AudioManager.AUDIOFOCUS_LOSS -> stop()
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                // Both transient losses pause rather than lower the volume.
                duckedByFocus = true
                runCatching { player?.pause() }
            }
            AudioManager.AUDIOFOCUS_GAIN -> {
                if (duckedByFocus) {
                    duckedByFocus = false
                    // Regained focus does not lift a pause(); resume() does.
                    if (playing && !paused) runCatching { player?.start() }
                }
            }
        }
    }

    private fun requestFocus() {
        val request =
            AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(attributes)
                .setOnAudioFocusChangeListener(focusListener)
                .build()
        // The request is kept so that abandonFocus() can release the same request.
        focusRequest = request
        audio.requestAudioFocus(request)
    }

    private fun abandonFocus() {
        focusRequest?.let { audio.abandonAudioFocusRequest(it) }
        focusRequest = null
    }
}
