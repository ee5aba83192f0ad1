package de.aldevo.duckdo.mobile.core

import java.util.UUID
import kotlinx.serialization.Serializable

/** Custom colour rule: a query mapped to a colour. */
@Serializable
data class GraphGroup(
    val query: String,
    /** colour as hex without '#', e.g. "7c9cff" */
    val colorHex: String,
    val id: String = UUID.randomUUID().toString(),
) {
    /** `0xAARRGGBB` ARGB int, or null if [colorHex] is malformed. */
    val argb: Int?
        get() = parseHex(colorHex)

    companion object {
        fun parseHex(hex: String): Int? {
            val h = hex.trim().removePrefix("#")
            // Any non-hex character means null, so toLong below cannot throw.
            if (h.any { Character.digit(it, 16) < 0 }) return null
            val argbStr = when (h.length) {
                6 -> "ff$h"            // RRGGBB -> opaque ARGB
                8 -> h                  // already AARRGGBB
                3 -> h.map { "$it$it" }.joinToString("").let { "ff$it" } // RGB short
                else -> return null
            }
            // Eight hex digits can exceed Int range, so parse as Long; toInt keeps the bits,
            // making opaque colours negative.
            return argbStr.toLong(16).toInt()
        }
    }
}
