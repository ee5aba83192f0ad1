/*
 * Holds the editor palette as packed colour ints and maps each marker role to one of them.
 */
package de.aldevo.duckdo.mobile.ui.editor

import de.aldevo.duckdo.mobile.core.MarkerRole

/** Editor-Farben. */
data class EditorColors(
    val text: Int,
    val faint: Int,
    val accent: Int,
    val question: Int,
    val important: Int,
    val done: Int,
    val resolved: Int,
    val highlight: Int,
    val chipBg: Int,
    val chipText: Int,
    val badgeBlue: Int,
    val hairline: Int,
) {
    /** Farbe eines Markers je nach Rolle. */
    fun forRole(role: MarkerRole): Int = when (role) {
        // Bullets reuse the accent colour. Because the when has no else branch, a new MarkerRole
        // fails compilation until it gets a colour here.
        MarkerRole.BULLET -> accent
        MarkerRole.QUESTION -> question
        MarkerRole.IMPORTANT -> important
        MarkerRole.DONE -> done
        MarkerRole.RESOLVED -> resolved
    }
}
