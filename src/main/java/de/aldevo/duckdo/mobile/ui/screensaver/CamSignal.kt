package de.aldevo.duckdo.mobile.ui.screensaver

/** Playback state reported for a camera feed. */
enum class CamSignal { READY, PLAYING, ERROR }
