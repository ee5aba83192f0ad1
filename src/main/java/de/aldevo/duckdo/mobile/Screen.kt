/*
 * Lists every destination the app can show. Destinations that carry state hold only ids, slugs,
 * queries, focus strings or a line number, not loaded objects. Because they are data classes and
 * objects, two screens with the same arguments compare equal.
 */
package de.aldevo.duckdo.mobile

/**
 * Die Bildschirme der App als Sealed Class.
 */
sealed class Screen {
    data object Home : Screen()
    data object List : Screen()
    data class Editor(val noteId: String, val fromList: Boolean = false, val line: Int? = null) : Screen()
    data object Pairing : Screen()
    data object Settings : Screen()
    data class Graph(val focus: String?) : Screen()
    data class Kino(val noteId: String, val selection: String?) : Screen()
    data object Screensaver : Screen()
    data object Conflicts : Screen()
    data class Search(val query: String) : Screen()
    data class Tool(val slug: String) : Screen()
    data object HiddenProjects : Screen()
    data object Workshop : Screen()
}
