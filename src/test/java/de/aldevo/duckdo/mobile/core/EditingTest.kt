/*
 * Feeds each core text function a plain string, sometimes with a caret given as a TextSpan, and
 * compares the rewritten string or null. A null result marks input that the rule leaves alone.
 */
package de.aldevo.duckdo.mobile.core

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The editor's plain-text rules: Enter, Backspace, sections, slash commands, slides. */
class EditingTest {

    /**
     * The caret is an empty TextSpan, at the end by default, and the returned edit is applied to
     * the text; null passes through when newline declines.
     */
    private fun enter(text: String, at: Int = text.length) =
        LineEditing.newline(text, TextSpan(at, at))?.applied(text)

    @Test
    fun enterContinuesListsAndEndsEmptyEntries() {
        assertEquals("→ milk\n→ ", enter("→ milk"))
        assertEquals("\t✓ done\n\t→ ", enter("\t✓ done"))
        assertEquals("→ \n→ milk", enter("→ milk", 0))
        assertEquals("▾ Bereich\n\t→ ", enter("▾ Bereich"))
        // Enter on an empty entry ends the list: "→ " becomes empty, and a tabbed empty entry
        // loses one tab instead.
        assertEquals("", enter("→ "))
        assertEquals("→ ", enter("\t→ "))
        assertEquals("", enter("\t"))
        assertNull(enter("# Titel"))
        assertNull(enter("prose"))
    }

    @Test
    fun backspaceAfterAMarkerRemovesItKeepingTheIndent() {
        // In "\t→ x" offset 3 sits just after the marker's space, so Backspace removes "→ " and
        // keeps the tab; offset 4 is past x, and offset 6 in the fenced text lies in code, so
        // neither changes anything.
        assertEquals("\tx", LineEditing.deleteBackward("\t→ x", TextSpan(3, 3))?.applied("\t→ x"))
        assertNull(LineEditing.deleteBackward("\t→ x", TextSpan(4, 4)))
        assertNull(LineEditing.deleteBackward("```\n→ x\n```", TextSpan(6, 6)))
    }

    @Test
    fun sectionsFindTabbedBodiesOutsideCodeAndFlipTheirMarker() {
        val text = "▸ Liste\n\t→ Milch\n\t→ Brot\n\nandere"
        // The body range 8..<25 spans the two tabbed lines with their newlines, 8 + 9 + 8
        // characters, and stops before the blank line.
        assertEquals(listOf(Sections.Section(0, 0, true, 8..<25)), Sections.sections(text))
        assertEquals("▾" + text.drop(1), Sections.toggled(text, 0))
        assertNull(Sections.toggled(text, 2))
        assertEquals(emptyList<Sections.Section>(), Sections.sections("```\n▸ x\n\ty\n```"))
    }

    @Test
    fun slashCommandsBuildSnippetsAndWaitForEnterWithAnArgument() {
        // The indent is kept on the heading and on the new line; the caret at 10 is the snippet's
        // full length, 1 + 2 + 1 + 4 + 1 + 1.
        assertEquals(SlashCommands.Result("\t## Ziel\n\t", 10, 10), SlashCommands.apply("\t/h2 Ziel", newline = true))
        assertNull(SlashCommands.apply("/h2 Ziel", newline = false))
        assertNull(SlashCommands.apply("/h1x", newline = true))
        assertEquals(SlashCommands.Result("▾ Bereich", 2, 9), SlashCommands.apply("/collapsible", newline = false))
        assertEquals(SlashCommands.Result("", 0, 0, pickTemplate = true), SlashCommands.apply("/vorlage", newline = true))
        assertEquals("10.07.2026 ", SlashCommands.apply("/datum", false, LocalDate.of(2026, 7, 10))?.replacement)
        assertEquals("ta", SlashCommands.query("\t/ta"))
        assertNull(SlashCommands.query("/ta x"))
        // Matching ignores case and finds t anywhere in a name, so datum matches as well as
        // tabelle.
        assertEquals(listOf("tabelle", "datum"), SlashCommands.suggestions("T").map { it.name })
    }

    @Test
    fun slidesBreakAtRulesAndHeadingsAndDedent() {
        val slides = Slides.split("# A\n## B\ntext\n---\n\t\tdeep\n\tless\n# C\n→ x")
        // The --- line breaks the slide and is dropped, # C starts a new one, and each slide loses
        // its shared indent, so "\t\tdeep\n\tless" becomes "\tdeep\nless".
        assertEquals(listOf("# A\n## B\ntext", "\tdeep\nless", "# C\n→ x"), slides.map { it.text })
        assertEquals(listOf("A", "deep", "C"), slides.map { it.title })
        assertEquals("x", Slides.Slide("→ x").title)
        // With fine set, a blank line also breaks slides, giving 2 instead of 1.
        assertEquals(2, Slides.split("a\n\nb", fine = true).size)
        assertEquals(1, Slides.split("a\n\nb").size)
    }
}
