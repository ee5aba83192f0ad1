package de.aldevo.duckdo.mobile.ui

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import de.aldevo.duckdo.mobile.DuckDoApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HiddenProjectsScreenTest {
    @get:Rule val compose = createComposeRule()

    @Test fun showsAHiddenProjectAgain() {
        val container = ApplicationProvider.getApplicationContext<DuckDoApp>().container
        container.noteStore.write("zettel/garten", "- Beete umgraben")
        container.hiddenProjects.hide("zettel/garten")
        val vm = AppViewModel(container)
        compose.setContent {
            val state by vm.state.collectAsState()
            HiddenProjectsScreen(state = state, onShow = vm::unhideNote, onBack = {})
        }

        compose.onNodeWithText("garten").assertExists()
        compose.onNodeWithText("Einblenden").performClick()

        compose.onNodeWithText("Keine ausgeblendeten Projekte", substring = true).assertExists()
        assertEquals(emptySet<String>(), container.hiddenProjects.ids)
        assertTrue(vm.state.value.notes.any { it.id == "zettel/garten" })
    }
}
