/*
 * Keeps a device-local set of hidden ids in the "ui" preferences under the key "hiddenNotes".
 * Every change replaces the whole set.
 */
package de.aldevo.duckdo.mobile.data

import android.content.Context
import androidx.core.content.edit

/**
 * Projekte, die nur auf diesem Gerät ausgeblendet werden.
 */
class HiddenProjects(context: Context) {

    private val prefs = context.getSharedPreferences("ui", Context.MODE_PRIVATE)

    var ids: Set<String>
        get() = prefs.getStringSet("hiddenNotes", emptySet()) ?: emptySet()
        private set(value) { prefs.edit { putStringSet("hiddenNotes", value) } }

    /**
     * Builds a new set rather than changing the one read back. Hiding an id that is already
     * present changes nothing.
     */
    fun hide(id: String) { ids = ids + id }

    fun unhide(id: String) { ids = ids - id }
}
