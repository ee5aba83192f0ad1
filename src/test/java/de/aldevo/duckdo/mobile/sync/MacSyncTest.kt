/*
 * Runs the app's own AppContainer against a MacStandIn server on the loopback address, with a
 * temporary folder as that server's vault. start() serves the vault and an update file and builds
 * the container. pair() stores the peer in SyncStateStore, which sync rounds, conflict resolution
 * and the updater then read, so most tests pair first. macNote and macText work on the server's
 * files directly, while the container's stores are the phone's side.
 */
package de.aldevo.duckdo.mobile.sync

import de.aldevo.duckdo.mobile.AppContainer
import de.aldevo.duckdo.mobile.data.MacPeer
import de.aldevo.duckdo.mobile.stubs.MacStandIn
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Pairing, sync rounds and app updates of the app's own classes against the Mac stand-in. */
@RunWith(RobolectricTestRunner::class)
class MacSyncTest {
    @get:Rule val tmp = TemporaryFolder()

    private val host = InetAddress.getLoopbackAddress()
    /**
     * Fixed bytes offered as the update file. The update test compares the download against them.
     */
    private val apkBytes = ByteArray(200_000) { (it % 251).toByte() }
    private lateinit var vault: File
    private lateinit var mac: MacStandIn
    private lateinit var app: AppContainer
    private var port = 0

    @Before
    fun start() {
        vault = tmp.newFolder("vault")
        val apk = tmp.newFile("duckdo.apk").apply { writeBytes(apkBytes) }
        // The pairing code, the update file and its two further values are fixed here for the
        // whole test.
        mac = MacStandIn(vault, CODE, apk, Long.MAX_VALUE, "99.0")
        // Port 0 lets the system choose a free port; start returns the bound one, which pair()
        // uses.
        port = mac.start(InetSocketAddress(host, 0))
        app = AppContainer(RuntimeEnvironment.getApplication())
    }

    @After
    fun stop() = mac.stop()

    /**
     * Writes the note as <id>.md in the vault, creating folders for nested ids.
     */
    private fun macNote(id: String, text: String) = File(vault, "$id.md").run { parentFile!!.mkdirs(); writeText(text) }

    private fun macText(id: String) = File(vault, "$id.md").takeIf { it.isFile }?.readText()

    /** Pairs as AppViewModel.pair does. */
    private suspend fun pair(): MacPeer {
        val me = app.syncStateStore.load()
        // The code must equal the one given to the server. The result carries the token that later
        // calls send.
        val result = app.syncClient.pair(host.hostAddress!!, port, CODE, me.deviceId, me.deviceName)
        // The peer is built from the pairing result plus the address that was dialled.
        val peer = MacPeer(result.deviceId, result.deviceName, host.hostAddress!!, port, result.token, result.vaultId)
        app.syncStateStore.update { it.copy(mac = peer) }
        return peer
    }

    @Test
    fun roundPullsPushesMergesAndRecordsConflicts(): Unit = runBlocking {
        val notes = app.noteStore
        // Setup: one attachment remote and one local, each embedded by a note; notes only remote,
        // including a template; a note that differs on both sides; and a sub note whose project
        // exists only on the phone.
        File(vault, "attachments").mkdirs()
        File(vault, "attachments/bild.png").writeBytes(byteArrayOf(1, 2, 3))
        macNote("zettel/Haus", "a\nb\nc")
        macNote("zettel/Bild", "![[bild.png]]")
        macNote("tpl/Woche", "# Woche")
        macNote("zettel/Streit", "vom Mac")
        notes.write("zettel/Streit", "vom Handy")
        app.attachmentStore.write("hand.png", byteArrayOf(4, 5))
        notes.write("zettel/Neu", "hallo\n![[hand.png]]")
        notes.write("sub/Fremd/Seite", "kein Projekt am Mac")
        pair()

        val first = app.syncRound.run()
        // The summary is compared whole, and the only id it lists is that sub note.
        assertEquals(RoundSummary(3, 1, 1, listOf("sub/Fremd/Seite"), 1, 1), first)
        assertEquals("a\nb\nc", notes.read("zettel/Haus"))
        assertArrayEquals(byteArrayOf(1, 2, 3), app.attachmentStore.read("bild.png"))
        assertEquals("hallo\n![[hand.png]]", macText("zettel/Neu"))
        assertArrayEquals(byteArrayOf(4, 5), File(vault, "attachments/hand.png").readBytes())
        // A note differing on both sides with no baseline is not merged. The remote text is kept
        // in the stored conflict, and the server's last commit names the conflict too.
        assertEquals("vom Mac", app.syncStateStore.load().mac!!.conflicts.single().remoteText)
        assertEquals("zettel/Streit", mac.commits.last().conflicts.single().id)

        // Both sides edit one note, the Mac drops the template, the user keeps the phone's text.
        macNote("zettel/Haus", "A\nb\nc")
        notes.write("zettel/Haus", "a\nb\nC")
        File(vault, "tpl/Woche.md").delete()
        // Resolving MINE before the round makes that round push the phone's text and report the
        // note as resolved.
        app.conflictResolver.resolve("zettel/Streit", Resolution.MINE)

        val second = app.syncRound.run()
        assertEquals(2, second.pushed)
        // Both edits of zettel/Haus survive on each side through the merge against the first
        // round's baseline.
        assertEquals("A\nb\nC", notes.read("zettel/Haus"))
        assertEquals("A\nb\nC", macText("zettel/Haus"))
        // The template deleted remotely is deleted on the phone as well.
        assertFalse(notes.exists("tpl/Woche"))
        assertEquals("vom Handy", macText("zettel/Streit"))
        assertEquals(listOf("zettel/Streit"), mac.commits.last().resolved)
        // After the round no conflict and no pending forced push remains.
        assertTrue(app.syncStateStore.load().mac!!.let { it.conflicts.isEmpty() && it.forcePush.isEmpty() })
    }

    @Test
    fun toolsArePulledAndTheirDataPushedBack(): Unit = runBlocking {
        // A tool exists only as files under tools/ in the vault. A round copies them into
        // ToolStore, and a file the phone writes under data/ goes back on the next round.
        File(vault, "tools/uhr").mkdirs()
        File(vault, "tools/uhr/index.html").writeText("<html></html>")
        pair()
        app.syncRound.run()
        assertEquals("<html></html>", app.toolStore.read("uhr", "index.html")!!.decodeToString())
        app.toolStore.write("uhr", "data/stand.json", "3".toByteArray())
        app.syncRound.run()
        assertEquals("3", File(vault, "tools/uhr/data/stand.json").readText())
    }

    @Test
    fun roundErrorsReachTheCaller(): Unit = runBlocking {
        // Errors reach the caller as exceptions: an unpaired round raises a plain SyncException.
        val unpaired = runCatching { app.syncRound.run() }.exceptionOrNull()
        assertTrue(unpaired is SyncException && unpaired !is SyncUnauthorizedException)
        // After unpair the state still holds the peer, but the server refuses its token.
        app.syncClient.unpair(pair())
        assertTrue(runCatching { app.syncRound.run() }.exceptionOrNull() is SyncUnauthorizedException)
        mac.stop()
        // With the server stopped, the round fails as unreachable.
        assertTrue(runCatching { app.syncRound.run() }.exceptionOrNull() is SyncUnreachableException)
    }

    @Test
    fun updateIsCheckedDownloadedAndVerified(): Unit = runBlocking {
        val peer = pair()
        val updater = app.appUpdater
        // check returns the offered update. download writes it to a file and reports progress
        // through the lambda, and downloaded finds that file again for the same update.
        val update = updater.check(peer)!!
        val apk = updater.download(peer, update) {}
        assertArrayEquals(apkBytes, apk.readBytes())
        assertEquals(apk, updater.downloaded(update))

        // With the sha256 changed, the download fails with SyncException. Afterwards the earlier
        // file is gone and downloaded returns null.
        val forged = update.copy(sha256 = "0".repeat(64))
        assertTrue(runCatching { updater.download(peer, forged) {} }.exceptionOrNull() is SyncException)
        assertFalse(apk.exists())
        assertNull(updater.downloaded(update))
    }

    private companion object {
        /**
         * The pairing code used by both the server and pair().
         */
        const val CODE = "424242"
    }
}
