package de.aldevo.duckdo.mobile.ui.screensaver

/** A live camera feed: its video id and the place it shows. */
data class Cam(val videoId: String, val place: String)
