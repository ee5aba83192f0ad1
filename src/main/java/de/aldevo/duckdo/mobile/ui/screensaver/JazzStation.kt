package de.aldevo.duckdo.mobile.ui.screensaver

/** A radio stream: the name shown in the status line and the stream URL. */
data class JazzStation(val name: String, val url: String)
