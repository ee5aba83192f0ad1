/*
 * Lists the fixed jazz stations that JazzPlayer tries in order, each with a display name and a
 * stream URL.
 */
package de.aldevo.duckdo.mobile.ui.screensaver

val JAZZ_STATIONS: List<JazzStation> = listOf(
    JazzStation("Sonic Universe", "https://ice6.somafm.com/sonicuniverse-256-mp3"),
    JazzStation("Secret Agent", "https://ice2.somafm.com/secretagent-128-mp3"),
    JazzStation("Illinois Street Lounge", "https://ice6.somafm.com/illstreet-128-mp3"),
)
