package de.aldevo.duckdo.mobile.core

import kotlinx.serialization.Serializable

/**
 * Persistente Umschalter des Editor-Tastaturverhaltens. Einzelne
 * Teilaktionen lassen sich hier abschalten; Standard = alles an.
 */
@Serializable
data class EditorKeyboardOptions(
    val smartNewline: Boolean = true,
    val smartBackspace: Boolean = true,
    val moveLines: Boolean = true,
    val statusShortcuts: Boolean = true,
    val indentShortcuts: Boolean = true,
    val wrapWord: Boolean = true,
) {
    /**
     * Missing fields in stored data decode to their default of true.
     */
    companion object {
        val standard = EditorKeyboardOptions()
    }
}
