package de.aldevo.duckdo.mobile.core

/** A tolerant reader / writer for the YAML frontmatter block at the top of
 *  a note file.
 *
 *  Unlike a general YAML parser, every edit here is *surgical*: [setting],
 *  [removing] and [merging] only touch the lines they need to, so everything
 *  the user typed by hand — existing keys, comments, odd formatting — is
 *  preserved byte-for-byte.
 *
 *  We parse only the two shapes the app itself writes:
 *  ```
 *  ---
 *  date: 2026-07-14
 *  created: 2026-07-14 22:40
 *  tags: [duck, test, ai]
 *  ---
 *  ```
 *  i.e. `key: scalar` lines (possibly quoted) and `key: [flow, list]` lines,
 *  plus block-style `key:` / `- item` lists for tolerance. Anything else
 *  (nested maps, folded scalars, …) is ignored by [parse] but left untouched
 *  on disk. Anchors, tags, merge keys and multi-document streams are not
 *  handled. */
object Frontmatter {

    sealed class Value {
        /** The scalar, or the list's items; an empty [Text] yields no items —
         *  a bare `key:` is treated as an empty list rather than the string "". */
        abstract val items: List<String>

        /** Flow (`[a, b]`) or block (`- a`) list. */
        data class Items(val list: List<String>) : Value() {
            override val items: List<String>
                get() = list
        }

        /** Plain, double-quoted, or single-quoted scalar. */
        data class Text(val text: String) : Value() {
            override val items: List<String>
                get() = if (text.isEmpty()) emptyList() else listOf(text)
        }
    }

    data class Entry(val key: String, val value: Value)

    /** Tags the app manages itself (`project/…` and `type/…`), which must
     *  not surface as normal tags. */
    fun isSystemTag(tag: String): Boolean {
        /**
         * The match is case-insensitive, so "Project/Foo" is a system tag.
         */
        val t = tag.lowercase()
        return t.startsWith("project/") || t.startsWith("type/")
    }

    /** A delimiter line is `---` plus nothing but whitespace — this also
     *  matches CRLF files, whose lines end in `\r` (`split("\n")` keeps it). */
    internal fun isDelimiter(line: String): Boolean =
        line.startsWith("---") && line.trim() == "---"

    /** How many leading lines belong to the frontmatter block (0 = none).
     *  Valid only from line 0 with a closing delimiter line after it.
     *  [lines] is the content split on "\n"; a CRLF line's trailing
     *  "\r" does not matter. */
    internal fun lineCount(lines: List<String>): Int {
        if (lines.isEmpty() || !isDelimiter(lines[0])) return 0
        // The count includes the closing delimiter, so ["---", "a: 1", "---", "body"] gives 3. An
        // unclosed opening delimiter yields 0, not a partial block.
        for (i in 1 until lines.size) if (isDelimiter(lines[i])) return i + 1
        return 0
    }

    /**
     * The prefix check skips splitting a whole note that cannot start with a block.
     */
    fun lineCount(text: String): Int =
        if (text.startsWith("---")) lineCount(text.split("\n")) else 0

    /** Splits [text] into (frontmatter block including both delimiter lines,
     *  body), or (`""`, whole text) when there is no valid block. The split
     *  point is taken on the raw string, not a rejoined copy, so the
     *  two halves always concatenate to the original. */
    fun split(text: String): Pair<String, String> {
        // The loop walks the raw string newline by newline, n times. If the closing delimiter is
        // the last line and has no trailing newline, the third search in "---\na: 1\n---" finds
        // nothing, so the whole text is the block and the body is empty.
        val n = lineCount(text)
        if (n <= 0) return Pair("", text)
        var idx = 0
        repeat(n) {
            val nl = text.indexOf('\n', idx)
            if (nl == -1) return Pair(text, "")
            idx = nl + 1
        }
        return Pair(text.substring(0, idx), text.substring(idx))
    }

    /** All top-level keys, in file order. */
    fun parse(text: String): List<Entry> {
        val l = text.split("\n")
        val n = lineCount(l)
        if (n <= 2) return emptyList()  // open+close delimiters only → nothing inside
        val entries = mutableListOf<Entry>()
        var i = 1
        while (i < n - 1) {
            val kv = keyValue(l[i])
            if (kv != null) {
                val (key, raw) = kv
                // An empty value is a block list only if at least one "- item" line follows.
                // Otherwise it stays an empty Text.
                if (raw.isEmpty()) {
                    // Block-style list: subsequent "- item" lines.
                    val items = mutableListOf<String>()
                    var j = i + 1
                    while (j < n - 1) {
                        val item = listItem(l[j]) ?: break
                        items.add(item)
                        j++
                    }
                    if (j > i + 1) {
                        entries.add(Entry(key, Value.Items(items)))
                        i = j
                        continue
                    }
                    entries.add(Entry(key, Value.Text("")))
                } else {
                    entries.add(Entry(key, parseValue(raw)))
                }
            }
            i++
        }
        return entries
    }

    /** First match wins; keys match case-insensitively. */
    fun value(key: String, text: String): Value? {
        return parse(text).firstOrNull { it.key.lowercase() == key.lowercase() }?.value
    }

    /** Canonical `tags` list: split comma/space-separated values, strip
     *  leading '#', drop system tags and empties. */
    fun tags(text: String): List<String> {
        val v = value("tags", text) ?: return emptyList()
        val raw = when (v) {
            is Value.Items -> v.list
            is Value.Text -> v.text.split(',', ' ').filter { it.isNotEmpty() }
        }
        return raw.map { if (it.startsWith("#")) it.substring(1) else it }
            .filter { it.isNotEmpty() && !isSystemTag(it) }
    }

    /** A tags value's items, split as [tags] splits them, with '#' and system tags kept. */
    private fun tagItems(v: Value): List<String> = when (v) {
        is Value.Items -> v.list
        is Value.Text -> v.text.split(',', ' ').filter { it.isNotEmpty() }
    }

    /** Surgically sets [key]. When the key exists, only its own lines are
     *  replaced, and a block list is rewritten in block style (otherwise a
     *  list is written flow). When it does not, the key is appended to the
     *  existing block before the closing `---`. Without a block, one is
     *  created. */
    fun setting(key: String, value: Value, text: String): String {
        val lines = text.split("\n").toMutableList()
        val n = lineCount(lines)
        // Line endings are taken from the opening delimiter, and every inserted line gets the same
        // "\r" so a CRLF file stays uniform.
        val crlf = n > 0 && lines[0].endsWith("\r")
        var newLines = serialize(key, value, false)
        if (crlf) newLines = newLines.map { "$it\r" }

        // With no block, crlf is false, so the new block uses plain "\n" and is prepended to the
        // untouched text.
        if (n <= 0) {
            val block = listOf("---") + newLines + listOf("---")
            return block.joinToString("\n") + "\n" + text
        }
        val ext = extent(key, lines, n)
        if (ext != null) {
            val (start, end) = ext
            // More than one line in the extent means the key carried block list items, so the
            // replacement keeps block style.
            val wasBlock = end - start > 1
            // The key is rewritten with the casing already in the file, not the casing passed in.
            val originalKey = keyValue(lines[start])?.first ?: key
            var replacement = serialize(originalKey, value, wasBlock)
            if (crlf) replacement = replacement.map { "$it\r" }
            // Removing at the same index repeatedly works because each removal shifts the next
            // line down into it.
            for (k in 0 until (end - start)) lines.removeAt(start)
            lines.addAll(start, replacement)
            return lines.joinToString("\n")
        }

        // Append before the closing delimiter.
        lines.addAll(n - 1, newLines)
        return lines.joinToString("\n")
    }

    /** Removes [key]'s line(s) — including a block list's items. The
     *  block itself is dropped when no content lines remain. */
    fun removing(key: String, text: String): String {
        val lines = text.split("\n").toMutableList()
        val n = lineCount(lines)
        if (n <= 0) return text
        val ext = extent(key, lines, n) ?: return text
        val (start, end) = ext
        for (k in 0 until (end - start)) lines.removeAt(start)
        if (lineCount(lines) == 2) {
            lines.removeAt(0)
            lines.removeAt(0)
        }
        return lines.joinToString("\n")
    }

    /** Adds [template]'s keys into [note]'s frontmatter without touching what
     *  is already there: a key the note lacks is added, but an existing value
     *  never is — except `tags`, which is unioned. */
    fun merging(template: List<Entry>, note: String): String {
        var out = note
        val existing = parse(note)
        for (entry in template) {
            // Lookups use the note as first parsed, not the running output.
            val current = existing.firstOrNull { it.key.lowercase() == entry.key.lowercase() }
            if (current == null) {
                out = setting(entry.key, entry.value, out)
            } else if (entry.key.lowercase() == "tags") {
                // Never overwrite the user's tags; only add what the note lacks.
                // A scalar on either side counts as its comma- or space-separated tags.
                val had = tagItems(current.value)
                val merged = had.toMutableList()
                for (t in tagItems(entry.value)) if (t !in merged) merged.add(t)
                // Tags are only rewritten when the union actually added something, so an unchanged
                // tags line keeps its original formatting.
                if (merged != had) {
                    out = setting(current.key, Value.Items(merged), out)
                }
            }
        }
        return out
    }

    // — Line helpers —

    /** Parses a top-level `key: raw` line (column 0, `: `/EOL after the key).
     *  Returns null for comments, indented lines, list items, and prose. */
    private fun keyValue(line: String): Pair<String, String>? {
        // The "\r" is stripped before parsing so a bare "key:\r" still counts as an empty value.
        val l = if (line.endsWith("\r")) line.dropLast(1) else line  // CRLF files
        // Top-level only: column 0, not a comment or list item.
        val first = l.firstOrNull() ?: return null
        if (first.isWhitespace() || first == '#' || first == '-') return null
        val colon = l.indexOf(':')
        if (colon == -1) return null
        val key = trimSpaces(l.substring(0, colon))
        if (key.isEmpty()) return null                       // not a key line
        val after = l.substring(colon + 1)
        // A colon must be followed by a space, a tab or the end of the line. "time:12" is
        // therefore not a key line.
        if (after.isNotEmpty() && after[0] != ' ' && after[0] != '\t') return null
        return Pair(key, trimSpaces(after))
    }

    private fun listItem(line: String): String? {
        val t = line.trim()
        // trim() removes indentation and a CRLF "\r". A lone "-" yields an empty item.
        if (!t.startsWith("- ") && t != "-") return null
        return unquote(trimSpaces(t.substring(1)))
    }

    private fun parseValue(raw: String): Value {
        if (raw.startsWith("[") && raw.endsWith("]") && raw.length >= 2) {
            val inner = raw.substring(1, raw.length - 1)
            // A comma inside a quoted item, as serialize writes it, does not split the item.
            val items = flowItem.findAll(inner).map { it.value }
                .filter { it.isNotEmpty() }
                .map { unquote(trimSpaces(it)) }
                .filter { it.isNotEmpty() }
                .toList()
            return Value.Items(items)
        }
        return Value.Text(unquote(raw))
    }

    /** One flow list item: a quoted item up to the next comma, or a run without commas. */
    private val flowItem = Regex("""\s*(?:"(?:[^"\\]|\\.)*"|'[^']*')\s*(?=,|$)|[^,]+""")

    private fun unquote(s: String): String {
        if (s.length >= 2) {
            val f = s.first()
            if ((f == '"' || f == '\'') && s.last() == f) {
                val inner = s.substring(1, s.length - 1)
                // Only \" is unescaped inside double quotes. Single-quoted text is returned as is.
                return if (f == '"') inner.replace("\\\"", "\"") else inner
            }
        }
        return s
    }

    /** Characters that make a scalar ambiguous at the start, per YAML. */
    private val special = setOf('[', '{', '#', '&', '*', '!', '|', '>', '\'', '"', '%', '@', '`', '-', '?')

    private fun quoteIfNeeded(s: String): String {
        val needs = s.contains(": ") || s.contains(" #") || s.endsWith(":") ||
            s.firstOrNull()?.let { it in special } ?: false ||
            s != trimSpaces(s)
        if (!needs) return s
        return "\"" + s.replace("\"", "\\\"") + "\""
    }

    /** Serializes one entry's canonical lines (block list when asked). */
    private fun serialize(key: String, value: Value, block: Boolean): List<String> {
        return when (value) {
            is Value.Text ->
                listOf(if (value.text.isEmpty()) "$key:" else "$key: ${quoteIfNeeded(value.text)}")
            is Value.Items -> {
                if (block) {
                    listOf("$key:") + value.list.map { "  - ${quoteIfNeeded(it)}" }
                } else {
                    val inner = value.list.map {
                        if (it.contains(",")) "\"$it\"" else quoteIfNeeded(it)
                    }
                    listOf("$key: [${inner.joinToString(", ")}]")
                }
            }
        }
    }

    /** A key line's (start, end) — end one past its content lines; block
     *  list items included. null when the key is absent from the block. */
    private fun extent(key: String, lines: List<String>, n: Int): Pair<Int, Int>? {
        val wanted = key.lowercase()
        var i = 1
        while (i < n - 1) {
            val kv = keyValue(lines[i])
            if (kv == null) {
                i++
                continue
            }
            val (k, raw) = kv
            if (k.lowercase() == wanted) {
                var end = i + 1
                if (raw.isEmpty()) {
                    // As in parse, list items are only absorbed after an empty value, so extent
                    // and parse agree on where a key ends.
                    while (end < n - 1 && listItem(lines[end]) != null) end++
                }
                return Pair(i, end)
            }
            i++
        }
        return null
    }

    /** Trims only tabs and Unicode space separators (Zs, which includes the
     *  plain space). Unlike `String.trim()`, line breaks and other control
     *  characters are kept. */
    internal fun trimSpaces(s: String): String {
        var a = 0
        var b = s.length - 1
        // Zs includes the no-break space U+00A0, which String.trim() would keep.
        fun ws(c: Char) = c == ' ' || c == '\t' || Character.getType(c) == Character.SPACE_SEPARATOR.toInt()
        while (a <= b && ws(s[a])) a++
        while (b >= a && ws(s[b])) b--
        return s.substring(a, b + 1)
    }
}
