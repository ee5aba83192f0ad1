/*
 * Names three appearances with display labels; isLight is false only for DARK.
 */
package de.aldevo.duckdo.mobile.ui.theme

/** Hell, Beige oder Dunkel. */
enum class Appearance(val label: String) {
    LIGHT("Hell"),
    BEIGE("Beige"),
    DARK("Dunkel"),
    ;

    val isLight: Boolean get() = this != DARK
}
