/*
 * Checks MainBoard and Capture as pure string functions. They parse a page into a preamble and
 * named sections, flip one entry's marker, format and insert new entries, and append captured
 * lines to a daily note. Each call takes the whole note text and returns a new text or null, so
 * the asserts compare exact strings, trailing newlines included.
 */
package de.aldevo.duckdo.mobile.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The board behind Home: reading piles, ticking entries, adding entries, quick capture. */
class MainBoardTest {

    /**
     * The page mixes frontmatter, a preamble before the first heading, one named section and a
     * fenced code block. One parse therefore meets every place where a marker line may or may not
     * count.
     */
    private val page = listOf(
        "---", "tags: [x]", "→ not an entry", "---",
        "→ open one", "!! urgent", "\tsub detail", "✓ finished", "",
        "## Privat", "→ later", "!! shown on board",
        "```", "→ in code", "```",
    ).joinToString("\n")

    @Test
    fun parseSplitsPreambleAndSectionsSkippingFrontmatterAndCode() {
        val board = MainBoard.parse(page)
        val preamble = board.preamble!!
        assertEquals(listOf("open one", "urgent", "finished"), preamble.entries.map { it.text })
        assertEquals(listOf("sub detail"), preamble.entries[1].subLines)
        // open puts the !! entry ahead of the plain open one, although it comes later on the page.
        assertEquals(listOf("urgent", "open one"), preamble.open.map { it.text })
        assertEquals(listOf("finished"), preamble.completed.map { it.text })
        // Section lookup trims and ignores case, so " privat " finds "## Privat".
        assertEquals(listOf("later", "shown on board"), board.section(" privat ")!!.entries.map { it.text })
        // Projects surface the preamble plus the important entries of named sections.
        assertEquals(listOf("open one", "urgent", "finished", "shown on board"), board.surfaced.map { it.text })
    }

    @Test
    fun toggleDoneSwapsOnlyTheMarkerAndRefusesAStaleLine() {
        val text = "→ a\n✓ b\n⊙ c"
        // The third argument is the line as the caller last saw it. Only if it still equals the
        // line at that index is the marker swapped: → becomes ✓, ✓ becomes →, and ⊙ becomes ?.
        assertEquals("✓ a\n✓ b\n⊙ c", MainBoard.toggleDone(text, 0, "→ a"))
        assertEquals("→ a\n→ b\n⊙ c", MainBoard.toggleDone(text, 1, "✓ b"))
        assertEquals("→ a\n✓ b\n? c", MainBoard.toggleDone(text, 2, "⊙ c"))
        // A changed line or an index past the end gives null, so an edit from an outdated view
        // never lands on the wrong line.
        assertNull(MainBoard.toggleDone(text, 0, "→ edited meanwhile"))
        assertNull(MainBoard.toggleDone(text, 7, "→ a"))
    }

    @Test
    fun formatBodyKeepsMarkersAndReplacesQuoteOrDash() {
        // formatBody trims and keeps a marker that is already there. Otherwise it puts the given
        // marker in front, replacing a leading dash or quote. Blank input gives null.
        assertEquals("!! x", MainBoard.formatBody("  !! x ", "→"))
        assertEquals("→ milk", MainBoard.formatBody("- milk", "→"))
        assertEquals("→ milk", MainBoard.formatBody(">milk", "→"))
        assertNull(MainBoard.formatBody("   ", "→"))
    }

    @Test
    fun addToPreambleGoesAfterTheLastMarkerAtItsIndentBeforeTheFirstHeading() {
        val text = "# Titel\n\tprose\n\t→ a\n\n## Acme\n→ b"
        // The new entry copies the tab indent of the last marker line "\t→ a" and lands before the
        // blank line and the ## heading.
        assertEquals("# Titel\n\tprose\n\t→ a\n\t→ new\n\n## Acme\n→ b\n", MainBoard.addToPreamble("new", text))
        // Without a marker it follows the last content line.
        assertEquals("---\nk: v\n---\nprose\n→ new\n", MainBoard.addToPreamble("new", "---\nk: v\n---\nprose\n"))
    }

    @Test
    fun appendBlockFollowsTheLastContentLine() {
        // The block goes right after "a", ahead of the trailing blank line, which is kept. An
        // empty list returns the text unchanged.
        assertEquals("a\n→ x\n\n", MainBoard.appendBlock(listOf("→ x"), "a\n\n"))
        assertEquals("→ x\n", MainBoard.appendBlock(listOf("→ x"), ""))
        assertEquals("a", MainBoard.appendBlock(emptyList(), "a"))
    }

    @Test
    fun captureAppendsBulletedLinesToTheNoteOrElseTheTemplate() {
        // Lines are trimmed and CRLF and blank lines dropped. A plain line gets →, while "!! zwei"
        // keeps its marker. With no note the template is the start, and blank input gives null.
        // lineCount counts only non-blank lines: 2 here.
        assertEquals("# Tag\n→ eins\n!! zwei\n", Capture.toDaily(" eins \r\n\n!! zwei", null, "# Tag\n"))
        assertEquals("alt\n→ neu\n", Capture.toDaily("neu", "alt", "# Tag"))
        assertNull(Capture.toDaily(" \n ", "alt", null))
        assertEquals(2, Capture.lineCount("a\n\n b "))
    }
}
