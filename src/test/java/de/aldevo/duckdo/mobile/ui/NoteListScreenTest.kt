/*
 * Checks that NoteListScreen, fed by the state of a real AppViewModel over the application's
 * container, shows a stored note and passes the ids of tapped entries to onOpenNote. The test
 * writes two notes into the shared note store before it builds the view model, then composes the
 * screen from the view model's state flow. Taps are only recorded in a list, so the ids and their
 * order are the whole outcome the test checks.
 */
package de.aldevo.duckdo.mobile.ui

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import de.aldevo.duckdo.mobile.DuckDoApp
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NoteListScreenTest {
    @get:Rule val compose = createComposeRule()

    @Test fun opensANoteAndItsSubPage() {
        val container = ApplicationProvider.getApplicationContext<DuckDoApp>().container
        container.noteStore.write("zettel/umzug", "Kisten packen\n- Keller")
        // The sub/<project>/<name> id makes Plan a sub-page of the umzug note, which the test
        // expects to find under the label "↳ Plan".
        container.noteStore.write("sub/umzug/Plan", "Tag 1")
        // Both notes are in the store before the view model exists, so its first state can already
        // hold them.
        val vm = AppViewModel(container)
        val opened = mutableListOf<String>()
        compose.setContent {
            val state by vm.state.collectAsState()
            NoteListScreen(
                state = state,
                onOpenNote = { opened += it },
                noteTitle = vm::noteTitle,
                onOpenConflicts = {},
                noteModified = vm::noteModified,
                onOpenScreensaver = {},
                onOpenHome = {},
            )
        }

        compose.onNodeWithText("Kisten packen").assertExists()
        // The project is tapped by the last segment of its id, not by its first line.
        compose.onNodeWithText("umzug").performClick()
        compose.onNodeWithText("↳ Plan").performClick()

        // The project's id comes first and the sub-page's id second, in the order of the taps.
        assertEquals(listOf("zettel/umzug", "sub/umzug/Plan"), opened)
    }
}
