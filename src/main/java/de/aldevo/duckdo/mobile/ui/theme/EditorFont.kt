/*
 * Lists the selectable editor fonts, each with a label, a note and an optional font resource; the
 * same resource feeds both the Compose family and the view Typeface, and a null resource, as for
 * SYSTEM, yields the platform defaults.
 */
package de.aldevo.duckdo.mobile.ui.theme

import android.content.Context
import android.graphics.Typeface
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.core.content.res.ResourcesCompat
import de.aldevo.duckdo.mobile.R

/** Wählbare Editor-Schriften. */
enum class EditorFont(val label: String, val note: String, private val fontRes: Int?) {
    SYSTEM("System", "Roboto — unauffällig, immer da", null),
    LEXEND("Lexend", "fürs schnelle Lesen entworfen", R.font.lexend),
    ATKINSON("Atkinson Hyperlegible", "Zeichen maximal unterscheidbar", R.font.atkinson),
    OPEN_DYSLEXIC("OpenDyslexic", "beschwerte Buchstaben gegen Verdrehen", R.font.opendyslexic),
    QUATTRO("iA Writer Quattro", "ruhige Schreibmaschinen-Anmutung", R.font.quattro),
    ;

    /**
     * Builds a new FontFamily on every read rather than caching one.
     */
    val family: FontFamily
        get() = fontRes?.let { FontFamily(Font(it)) } ?: FontFamily.Default

    /** Dieselbe Schrift als Typeface für Android-Views. */
    fun typeface(context: Context): Typeface =
        fontRes?.let { ResourcesCompat.getFont(context, it) } ?: Typeface.DEFAULT
}
