package de.aldevo.duckdo.mobile.ui.theme

/**
 * Eine Screensaver-Tonquelle:
 *  - [JAZZ]: Thailand-Cams ohne Ton (Rotation) mit Jazz-Radio aus dem Netz.
 *  - [LIVE]: ein fester Live-Stream mit eigenem Ton.
 */
enum class SaverSound(val label: String, val note: String) {
    /**
     * label and note are user-facing German strings and should match the descriptions in the KDoc
     * above.
     */
    JAZZ("Jazz-Radio", "Thailand-Cams stumm in Rotation, dazu Jazz aus dem Netz."),
    LIVE("Ton vom Live-Stream", "Ein fester Live-Stream mit eigenem Ton statt Rotation + Radio."),
    ;
}
