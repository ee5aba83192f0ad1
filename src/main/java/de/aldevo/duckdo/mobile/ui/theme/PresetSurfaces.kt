package de.aldevo.duckdo.mobile.ui.theme

/**
 * Flächenfarben eines Preset-Themes als Hex ("rrggbb"); liegen am [Palette.surfaces].
 *
 * [content] = Hintergrund, [sidebar] = Leiste, [panel] = Fläche, [inset] = Einsatzfläche.
 */
data class PresetSurfaces(
    val content: String,
    val sidebar: String,
    val panel: String,
    val inset: String,
)
