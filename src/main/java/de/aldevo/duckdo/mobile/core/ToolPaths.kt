/*
 * Checks that relative tool paths stay inside plain, non-hidden names and limits writes to
 * data/<key>.json files. isWritable strips that prefix and suffix and hands the remainder to
 * isSafeKey. dataPath builds exactly the path that isWritable accepts for a valid key.
 */
package de.aldevo.duckdo.mobile.core

/** Pfad-Sicherheit für Tool-Pfade. */
object ToolPaths {
    private val partChar = Regex("^[\\p{L}\\p{M}\\p{N}._\\- ]+$") // Unicode-Buchstaben, Marks, Ziffern, `._-`, Leerzeichen
    /**
     * Keys are 1 to 64 ASCII letters, digits, underscores or hyphens.
     */
    private val key = Regex("^[A-Za-z0-9_-]{1,64}$")

    /** Sicher ist ein relativer, nicht leerer Pfad mit höchstens 200 Zeichen ohne Backslash,
     * dessen Segmente nicht leer sind, nicht mit einem Punkt beginnen und nur erlaubte Zeichen tragen. */
    fun isSafe(path: String): Boolean {
        if (path.isEmpty() || path.length > 200) return false
        // Absolute paths and backslashes are rejected before the path is split on slashes.
        if (path.startsWith("/") || path.contains('\\')) return false
        // Empty segments from doubled, leading or trailing slashes fail, and hidden names such as
        // .git are rejected.
        return path.split("/").all { part ->
            part.isNotEmpty() && !part.startsWith(".") && part != ".." && part.matches(partChar)
        }
    }

    /** Schreibbar ist nur `data/<schlüssel>.json` mit sicherem Schlüssel. */
    fun isWritable(path: String): Boolean =
        path.startsWith("data/") && path.endsWith(".json") && isSafeKey(path.removePrefix("data/").removeSuffix(".json"))

    /**
     * Because a slash fails the key pattern, data/a/b.json is not writable even though it is a
     * safe path.
     */
    fun isSafeKey(value: String): Boolean = key.matches(value)

    fun dataPath(storeKey: String): String = "data/$storeKey.json"
}
