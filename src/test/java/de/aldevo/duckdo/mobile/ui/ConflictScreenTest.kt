/*
 * Drives ConflictScreen through AppViewModel with three stored conflicts, clicks each of its three
 * choices once, then checks the notes and the sync state. The conflicts are written into
 * SyncStateStore before the view model is built, so the screen starts with all three. Each
 * resolution also starts a sync, which fails on the closed port and leaves the resolved state
 * behind.
 */
package de.aldevo.duckdo.mobile.ui

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import de.aldevo.duckdo.mobile.DuckDoApp
import de.aldevo.duckdo.mobile.data.MacPeer
import de.aldevo.duckdo.mobile.data.SyncConflict
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConflictScreenTest {
    @get:Rule val compose = createComposeRule()

    @Test fun resolvesEachWay() {
        val container = ApplicationProvider.getApplicationContext<DuckDoApp>().container
        val ids = listOf("zettel/a", "zettel/b", "zettel/c")
        ids.forEach { container.noteStore.write(it, "mein $it") }
        // A closed local port: the sync after each resolution fails at once.
        val port = ServerSocket(0).use { it.localPort }
        container.syncStateStore.update {
            // Each conflict holds the local text "mein <id>" and the remote text "sein <id>". The
            // peer name Studio appears in the button labels.
            it.copy(mac = MacPeer("mac", "Studio", "127.0.0.1", port, "token", "vault",
                conflicts = ids.map { id -> SyncConflict(id, id, "mein $id", "sein $id", "h1", "h2", 0L) }))
        }
        val vm = AppViewModel(container)
        compose.setContent {
            val state by vm.state.collectAsState()
            ConflictScreen(
                conflicts = state.conflicts,
                macName = state.paired?.deviceName ?: "Mac",
                onResolve = vm::resolve,
                onBack = {},
            )
        }

        // The first card is always the next open conflict: a, then b, then c.
        compose.onAllNodesWithText("Meine behalten").onFirst().performClick()
        // Taking Studio's side writes the remote text into b. Keeping both keeps c's local text
        // and files the remote text as a new note.
        compose.onAllNodesWithText("Studio behalten").onFirst().performClick()
        compose.onAllNodesWithText("Beide behalten").onFirst().performClick()

        compose.onNodeWithText("Keine offenen Konflikte.").assertExists()
        assertEquals("mein zettel/a", container.noteStore.read("zettel/a"))
        assertEquals("sein zettel/b", container.noteStore.read("zettel/b"))
        assertEquals("mein zettel/c", container.noteStore.read("zettel/c"))
        // The copy's id begins with the note id and the peer's name, and is found by that prefix.
        val copy = container.noteStore.ids().single { it.startsWith("zettel/c (Konflikt Studio ") }
        assertEquals("sein zettel/c", container.noteStore.read(copy))
        // All three ids remain in forcePush in click order, since no sync got through.
        assertEquals(ids, container.syncStateStore.load().mac?.forcePush)
    }
}
