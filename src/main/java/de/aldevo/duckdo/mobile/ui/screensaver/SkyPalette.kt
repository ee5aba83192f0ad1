package de.aldevo.duckdo.mobile.ui.screensaver

import androidx.compose.ui.graphics.Color

/** Himmelsfarben: oben, Mitte, unten sowie das Leuchten. */
internal data class SkyPalette(val top: Color, val mid: Color, val bottom: Color, val glow: Color)
