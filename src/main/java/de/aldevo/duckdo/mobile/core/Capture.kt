package de.aldevo.duckdo.mobile.core

/**
 * Inbox-Capture: wandelt Mehrzeilen-Text in einen Tagesnotiz-Block um.
 *
 * Endgeraet-neutral: [MainBoard.formatBody] plus Zielblock-Append
 * [MainBoard.appendBlock] übernehmen die Konvention; das Anlegen aus
 * einer Vorlage gibt der Aufrufer als [template] herein.
 */
object Capture {

    const val BULLET = "→"

    /**
     * Mehrzeiliger Text → ein Sammelblock im Ziel. Nicht-leere Zeilen
     * werden mit [BULLET] formatiert; null, wenn kein Block entsteht
     * (z.B. bei leerem/nur-Whitespace-Input).
     *
     * @param existing Ziel-Tagesnotiz (null = Vorlage verwenden)
     * @param template Vorlagen-Text für neue Dateien
     */
    fun toDaily(input: String, existing: String?,
                template: String?): String? {
        // formatBody may return null for a line, which drops it, so the block can end up empty
        // even when lines() found text.
        val block = lines(input).mapNotNull {
            MainBoard.formatBody(it, BULLET)
        }
        // The caller gets null rather than an unchanged note when nothing would be appended.
        if (block.isEmpty()) return null
        // An existing note wins over the template; with neither, the block is appended to an empty
        // string.
        return MainBoard.appendBlock(
            block, existing ?: template.orEmpty(),
        )
    }

    /** Wie viele Zeilen erfasst werden (für „N erfasst"-Feedback). */
    fun lineCount(input: String): Int = lines(input).size

    /**
     * Trimming removes stray carriage returns and indentation, and blank lines drop out, so
     * lineCount only counts lines with text.
     */
    private fun lines(input: String): List<String> = input
        .split("\r\n", "\n")
        .map { it.trim() }
        .filter { it.isNotEmpty() }
}
