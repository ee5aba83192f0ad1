package de.aldevo.duckdo.mobile.ui.tools

/**
 * Zugriff auf die Notizen, die ein Werkzeug lesen oder ergänzen darf
 * (`notes.read`/`notes.write`).
 */
interface ToolNotes {
    /** Notizen mit ihrer Kennung, Titel und `kind`. */
    fun list(): List<Note>

    /** Titel und Zeilen einer Notiz; `null`, wenn sie nicht (mehr) existiert. */
    fun read(id: String): Pair<String, List<String>>?

    /** Treffer über alle lesbaren Notizen. */
    fun search(query: String): List<Hit>

    /** Öffnet die Notiz. */
    fun open(id: String)

    /** Hängt Zeilen ans Ende einer Notiz an (`false` bei unbekannter Notiz). */
    fun append(id: String, lines: List<String>): Boolean

    /** Hakt eine Checkbox ab (`null` unbekannte Notiz, `false` Zeile passt nicht). */
    fun toggle(id: String, lineIndex: Int, expected: String): Boolean?

    data class Note(val id: String, val title: String, val kind: String)

    /**
     * notes.search sends all four fields to the tool unchanged, under the keys id, title,
     * lineIndex and line.
     */
    data class Hit(val id: String, val title: String, val lineIndex: Int, val line: String)
}
