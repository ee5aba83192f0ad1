/*
 * Tests Frontmatter's reading and rewriting of the ----fenced property block at the head of a
 * note, and DueItems, which reads due dates from that block. Each rewrite test states the expected
 * whole text, so it pins down both the changed lines and everything kept around them.
 */
package de.aldevo.duckdo.mobile.core

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Properties (frontmatter) and the due items read from them. */
class FrontmatterTest {

    /**
     * The fixture mixes a quoted scalar containing a colon, a flow list with a single-quoted item,
     * a block list and an empty value.
     */
    private val note = "---\ntitle: \"a: b\"\ntags: [one, 'two']\nlist:\n  - x\n  - y\nempty:\n---\nbody\n"

    @Test
    fun parseReadsScalarsFlowAndBlockListsAndSplitKeepsTheText() {
        assertEquals(
            listOf(
                Frontmatter.Entry("title", Frontmatter.Value.Text("a: b")),
                Frontmatter.Entry("tags", Frontmatter.Value.Items(listOf("one", "two"))),
                Frontmatter.Entry("list", Frontmatter.Value.Items(listOf("x", "y"))),
                Frontmatter.Entry("empty", Frontmatter.Value.Text("")),
            ),
            Frontmatter.parse(note),
        )
        // split puts the block with both fences into head and the rest into body, and joining them
        // gives back the note unchanged.
        val (head, body) = Frontmatter.split(note)
        assertEquals("body\n", body)
        assertEquals(note, head + body)
        // An unclosed block is no frontmatter at all.
        assertEquals(0, Frontmatter.lineCount("---\nk: v\nbody"))
        // The count takes the block's 8 lines including both --- fences.
        assertEquals(8, Frontmatter.lineCount(note))
        // A quoted flow item keeps its comma.
        assertEquals(Frontmatter.Value.Items(listOf("a", "b,c")), Frontmatter.value("k", "---\nk: [a, \"b,c\"]\n---\n"))
    }

    @Test
    fun settingReplacesOnlyTheKeyLinesAppendsOrCreatesABlock() {
        // The existing key is Tags in capitals, and a comment line sits inside the block; both
        // must survive the rewrite.
        val text = "---\n# mine\nTags:\n  - a\nk: v\n---\nbody"
        assertEquals(
            "---\n# mine\nTags:\n  - a\n  - b\nk: v\n---\nbody",
            Frontmatter.setting("tags", Frontmatter.Value.Items(listOf("a", "b")), text),
        )
        // The key is matched ignoring case, and the existing item stays where it is with b added
        // after it.
        assertEquals(
            "---\n# mine\nTags:\n  - a\nk: v\nnew: \"-x\"\n---\nbody",
            Frontmatter.setting("new", Frontmatter.Value.Text("-x"), text),
        )
        // Text starting with a dash is quoted, and a new key goes just before the closing fence.
        // Without any block, one is created, and a flow item containing a comma is quoted.
        assertEquals("---\nk: [a, \"b,c\"]\n---\nbody", Frontmatter.setting("k", Frontmatter.Value.Items(listOf("a", "b,c")), "body"))
        // A CRLF block gets its new line with CRLF too.
        assertEquals("---\r\nk: w\r\nn: 1\r\n---\r\nb", Frontmatter.setting("n", Frontmatter.Value.Text("1"), "---\r\nk: w\r\n---\r\nb"))
    }

    @Test
    fun removingDropsTheKeyWithItsItemsAndAnEmptiedBlock() {
        // Removing a key also drops its block-list item lines.
        assertEquals("---\nk: v\n---\nb", Frontmatter.removing("list", "---\nlist:\n  - x\nk: v\n---\nb"))
        // A block emptied by the removal goes entirely, and text without a block is returned as it
        // is.
        assertEquals("b", Frontmatter.removing("k", "---\nk: v\n---\nb"))
        assertEquals("b", Frontmatter.removing("k", "b"))
    }

    @Test
    fun mergingAddsMissingKeysKeepsValuesAndUnionsTags() {
        val template = Frontmatter.parse("---\nk: template\ntags: [b, c]\nnew: 1\n---\n")
        // The note's own k wins, tags become the union with the note's tags first, and the
        // template's missing key new is added.
        assertEquals(
            "---\nk: mine\ntags: [a, b, c]\nnew: 1\n---\nbody",
            Frontmatter.merging(template, "---\nk: mine\ntags: [a, b]\n---\nbody"),
        )
        // Scalar tags count as their comma- or space-separated tags, on either side.
        assertEquals(
            "---\ntags: [a, b, c]\n---\nbody",
            Frontmatter.merging(Frontmatter.parse("---\ntags: b c\n---\n"), "---\ntags: a, b\n---\nbody"),
        )
    }

    @Test
    fun tagsSplitTextStripHashesAndDropSystemTags() {
        // Hashes are stripped, commas and spaces both split, and the Project/ and type/ tags are
        // dropped.
        assertEquals(listOf("a", "b", "c"), Frontmatter.tags("---\ntags: #a, b c Project/x type/y\n---\n"))
        assertEquals(emptyList<String>(), Frontmatter.tags("no frontmatter"))
    }

    @Test
    fun dueItemsTakeTheFirstParsableKeyAndKeepTheWindow() {
        // fällig: bald does not parse, so the next key, due, supplies the date; its quotes are
        // stripped and the dd.MM.yyyy form is read.
        assertEquals(LocalDate.of(2026, 7, 15), DueItems.dueDate("---\nfällig: bald\ndue: '15.07.2026'\n---\n"))
        // Month 13 is not a valid date, so the result is null.
        assertNull(DueItems.dueDate("---\ndue: 2026-13-01\n---\n"))
        val today = LocalDate.of(2026, 7, 10)
        val notes = listOf(
            Triple("a", "A", "---\ndue: 2026-07-30\n---\n"),
            Triple("b", "B", "---\nfällig: 2026-07-12\n---\n"),
            Triple("c", "C", "---\ndue: 2026-07-08\n---\n"),
            Triple("d", "D", "text\ndue: 2026-07-11"),
        )
        // From 2026-07-10 with a 14-day window: a is 20 days out and dropped, b is 2 days ahead, c
        // is 2 days overdue and kept, and d has no frontmatter; c comes first.
        assertEquals(
            listOf("c" to -2L, "b" to 2L),
            DueItems.collect(notes, today, withinDays = 14).map { it.noteId to it.daysLeft },
        )
        // Without a window a, b and c all count, 3 items.
        assertEquals(3, DueItems.collect(notes, today, withinDays = null).size)
    }
}
