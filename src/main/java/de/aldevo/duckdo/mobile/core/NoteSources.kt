/*
 * Builds the searchable note list and the parent-child graph edges from the ids in the store.
 * fromStore adds entries in a fixed order: the two pages, then projects, then subpages, then daily
 * notes. A shared seen set means the first entry for an id wins. Ids for which read returns no
 * text are left out. structure and fromStore use the same parentSlug rule for nesting projects.
 */
package de.aldevo.duckdo.mobile.core

/**
 * Entscheidet, welche Notizen wir indizieren und wie der Graph sie anordnet.
 */
object NoteSources {

    /**
     * Daily ids are sorted in descending string order before this limit applies, so only the first
     * 400 in that order are kept.
     */
    const val MAX_DAILY = 400

    /** Baut die Quellen aus den vorhandenen Ids (direkt aus dem Store). */
    fun fromStore(
        ids: List<String>,
        read: (String) -> String?,
        displayName: (String) -> String
    ): List<NoteSource> {
        val out = mutableListOf<NoteSource>()
        val seen = HashSet<String>()

        fun add(id: String, title: String, kind: NoteKind, aliases: List<String>, detail: String) {
            // The id is marked as seen before it is read, so an id whose read returns null is
            // never tried again later.
            if (!seen.add(id)) return
            val text = read(id) ?: return
            out += NoteSource(id, title, kind, text, aliases, detail, id)
        }

        val set = ids.toSet()
        // Seiten (Privat / Arbeit).
        if ("page/private" in set) {
            add("page/private", displayName("page/private"), NoteKind.PAGE, listOf("Privat"), "Seite")
        }
        if ("page/work" in set) {
            add("page/work", displayName("page/work"), NoteKind.PAGE, listOf("Arbeit"), "Seite")
        }

        // Projekte – mit Slug und Pfad der Anzeigenamen als Aliase.
        ids.filter { NoteIds.isZettel(it) }.forEach { id ->
            val slug = id.removePrefix("zettel/")
            // With zettel/a, zettel/a/b and zettel/a/b/c present, the chain for a/b/c becomes
            // [name(a), name(a/b), name(a/b/c)]. The walk stops at the first missing ancestor, so
            // if zettel/a/b is absent the chain is only [name(a/b/c)], even when zettel/a exists.
            val chain = mutableListOf(displayName(id))
            var parent = parentSlug(slug)
            while (parent != null && "zettel/$parent" in set) {
                chain.add(0, displayName("zettel/$parent"))
                parent = parentSlug(parent)
            }
            val aliases = listOf(slug, chain.joinToString("/"))
            // The detail lists only the ancestors. A top-level project, whose chain has one
            // element, gets "Projekt" instead.
            val detail = chain.dropLast(1).joinToString(" / ").ifEmpty { "Projekt" }
            add(id, displayName(id), NoteKind.PROJECT, aliases, detail)
        }

        // Unterseiten.
        ids.filter { NoteIds.isSubpage(it) }.forEach { id ->
            val (slug, page) = NoteIds.parseSubpage(id) ?: return@forEach
            // The display name is requested for the project id even if that project is not in ids.
            val project = displayName("zettel/$slug")
            val aliases = listOf("$project/$page", page)
            val detail = "Unterseite · $project"
            add(id, displayName(id), NoteKind.SUBPAGE, aliases, detail)
        }

        // Tagesnotizen (jüngste zuerst, begrenzt).
        ids.filter { NoteIds.isDaily(it) }
            .sortedDescending()
            .take(MAX_DAILY)
            .forEach {
                // Days without a day key return before add is called, so they are not marked as
                // seen.
                val day = NoteIds.dayKey(it) ?: return@forEach
                add(it, displayName(it), NoteKind.DAILY, listOf(day), "Tagesnotiz")
            }
        return out
    }

    /** Eltern-Kind-Kanten: Unterseite→Notiz, `a/b/c`→`a/b`, sofern der Eltern-Eintrag existiert. */
    fun structure(ids: List<String>): List<Pair<String, String>> {
        val set = ids.toSet()
        val edges = ArrayList<Pair<String, String>>()
        // Only the direct parent is checked, so a/b/c gets no edge when a/b is missing, even if a
        // exists.
        for (id in ids) {
            if (NoteIds.isSubpage(id)) {
                val parent = NoteIds.parentZettel(id) ?: continue
                if (parent in set) edges += id to parent
            } else if (NoteIds.isZettel(id)) {
                val slug = id.removePrefix("zettel/")
                val pSlug = parentSlug(slug) ?: continue
                val pId = "zettel/$pSlug"
                if (pId in set) edges += id to pId
            }
        }
        return edges
    }

    /**
     * "a/b/c" gives "a/b". "a" gives null. "/a" also gives null, because the slash must not be the
     * first character.
     */
    private fun parentSlug(slug: String): String? {
        val i = slug.lastIndexOf('/')
        return if (i > 0) slug.substring(0, i) else null
    }
}
