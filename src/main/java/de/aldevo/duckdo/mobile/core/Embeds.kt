package de.aldevo.duckdo.mobile.core

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern

/**
 * Detects and validates vault image / ink embed references.
 */
object Embeds {
    /** Vault-relative subfolder for all embedded attachments (images, handwriting). */
    const val FOLDER_NAME = "attachments"

    /** Extensions we embed and store. */
    val allowedExtensions: Set<String> = setOf("png", "jpg", "jpeg", "gif", "webp", "heic")

    // `![[file]]` or `![[file|alias]]` — match group 1 is the filename/vault path, part before the
    // optional `|` alias. `[^\]\n]` keeps the match from crossing a newline or the bracket.
    private val pattern = Pattern.compile("!\\[\\[([^\\]\\n]+)\\]\\]")

    /**
     * Extracts the referenced attachment names from image embeds, in order, without duplicates.
     * Returns filenames or vault-relative paths, the same strings the notes use.
     */
    fun names(text: String): List<String> {
        // A LinkedHashSet keeps first-seen order while dropping repeated references.
        val out = LinkedHashSet<String>()
        val matcher = pattern.matcher(text)
        while (matcher.find()) {
            val raw = matcher.group(1).orEmpty()
            // Drops the alias after the first `|`; an embed like `![[ |x]]` trims to empty and is
            // skipped.
            val name = raw.substringBefore('|').trim()
            if (name.isNotEmpty()) out.add(name)
        }
        return out.toList()
    }

    /**
     * True when [name] is a plausible attachment filename we will use on the local filesystem:
     * rejects traversal / hidden / exotic paths and checks the extension against [allowedExtensions].
     */
    fun isSafeName(name: String): Boolean {
        if (name.isEmpty() || name.length > MAX_NAME_LENGTH) return false
        if (name.startsWith(".")) return false
        // Any `..` is refused, so a name such as `a..png` fails too, not only traversal segments.
        if (name.contains('/') || name.contains('\\') || name.contains("..") || name.contains(':')) {
            return false
        }
        if (name.any { it.isISOControl() }) return false
        // A name with no dot yields an empty extension, which is rejected; lowercasing lets `PNG`
        // pass.
        val ext = name.substringAfterLast('.', "").lowercase()
        return ext in allowedExtensions
    }

    /**
     * `duckdo-hand-<yyyyMMdd-HHmmss><suffix>.png` — the default file name when the user saves
     * handwriting ([millis] is ms, [suffix] the caller's disambiguator).
     */
    fun handwritingName(millis: Long = System.currentTimeMillis(), suffix: String = ""): String {
        // Built per call because SimpleDateFormat is not thread-safe; Locale.US keeps the digits
        // ASCII, and the default time zone applies.
        val fmt = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US)
        val stamp = fmt.format(Date(millis))
        return "duckdo-hand-$stamp$suffix.png"
    }

    /** Wraps a bare filename in embed syntax. */
    fun embed(name: String): String = "![[$name]]"

    const val MAX_NAME_LENGTH = 120
}
