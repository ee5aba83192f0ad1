package de.aldevo.duckdo.mobile.core

/** The stable-ID convention: `page/…` notes are pages; `zettel/<slug>` notes
 *  are standalone; `sub/<parent-slug>/<name>` are subpages bound to a parent;
 *  `daily/…` and `tpl/…` are daily notes and templates. */
object NoteIds {
    /** The legacy main note's id. */
    const val LEGACY_MAIN = "main"

    /** The private start page's id. */
    const val PAGE_PRIVATE = "page/private"

    /** The work start page's id. */
    const val PAGE_WORK = "page/work"

    fun isPage(id: String): Boolean = id.startsWith("page/")
    fun isZettel(id: String): Boolean = id.startsWith("zettel/")
    fun isSubpage(id: String): Boolean = id.startsWith("sub/")
    fun isDaily(id: String): Boolean = id.startsWith("daily/")
    fun isTemplate(id: String): Boolean = id.startsWith("tpl/")

    /** `sub/<parent-slug>/<name>` — parts joined with '/'. */
    fun subpageId(slug: String, name: String): String = "sub/$slug/$name"

    /** `daily/<dayKey>`. */
    fun dailyId(dayKey: String): String = "daily/$dayKey"

    /** `tpl/<name>`. */
    fun templateId(name: String): String = "tpl/$name"

    /** For `sub/<parent-slug>/<name>`, split into `(parentSlug, name)`. */
    fun parseSubpage(id: String): Pair<String, String>? {
        if (!isSubpage(id)) return null
        val rest = id.removePrefix("sub/")
        // lastIndexOf lets the parent slug hold '/', but never the name: "sub/a/b/c" parses to
        // ("a/b", "c").
        val cut = rest.lastIndexOf('/')
        // A negative cut means no slash, zero means an empty slug ("sub//x"), and a last-position
        // cut means an empty name. All three give null.
        if (cut <= 0 || cut == rest.length - 1) return null
        return rest.substring(0, cut) to rest.substring(cut + 1)
    }

    /** For `daily/<dayKey>`, the day key. */
    fun dayKey(id: String): String? = if (isDaily(id)) id.removePrefix("daily/") else null

    /** The top-level `zettel/<slug>` a `sub/<parent>/<name>` id belongs to. */
    fun parentZettel(subId: String): String? = parseSubpage(subId)?.let { "zettel/${it.first}" }

    /** The kind of an id/path. */
    fun kind(id: String): String = when {
        // Ids without a known prefix, including LEGACY_MAIN, fall through to "zettel".
        isPage(id) -> "page"
        isSubpage(id) -> "sub"
        isDaily(id) -> "daily"
        isTemplate(id) -> "tpl"
        else -> "zettel"
    }
}
