/*
 * Cleans a typed sub-page name, rejects empty or reserved results, and finds a free variant
 * through a caller-supplied lookup. valid runs sanitize first, so the reserved check sees the
 * tidied name.
 */
package de.aldevo.duckdo.mobile.core

/**
 * Pure rules for naming a sub page.
 */
object SubPageNames {

  /** Tidy the raw name from the input: no slashes, no leading dots, no trailing ".md". */
  fun sanitize(name: String): String {
    // Path and drive separators become "-", and newlines become spaces.
    var s = name
      .replace("/", "-")
      .replace(":", "-")
      .replace("\\", "-")
      .replace("\n", " ")
      .trim()

    // Leading dots would make the name a hidden file.
    while (s.startsWith(".")) s = s.drop(1)

    // Drop a typed ".md" extension.
    if (s.lowercase().endsWith(".md")) s = s.dropLast(3)

    // Trimmed again because removing dots or ".md" can expose blanks: ". notes.md" becomes
    // "notes", which valid then rejects as reserved.
    return s.trim()
  }

  /**
   * The saveable name, or null when nothing usable is left or the name is one of the
   * reserved words (compared case-insensitively).
   */
  fun valid(name: String): String? {
    val s = sanitize(name)
    return if (s.isEmpty() || s.lowercase() in reserved) null else s
  }

  /** The first free "<name> N" when [name] is already taken; [name] itself otherwise. */
  fun unique(name: String, isTaken: (String) -> Boolean): String {
    if (!isTaken(name)) return name
    // Numbering starts at 2, so the first copy of "Plan" is "Plan 2". The loop only ends when
    // isTaken reports a free name.
    var n = 2
    while (isTaken("$name $n")) n += 1
    return "$name $n"
  }

  /**
   * Entries are lowercase because valid lowercases the name before the lookup.
   */
  private val reserved = setOf("zettel", "notes", "todos")
}
