package de.aldevo.duckdo.mobile.core

/**
 * Erkennt `[[Seitenname]]`-Verweise und `#tag`/`#p/tag`-Schlagworte im Notiztext.
 * `#` zählt nur, wenn unmittelbar davor kein Wortzeichen, `#`, `/` oder `&` steht,
 * also nicht in Fließtext-Fragmenten wie `AT#660033` oder `Seite#tag`. Die reservierten
 * Namensräume (`page/`, `cu/`) sowie reine Zahlen werden übersprungen, und Tags innerhalb
 * von `[[...]]`-Verweisen werden unterdrückt, damit z. B. ein `#` in einem
 * Abschnittsverweis nie als zweites, überlappendes Tag erscheint.
 */
object WikiLinks {

    data class Link(
        /** Voller Verweis, inklusive `[[`/`]]`/`|alias`. */
        val range: TextSpan,
        val target: String,
        /** Nur der Zielname (ohne `[[`/`]]`). */
        val targetRange: TextSpan,
        val alias: String?,
        /** Bereich des sichtbaren Alias-Texts (ohne `|`); null, wenn kein Alias gesetzt ist. */
        val aliasRange: TextSpan?,
    ) {
        val label: String get() = alias ?: target

        /** Bereich des tatsächlich sichtbaren Texts (Alias, wenn gesetzt) — was eine Markdown-Vorschau markieren soll. */
        val visibleRange: TextSpan get() = if (alias != null && aliasRange != null) aliasRange else targetRange
    }

    data class Tag(
        /** Der gesamte `#tag`-Bereich, inklusive des führenden `#`. */
        val range: TextSpan,
        /** Tag-Text ohne führendes `#`-Zeichen. Behält die Groß-/Kleinschreibung wie im Text; vergleiche mit [TextFold.fold]. */
        val name: String,
    )

    // Ein Abschnittsverweis (`#Abschnitt`) darf seinerseits kein `]` enthalten,
    // damit ein späterer, eigenständiger `[[Ziel]]`-Verweis in derselben Zeile
    // nicht die [[-Ende-Zählung durcheinanderbringt.
    val linkRegex = """(?<!!)\[\[([^\]\n|#]+)(?:#[^\]\n|]*)?(?:\|([^\]\n]+))?\]\]""".toRegex()

    // Erlaubtes erstes Zeichen: Buchstabe oder Ziffer (nach Unicode-Kategorie,
    // nicht nur a-z — "#aufgängle" soll zählen) oder Unterstrich.
    // Kein unmittelbares Wortzeichen davor (\p{L}, \p{N}, _) sowie kein #, /,
    // & — das verhindert AT#660033 oder page/foo#tag. Ein vorangehendes
    // "/" (URL-Pfad) und "&" (HTML-&#nnn;-Entität) gelten damit als Grenze.
    val tagRegex = """(?<![\p{L}\p{N}_/#&])#([\p{L}\p{N}_][\p{L}\p{N}_\-/]*)""".toRegex()

    /** Reservierte Namensräume, die nie als #tag gezählt werden (z. B. interne Verweis-Formate). */
    internal val reservedTagPrefixes = listOf("page/", "cu/")

    // Trimmt Tabs und Unicode-Leerzeichen (Kategorie Zs, z. B. NBSP) an beiden Enden.
    internal fun trimSpaces(s: String): String {
        /**
         * Only tabs and Zs separators count as space; newlines and other control characters are
         * kept. Empty or all-space input returns "" because a ends up past b.
         */
        fun isSpaceChar(c: Char): Boolean = (c == '\t') || (Character.getType(c) == Character.SPACE_SEPARATOR.toInt())
        var a = 0
        var b = s.length - 1
        var trimmedFront = false
        while (a <= b) {
            val c = if (trimmedFront) b else a
            val ch = s[c]
            val isSpace = isSpaceChar(ch)
            if (!trimmedFront) {
                if (isSpace) a++ else trimmedFront = true
            } else if (isSpace) {
                b--
            } else {
                break
            }
        }
        return s.substring(a, b + 1)
    }

    // Unicode-Ziffern und Zahlzeichen (Kategorien Nd, Nl, No).
    private fun isNumber(c: Char): Boolean {
        val type = Character.getType(c).toByte()
        return type == Character.DECIMAL_DIGIT_NUMBER || type == Character.LETTER_NUMBER || type == Character.OTHER_NUMBER
    }

    fun links(text: String): List<Link> {
        val found = mutableListOf<Link>()

        for (match in linkRegex.findAll(text)) {
            val targetRaw = match.groups[1]!!
            // Only the target text is trimmed. targetRange keeps the raw group bounds, so "[[ Foo
            // ]]" gives target "Foo" over a 5-character range.
            val target = trimSpaces(targetRaw.value)
            // A target made only of spaces, as in "[[ ]]", produces no link at all.
            if (target.isEmpty()) continue
            val aliasRaw = match.groups[2]
            // This range comes from the untrimmed alias. It stays set even when the trimmed alias
            // is empty and alias becomes null; visibleRange then falls back to targetRange because
            // it checks alias first.
            val aliasRange = aliasRaw?.let { TextSpan(it.range.first, it.range.last + 1) }
            val alias = aliasRaw?.value?.let { trimSpaces(it) }

            found += Link(
                range = TextSpan(match.range.first, match.range.last + 1),
                target = target,
                targetRange = TextSpan(targetRaw.range.first, targetRaw.range.last + 1),
                alias = if (alias.isNullOrEmpty()) null else alias,
                aliasRange = aliasRange,
            )
        }

        return found
    }

    fun tags(text: String): List<Tag> {
        // Link spans are collected once up front, so each tag match is tested against every link,
        // including links that start after it.
        val linkSpans = linkRegex.findAll(text).map { TextSpan(it.range.first, it.range.last + 1) }.toList()
        val found = mutableListOf<Tag>()

        for (match in tagRegex.findAll(text)) {
            // Endende '/' oder '-' nicht mitnehmen.
            var name = match.groupValues[1]
            while (name.isNotEmpty() && (name.last() == '/' || name.last() == '-')) {
                name = name.dropLast(1)
            }
            val lower = name.lowercase()
            if (name.isEmpty()) continue
            // dropLast(1) also matches the bare namespace word, so "#page" and "#Cu" are skipped
            // as well as "#page/x". "#page/" arrives here as "page" once the trailing slash is
            // stripped.
            if (reservedTagPrefixes.any { lower.startsWith(it) || lower == it.dropLast(1) }) continue // z. B. page/, cu/
            // Numbers in any script are skipped, e.g. "#123" or Arabic-Indic digits, but "#12a" is
            // kept.
            if (name.all { isNumber(it) }) continue
            // Von einem [[...]]-Verweis eingeschlossen? Verhindert ein überlappendes/falsches Tag,
            // wenn wir das "#" innerhalb eines Abschnittsverweises oder eines Anzeigebeschriftungsverweises sehen.
            val matchSpan = TextSpan(match.range.first, match.range.last + 1)
            // In "[[Seite| #tag]]" the "#" follows a space, so tagRegex matches it; only this
            // overlap check drops it.
            if (linkSpans.any { it.intersects(matchSpan) }) continue

            // The range is rebuilt from the trimmed name, so "#foo/-" yields name "foo" and a
            // 4-character range, not the 6 characters matched.
            found += Tag(
                range = TextSpan(match.range.first, match.range.first + 1 + name.length),
                name = name,
            )
        }

        return found
    }

    /** Verweis, dessen Bereich [offset] enthält (für Klick-zum-Navigieren). */
    fun linkAt(text: String, offset: Int): Link? = links(text).find { it.range.contains(offset) }

    /** Tag, dessen Bereich [offset] enthält (für Klick-zum-Filtern). */
    fun tagAt(text: String, offset: Int): Tag? = tags(text).find { it.range.contains(offset) }

    /**
     * Text, so wie eine Markdown-Vorschau ihn darstellen sollte: Jeder `[[Ziel]]`-Verweis wird durch seinen Anzeigetext
     * ([Link.label]) ersetzt, alles andere bleibt unverändert. Nutzt [Link.range] (das das `|` enthält, wenn ein Alias gesetzt ist), damit der Alias-Teil auf keine Weise als Text durchrutscht.
     */
    fun displayText(text: String): String {
        val found = links(text)
        if (found.isEmpty()) return text

        val sb = StringBuilder(text)
        // Replacing from the last link backwards keeps the start/end of earlier links valid while
        // labels change the length. This relies on links() returning matches in text order.
        for (link in found.asReversed()) {
            sb.replace(link.range.start, link.range.end, link.label)
        }
        return sb.toString()
    }

    /**
     * Normalisierter Übereinstimmungsschlüssel für Seitennamen-Vergleiche.
     */
    fun key(name: String): String = TextFold.fold(trimSpaces(name))
}
