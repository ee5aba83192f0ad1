/*
 * Pins down small pure helpers: template expansion, strict day keys, sub-page names, note id
 * splitting, the pairing link parser, the note hash and the path checks for attachments and tool
 * files. Each helper returns a cleaned value or null, and the tests set good input beside rejected
 * input.
 */
package de.aldevo.duckdo.mobile.core

import java.time.LocalDate
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Ids, names, templates, the pairing code and the hashes the sync compares. */
class NamesTest {

    @Test
    fun templatesExpandPlaceholdersInGerman() {
        val at = LocalDateTime.of(2026, 7, 10, 8, 5)
        // Placeholder names match without regard to case and with spaces trimmed. {{date:...}}
        // takes tokens such as DD.MM.YYYY and dddd, with [..] as literal text and German day
        // names. An unknown placeholder such as {{other}} stays as written.
        assertEquals(
            "# Plan\n10.07.2026 08:05 2026-07-10 Freitag Tag 10 {{other}}",
            Templates.expand("# {{title}}\n{{ Date:DD.MM.YYYY }} {{time}} {{date}} {{date:dddd}} {{date:[Tag] D}} {{other}}", "Plan", at),
        )
    }

    @Test
    fun dayKeysAreStrict() {
        assertEquals("2026-02-03", Templates.dayKey(LocalDate.of(2026, 2, 3)))
        assertEquals(LocalDate.of(2026, 2, 3), Templates.dateFromKey("2026-02-03"))
        // dateFromKey rejects an impossible day and a month without its leading zero, so only keys
        // in dayKey's form come back as dates.
        assertNull(Templates.dateFromKey("2026-02-30"))
        assertNull(Templates.dateFromKey("2026-2-03"))
    }

    @Test
    fun subPageNamesAreTidiedReservedWordsRefusedAndMadeUnique() {
        assertEquals("a-b", SubPageNames.valid(" ..a/b.MD "))
        assertNull(SubPageNames.valid(". notes.md"))
        assertNull(SubPageNames.valid("Todos"))
        // unique counts up from 2 until the predicate reports the name as free: Plan and Plan 2
        // are taken, so the result is Plan 3.
        assertEquals("Plan 3", SubPageNames.unique("Plan") { it in setOf("Plan", "Plan 2") })
        assertEquals("Neu", SubPageNames.unique("Neu") { false })
    }

    @Test
    fun noteIdsSplitSubpagesAndKinds() {
        // After sub/, the id splits at its last slash into parent and name. An empty parent or an
        // empty name gives null.
        assertEquals("a/b" to "c", NoteIds.parseSubpage("sub/a/b/c"))
        assertNull(NoteIds.parseSubpage("sub//x"))
        assertNull(NoteIds.parseSubpage("sub/a/"))
        assertEquals("zettel/a", NoteIds.parentZettel("sub/a/b"))
        // kind is the first path segment, except that main counts as zettel.
        assertEquals(listOf("page", "sub", "daily", "tpl", "zettel"), listOf("page/x", "sub/a/b", "daily/d", "tpl/t", "main").map(NoteIds::kind))
    }

    @Test
    fun pairQrNeedsVersionCodePortAndAHost() {
        // parse needs the app's scheme, v=1, a numeric port and at least one host. Empty hosts
        // between commas are dropped, and n is percent-decoded.
        assertEquals(
            PairQr.Payload("123456", 8787, "Mein Mac", listOf("192.168.1.2", "10.0.0.3")),
            PairQr.parse("duckdo://pair?v=1&c=123456&p=8787&h=192.168.1.2,,10.0.0.3&n=Mein%20Mac"),
        )
        // A name that cannot be percent-decoded becomes empty instead of failing the whole parse.
        assertEquals("", PairQr.parse("duckdo://pair?v=1&c=1&p=1&h=h&n=%zz")!!.name)
        assertNull(PairQr.parse("duckdo://pair?v=2&c=1&p=1&h=h"))
        assertNull(PairQr.parse("duckdo://pair?v=1&c=1&p=x&h=h"))
        assertNull(PairQr.parse("duckdo://pair?v=1&c=1&p=1&h=,"))
        assertNull(PairQr.parse("https://pair?v=1&c=1&p=1&h=h"))
    }

    @Test
    fun noteHashIgnoresLineEndingsAndUnicodeForm() {
        // The hash treats CRLF as LF and composed and decomposed Unicode as the same, so one text
        // saved either way compares equal. Trailing spaces still count, and the result is 64
        // characters long.
        assertEquals(NoteHash.hash("a\nb"), NoteHash.hash("a\r\nb"))
        assertEquals(NoteHash.hash("\u00e9"), NoteHash.hash("e\u0301"))
        assertNotEquals(NoteHash.hash("a"), NoteHash.hash("a "))
        assertEquals(64, NoteHash.hash("").length)
    }

    @Test
    fun attachmentAndToolPathsStayInsideTheirFolders() {
        // names gives each ![[...]] embed once, trimmed and without its |label, and ignores the
        // plain [[c.png]] link.
        assertEquals(listOf("a.png", "b c.jpg"), Embeds.names("![[a.png]] ![[ b c.jpg |x]] ![[a.png]] [[c.png]]"))
        // isSafeName accepts an image name with an upper-case extension but refuses a path part or
        // a .txt file.
        assertTrue(Embeds.isSafeName("duckdo-hand-1.PNG"))
        assertFalse(Embeds.isSafeName("../a.png"))
        assertFalse(Embeds.isSafeName("a.txt"))
        // ToolPaths accepts nested relative paths with spaces and umlauts, but not .., empty
        // segments or a leading slash. A path from dataPath is writable, while the deeper
        // data/a/b.json is not.
        assertTrue(ToolPaths.isSafe("lib/ä b.js"))
        assertFalse(ToolPaths.isSafe("a/../b"))
        assertFalse(ToolPaths.isSafe("a//b"))
        assertFalse(ToolPaths.isSafe("/etc"))
        assertTrue(ToolPaths.isWritable(ToolPaths.dataPath("notes_1")))
        assertFalse(ToolPaths.isWritable("data/a/b.json"))
    }
}
