/*
 * Turns a line typed as a slash command into snippet text for the editor. While the name is still
 * being typed, query and suggestions feed the menu. Once the line is complete, apply checks it
 * against the full pattern and builds the snippet for that name. Its Result offsets count from the
 * start of the replacement, which replaces the whole prefix including its tabs. Some snippets
 * select a placeholder word to type over; the others place a bare caret through end.
 */
package de.aldevo.duckdo.mobile.core

import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** Snippet/template commands behind the editor's `/` command menu. Plain text is passed in and the
 * [Result] — replacement text plus the caret range to select — is returned; the caller inserts
 * [Result.replacement] and selects `selectStart..selectEnd` (parameter slots like "Spalte 1",
 * "Bereich", "Titel" stay selected so you can type over them). The leading tab indentation of the
 * command line is carried into the snippet.
 * - with an argument ("/token text"), a command only applies when Enter was pressed;
 * - without one ("/token"), it applies either way. */
object SlashCommands {
    data class Command(val name: String, val detail: String)
    data class Result(
        val replacement: String,
        val selectStart: Int,
        val selectEnd: Int,
        /** The "/vorlage" command: a template should be picked rather than text edited now.
         * False by default, so every other command is unaffected. */
        val pickTemplate: Boolean = false,
    )

    /**
     * Declared order is the menu order within each suggestion group, and every name here must also
     * appear in the alternation of the full pattern, or apply never matches it.
     */
    val all = listOf(
        Command("h1", "Überschrift 1"),
        Command("h2", "Überschrift 2"),
        Command("h3", "Überschrift 3"),
        Command("collapsible", "Einklappbarer Bereich"),
        Command("vorlage", "Vorlage einfügen"),
        Command("datum", "Heutiges Datum"),
        Command("code", "Code-Block"),
        Command("hinweis", "Hinweiskasten"),
        Command("tabelle", "Tabelle"),
    )

    // A complete command line: indentation, "/name", an optional argument and optional trailing blanks.
    private val full =
        Regex("""^(\t*)/(h1|h2|h3|collapsible|vorlage|datum|code|hinweis|tabelle)(?:[ \t]+(\S.*?))?[ \t]*$""")
    /**
     * The whole prefix must be tabs, a slash and letters or digits, so typing a space or any other
     * character ends the query and query returns null.
     */
    private val typing = Regex("""^\t*/([\p{L}0-9]*)$""")

    /** The command name currently being typed at its line start (e.g. "he" in "/he"), or null if we
     * are not typing one. A leading tab indentation is allowed, so this works inside the outline. */
    fun query(prefix: String): String? = typing.find(prefix)?.groupValues?.get(1)

    /** Filtered suggestions: names starting with [query] first, then any that contain it. */
    fun suggestions(query: String): List<Command> {
        /**
         * All names are lowercase, so lowercasing the query makes matching case-insensitive; an
         * empty query matches every name by startsWith and returns the full list in declared
         * order.
         */
        val q = query.lowercase()
        val starts = all.filter { it.name.startsWith(q) }
        /**
         * Names already in starts are excluded here, so no command appears twice.
         */
        val contains = all.filter { !it.name.startsWith(q) && it.name.contains(q) }
        return starts + contains
    }

    /**
     * Apply a command line (prefix = text from line start up to the cursor).
     * [newline] is true when the user pressed Enter rather than typing a trailing space.
     */
    fun apply(prefix: String, newline: Boolean, today: LocalDate = LocalDate.now()): Result? {
        // The lazy argument group followed by [ \t]*$ keeps trailing blanks out of the argument,
        // and an unknown or glued name such as "/h1x" fails the match, giving null.
        val m = full.find(prefix) ?: return null
        val tabs = m.groupValues[1]
        val name = m.groupValues[2]
        val arg = m.groups[3]?.value
        // A command with an argument applies only after Enter.
        if (!newline && arg != null) return null
        return when (name) {
            "h1", "h2", "h3" -> {
                // The digit in the name sets the number of hashes: "\t/h2 Ziel" with Enter gives
                // "\t## Ziel\n\t", with the caret after the last tab.
                var repl = tabs + "#".repeat(name[1].digitToInt()) + " " + (arg ?: "")
                if (newline) repl += "\n$tabs" // continue on a fresh line at the same level
                end(repl)
            }
            "collapsible" -> {
                val sum = arg ?: "Bereich"
                var repl = tabs + "▾ " + sum
                if (newline) repl += "\n$tabs\t" // content one level down
                // Offset 2 skips "▾ " (the triangle is one char), so with no tabs the range 2..9
                // selects "Bereich".
                if (arg == null) Result(repl, tabs.length + 2, tabs.length + 2 + sum.length) else end(repl)
            }
            "hinweis" -> {
                val title = arg ?: "Titel"
                val repl = tabs + "> [!note] " + title + "\n$tabs> "
                // "> [!note] " is 10 chars, so the range covers exactly the title. This snippet
                // always adds the "> " continuation line, even without Enter.
                if (arg == null) Result(repl, tabs.length + 10, tabs.length + 10 + title.length) else end(repl)
            }
            "code" -> {
                val lang = arg ?: ""
                val repl = tabs + "```" + lang + "\n$tabs\n$tabs```"
                // The caret goes to the empty middle line: tabs, three backticks, lang, newline,
                // tabs again. With one tab and "kt" that is 2 + 4 + 2 = 8.
                val c = tabs.length * 2 + 4 + lang.length
                Result(repl, c, c)
            }
            "tabelle" -> {
                val repl = tabs +
                    "| Spalte 1 | Spalte 2 | Spalte 3 |\n$tabs" +
                    "| -------- | -------- | -------- |\n$tabs" +
                    "|          |          |          |"
                // Offset 2 skips "| ", and "Spalte 1" is 8 chars, giving tabs+2..tabs+10. Any
                // argument is ignored.
                Result(repl, tabs.length + 2, tabs.length + 10) // first header cell
            }
            "datum" -> {
                val date = today.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
                // Without Enter there is never an argument here, so a trailing space stands in for
                // the one the user just typed; with Enter, a fresh line at the same indentation
                // follows.
                end(tabs + date + (arg?.let { " $it" } ?: "") + if (newline) "\n$tabs" else " ")
            }
            "vorlage" -> Result(tabs, tabs.length, tabs.length, pickTemplate = true)
            else -> null
        }
    }

    /**
     * Collapses the selection to the end of the replacement, so the caret sits after the inserted
     * text.
     */
    private fun end(repl: String) = Result(repl, repl.length, repl.length)
}
