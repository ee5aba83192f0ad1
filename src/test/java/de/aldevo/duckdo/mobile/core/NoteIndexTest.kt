/*
 * Builds one NoteIndex over a small fixed vault and checks what it answers: note kinds and
 * aliases, link resolution, backlinks with their spans, term and tag search, and the merged tag
 * list. It also checks the WikiLinks parser beneath them. NoteSources.fromStore turns ids, a text
 * reader and a name function into sources, and NoteIndex.build indexes them once; every test
 * queries that shared index.
 */
package de.aldevo.duckdo.mobile.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Links, backlinks, search and tags over the vault, as AppViewModel builds them from the store. */
class NoteIndexTest {

    /**
     * The texts put links and tags in frontmatter, fenced code and link labels, and add near
     * misses such as #placebo, #123 and AT#660033, so each query has something to skip.
     */
    private val texts = mapOf(
        "page/private" to "→ call [[Café Plan]] #Place/home",
        "zettel/garden" to "---\ntags: [place]\n---\n→ see [[plan|the plan]] and [[garden]]\n```\n[[Café Plan]] #place\n```",
        "zettel/garden/cafe" to "Milk and honey #placebo #Place AT#660033 #123 #page/x [[Seite| #tag]]",
        "sub/garden/Einkauf" to "[[Einkauf]] [[zettel/garden/Café Plan.md]]",
        "daily/2026-07-10" to "nothing",
    )
    private val names = mapOf("zettel/garden" to "Garden", "zettel/garden/cafe" to "Café Plan", "sub/garden/Einkauf" to "Einkauf")
    /**
     * zettel/gone has no text, so the reader returns null for it. The name function falls back to
     * the id's kind when no name is set.
     */
    private val index = NoteIndex.build(
        NoteSources.fromStore(texts.keys.sorted() + "zettel/gone", texts::get) { names[it] ?: NoteIds.kind(it) },
    )

    @Test
    fun sourcesGiveKindsAliasesAndSkipUnreadableNotes() {
        // Notes keep the sorted id order. zettel ids become PROJECT and sub ids become SUBPAGE.
        assertEquals(
            listOf(NoteKind.PAGE, NoteKind.PROJECT, NoteKind.PROJECT, NoteKind.SUBPAGE, NoteKind.DAILY),
            index.notes.map { it.source.kind },
        )
        // A project below another gets its path after zettel/ and its parent's display name joined
        // to its own. A subpage gets the parent's display name with its own name, then its bare
        // name.
        assertEquals(listOf("garden/cafe", "Garden/Café Plan"), index.note("zettel/garden/cafe")!!.source.aliases)
        assertEquals(listOf("Garden/Einkauf", "Einkauf"), index.note("sub/garden/Einkauf")!!.source.aliases)
        // The note without text is not in the index.
        assertNull(index.note("zettel/gone"))
    }

    @Test
    fun resolveFoldsCaseAndAccentsDropsMdAndFallsBackToTheBasename() {
        // Matching trims, ignores case, accents and a .md suffix, and accepts a full id path.
        // "privat" finds page/private, and a bare day key finds its daily note.
        assertEquals("zettel/garden/cafe", index.resolve(" cafe plan ")!!.id)
        assertEquals("zettel/garden/cafe", index.resolve("zettel/garden/Café Plan.MD")!!.id)
        assertEquals("page/private", index.resolve("privat")!!.id)
        assertEquals("daily/2026-07-10", index.resolve("2026-07-10")!!.id)
        assertNull(index.resolve("nowhere/else"))
    }

    @Test
    fun backlinksAreOnePerLineFromOtherNotesOutsideCode() {
        // Backlinks come one per line, only from notes other than the target, and outside code
        // blocks. The fenced [[Café Plan]] in zettel/garden does not count.
        val hits = index.backlinks("zettel/garden/cafe")
        assertEquals(listOf("page/private" to 0, "sub/garden/Einkauf" to 0), hits.map { it.note.id to it.lineIndex })
        // The span covers the second link in "[[Einkauf]] [[zettel/garden/Café Plan.md]]". The
        // first link and a space take 12 characters, and the 30-character link then ends,
        // exclusive, at 42.
        assertEquals(TextSpan(12, 42), hits[1].range)
        // A note's link to itself is no backlink.
        assertEquals(emptyList<NoteHit>(), index.backlinks("sub/garden/Einkauf"))
    }

    @Test
    fun searchNeedsEveryTermAndRollsTagsUpTheHierarchy() {
        // Every term must occur, in any case. The span marks "honey" at 9 to 14 in "Milk and
        // honey".
        val plain = index.search("HONEY milk")
        assertEquals(listOf("zettel/garden/cafe"), plain.map { it.note.id })
        assertEquals(TextSpan(9, 14), plain.single().range)
        // "#place" finds the tag, its children and the tags property line, not "#placebo" or code.
        assertEquals(
            listOf("page/private" to 0, "zettel/garden" to 1, "zettel/garden/cafe" to 0),
            index.search("#place").map { it.note.id to it.lineIndex },
        )
        // A bare # is no tag and finds nothing.
        assertEquals(emptyList<NoteHit>(), index.search("#"))
    }

    @Test
    fun allTagsMergeSpellingsAndSkipNumbersReservedAndLinkedTags() {
        // #Place and the frontmatter's place merge into one entry of 2, with the code block
        // skipped. #123, #page/x, AT#660033 and the # inside a link label are not counted.
        assertEquals(
            listOf(TagCount("place", 2), TagCount("Place/home", 1), TagCount("placebo", 1)),
            index.allTags(),
        )
    }

    @Test
    fun linksCarryAliasesAndDisplayTextShowsLabels() {
        // A link drops its #Teil part and trims its target and label. The ![[bild.png]] embed is
        // no link, and displayText replaces a link by its label but leaves the embed as written.
        val link = WikiLinks.links("a [[ Ziel#Teil | Name ]] ![[bild.png]]").single()
        assertEquals("Ziel", link.target)
        assertEquals("Name", link.label)
        assertEquals("a Name ![[bild.png]]", WikiLinks.displayText("a [[ Ziel#Teil | Name ]] ![[bild.png]]"))
        // Trailing / and - are cut from a tag, and the # inside mail#no starts none.
        assertEquals(listOf("ok", "x-y"), WikiLinks.tags("#ok/ mail#no #x-y-").map { it.name })
    }
}
