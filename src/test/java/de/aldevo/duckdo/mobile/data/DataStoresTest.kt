/*
 * Exercises the file-backed stores on temporary folders under Robolectric. NoteStore holds note
 * texts and display names, SyncStateStore the persisted device identity and peer, and DailyNotes
 * builds on a NoteStore. ToolStore keeps tool files and per-file baselines, AttachmentStore keeps
 * images, and DesignSettings pushes its values into the global DuckDo object. Most tests build
 * their stores on a fresh folder, so their files do not carry over.
 */
package de.aldevo.duckdo.mobile.data

import androidx.test.core.app.ApplicationProvider
import de.aldevo.duckdo.mobile.core.NoteHash
import de.aldevo.duckdo.mobile.sync.ToolEntry
import de.aldevo.duckdo.mobile.ui.theme.Appearance
import de.aldevo.duckdo.mobile.ui.theme.DuckDo
import java.io.File
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The phone's files: notes, sync state, daily notes, tools, attachments and design settings. */
@RunWith(RobolectricTestRunner::class)
class DataStoresTest {
    @get:Rule val tmp = TemporaryFolder()

    private val day = LocalDate.of(2026, 7, 10)

    @Test
    fun noteStoreKeepsNestedIdsFlatAndNamesApart() {
        // Nested ids are listed sorted. page/work shows as Arbeit without a set name, and other
        // ids default to their last segment.
        val store = NoteStore(tmp.newFolder("notes"))
        store.write("page/work", "a")
        store.write("sub/x/Plan", "bé")
        assertEquals(listOf("page/work", "sub/x/Plan"), store.ids())
        assertEquals("Arbeit", store.displayName("page/work"))
        assertEquals("Plan", store.displayName("sub/x/Plan"))
        store.setDisplayName("sub/x/Plan", "Der Plan")
        // The manifest entry carries the set name, the NoteHash of the text and the size in bytes.
        // "bé" is 3 bytes because é takes two in UTF-8.
        assertEquals(listOf("Der Plan", NoteHash.hash("bé"), "3"), store.manifest()[1].let { listOf(it.displayName, it.hash, "${it.size}") })
        // Deleting removes the text and the set name, so displayName falls back to Plan, and
        // lastModified of a missing note is 0.
        store.delete("sub/x/Plan")
        assertNull(store.read("sub/x/Plan"))
        assertEquals("Plan", store.displayName("sub/x/Plan"))
        assertEquals(0L, store.lastModified("sub/x/Plan"))
    }

    @Test
    fun syncStateGetsOneIdentityAndSurvivesAnUnreadableFile() {
        val file = File(tmp.root, "sync-state.json")
        // The first load creates the file with a new device id, and a later store reads the same
        // id back.
        val first = SyncStateStore(file).load()
        assertTrue(file.exists())
        assertEquals(first.deviceId, SyncStateStore(file).load().deviceId)
        // Without a Mac, updateMac leaves the state as it is.
        assertNull(SyncStateStore(file).updateMac { it.copy(token = "x") }.mac)
        val peer = MacPeer("mac", "Mac", "host", 1, "t", "v")
        SyncStateStore(file).update { it.copy(mac = peer) }
        // With a peer stored, updateMac changes only the peer and returns the new state, which a
        // fresh store reads back.
        assertEquals("u", SyncStateStore(file).updateMac { it.copy(token = "u") }.mac!!.token)
        assertEquals(peer.copy(token = "u"), SyncStateStore(file).load().mac)

        // An unparsable file is moved to <name>.corrupt with its content kept, and load starts
        // over without a peer.
        file.writeText("{ not json")
        val fresh = SyncStateStore(file).load()
        assertNull(fresh.mac)
        assertEquals("{ not json", File("${file.path}.corrupt").readText())
    }

    @Test
    fun dailyNotesStartFromTheTemplateAndCaptureUnderTheFileName() {
        val store = NoteStore(tmp.newFolder("notes"))
        var format = "dd.MM.yyyy"
        // The format is read through the lambda, so the later change of the var is seen by the
        // store.
        val daily = DailyNotes(store) { format }
        store.write("tpl/Tagesnotiz", "# {{title}}\n")
        assertEquals("daily/2026-07-10", daily.id(day))
        assertEquals(day, daily.date("daily/2026-07-10"))
        // The template tpl/Tagesnotiz is expanded with the day, in the chosen format, as title.
        assertEquals("# 10.07.2026\n", daily.textFor(day))
        // capture returns the number of lines added: 2 for two lines around a blank one. The lines
        // go with → after the template text, and the note is named after the formatted day.
        assertEquals(2, daily.capture("Milch\n\nBrot", day))
        assertEquals("# 10.07.2026\n→ Milch\n→ Brot\n", store.read("daily/2026-07-10"))
        assertEquals("10.07.2026", store.displayName("daily/2026-07-10"))
        assertEquals(0, daily.capture("  ", day))
        format = "yyyy/MM/dd"
        // Even with a slash format set, fileName keeps the dashed day key, so files do not follow
        // the display format.
        assertEquals("2026-07-10", daily.fileName(day))
        // inWindow reaches 30 days back inclusive; 31 days falls out.
        assertTrue(daily.inWindow(day.minusDays(30), day))
        assertFalse(daily.inWindow(day.minusDays(31), day))
    }

    @Test
    fun toolStoreRefusesUnsafePathsAndDropsOnlyTheDeletedToolsBaselines() {
        val tools = ToolStore(tmp.newFolder("tools"))
        tools.saveIndex(listOf(ToolEntry("uhr", "Uhr"), ToolEntry("liste", "Liste")))
        assertEquals("Liste", tools.tool("liste")!!.name)
        // A path leaving the tool folder is refused with false, while data/a.json is written.
        assertFalse(tools.write("uhr", "../x.js", byteArrayOf(1)))
        assertTrue(tools.write("uhr", "data/a.json", "1".toByteArray()))
        // A file ending in .tmp is left out of localPaths.
        File(tools.folder("uhr"), "index.html.tmp").writeText("half")
        assertEquals(listOf("data/a.json"), tools.localPaths("uhr"))
        // baselineKey ties a path to its tool. Deleting uhr drops only its keys and its files, so
        // reading its data gives null.
        tools.setBaselines(mapOf(tools.baselineKey("uhr", "index.html") to "h", tools.baselineKey("liste", "a") to "h"))
        tools.deleteTool("uhr")
        assertEquals(setOf(tools.baselineKey("liste", "a")), tools.getBaselines().keys)
        assertNull(tools.read("uhr", "data/a.json"))
    }

    @Test
    fun attachmentsAreWrittenOnceUnderSafeNamesAndHandwritingGetsAFreeName() {
        val store = AttachmentStore(tmp.newFolder("attachments"))
        // A second write to a taken name still reports true but keeps the first bytes.
        assertTrue(store.write("a.png", byteArrayOf(1)))
        assertTrue(store.write("a.png", byteArrayOf(2)))
        assertEquals(1, store.read("a.png")!!.single().toInt())
        // A name with path parts is refused.
        assertFalse(store.write("../a.png", byteArrayOf(1)))
        val first = store.writeHandwriting(byteArrayOf(3))!!
        // A taken name is never reused: within the same second the next sheet gets a suffix.
        assertNotEquals(first, store.writeHandwriting(byteArrayOf(4)))
    }

    @Test
    fun designPresetsApplyTheirSurfacesOnlyInTheirOwnAppearance() {
        // DesignSettings writes through to the global DuckDo object, so the asserts read DuckDo
        // instead of the settings.
        val settings = DesignSettings(ApplicationProvider.getApplicationContext())
        // The dokument preset sets its own surfaces and a line spacing of 1.6.
        settings.applyPreset(DesignPreset.byId("dokument")!!)
        assertNotNull(DuckDo.palette.surfaces)
        assertEquals(1.6f, DuckDo.lineSpacing)
        // In LIGHT appearance the preset's surfaces are not applied, yet the preset stays
        // selected.
        settings.appearance = Appearance.LIGHT
        assertNull(DuckDo.palette.surfaces)
        assertEquals("dokument", settings.presetId)
        // A size of 30 comes out as 20 in DuckDo.
        settings.editorFontSize = 30
        assertEquals(20, DuckDo.editorFontSize)
    }
}
