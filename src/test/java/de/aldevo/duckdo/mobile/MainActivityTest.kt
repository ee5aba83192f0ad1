package de.aldevo.duckdo.mobile

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import de.aldevo.duckdo.mobile.sync.ToolEntry
import de.aldevo.duckdo.mobile.ui.editor.ZettelEditText
import de.aldevo.duckdo.mobile.ui.tools.ToolBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The app from its launcher start, with notes written into the real container's store first. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val container get() = ApplicationProvider.getApplicationContext<DuckDoApp>().container
    private val notes get() = container.noteStore
    private lateinit var activity: Activity

    private fun start(vararg written: Pair<String, String>) {
        written.forEach { (id, text) -> notes.write(id, text) }
        launchFromLauncher().onActivity { activity = it }
        compose.waitForIdle()
    }

    /** Taps [dx] left of the text's start, halfway down its first line. */
    private fun tapLeftOf(text: String, dx: Int) {
        val bounds = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot
        compose.onRoot().performTouchInput { click(Offset(bounds.left - dx.dp.toPx(), bounds.top + 10.dp.toPx())) }
    }

    private inline fun <reified T : View> views(): List<T> =
        generateSequence(listOf<View>(activity.window.decorView)) { level ->
            level.flatMap { v -> (v as? ViewGroup)?.let { g -> List(g.childCount, g::getChildAt) }.orEmpty() }.ifEmpty { null }
        }.flatten().filterIsInstance<T>().toList()

    @Test
    fun homeShowsTheBoard() {
        start("page/private" to "→ Milch kaufen\n", "zettel/garten" to "!! Zaun streichen\n")
        compose.onNodeWithText("PRIVAT").assertExists()
        compose.onNodeWithText("Milch kaufen").assertExists()
        compose.onNodeWithText("GARTEN").assertExists()
        compose.onNodeWithText("2 offen · 0 erledigt", substring = true).assertExists()
    }

    @Test
    fun tappingAnEntrysCircleTicksItDone() {
        start("page/private" to "→ Milch kaufen\n")
        tapLeftOf("Milch kaufen", 20)
        compose.waitForIdle()
        assertEquals("✓ Milch kaufen\n", notes.read("page/private"))
    }

    @Test
    fun anEntryAddedToAPageIsAppended() {
        start("page/private" to "→ Milch kaufen\n")
        // The fields: today's, then Privat's, then Arbeit's.
        compose.onAllNodes(hasSetTextAction())[1].run { performTextInput("Brot"); performImeAction() }
        compose.waitForIdle()
        assertEquals("→ Milch kaufen\n→ Brot\n", notes.read("page/private"))
    }

    @Test
    fun searchFindsALineAndOpensTheEditorThere() {
        start("zettel/garten" to "---\nstatus: offen\n---\n→ Zaun streichen\n→ Beet umgraben\n")
        compose.onNodeWithContentDescription("Suchen").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Beet")
        compose.onNodeWithText("→ Beet umgraben").performClick()
        compose.waitForIdle()
        // The editor holds the body; its caret stands at the start of the hit's line.
        assertEquals("→ Zaun streichen\n".length, views<ZettelEditText>().single().selectionStart)
    }

    @Test
    fun tappingAGraphNodeOpensItsNote() {
        start("zettel/garten" to "→ Zaun streichen\n")
        compose.onNodeWithContentDescription("Graph").performClick()
        compose.waitForIdle()
        // The one node is fitted into the middle of the canvas below the filter chips.
        val top = compose.onNodeWithText("Tote Links").fetchSemanticsNode().boundsInRoot.bottom
        compose.onRoot().performTouchInput { click(Offset(width / 2f, (top + height) / 2f)) }
        compose.onNodeWithContentDescription("Kino").assertExists()
        compose.onNodeWithText("garten").assertExists()
    }

    @Test
    fun kinoShowsTheSlidesOfANoteAndPages() {
        start("zettel/vortrag" to "# Eins\n→ a\n# Zwei\n→ b\n# Drei\n")
        compose.onNodeWithText("vortrag").performClick()
        compose.onNodeWithContentDescription("Kino").performClick()
        compose.onNodeWithText("1 / 3").assertExists()
        compose.onNodeWithText("›").performClick()
        compose.onNodeWithText("2 / 3").assertExists()
    }

    @Test
    fun workshopOpensAToolWhoseBridgeReadsTheNoteIndex() {
        container.toolStore.saveIndex(listOf(ToolEntry("zaehler", "Zähler", permissions = listOf("notes.read"))))
        container.toolStore.write("zaehler", "index.html", "<html><head></head><body></body></html>".toByteArray())
        start("zettel/garten" to "→ Zaun streichen\n")
        compose.onNodeWithText("Werkstatt").performClick()
        compose.onNodeWithText("Zähler").performClick()
        compose.onNodeWithText("‹ Werkstatt").assertExists()
        val web = views<WebView>().single()
        val bridge = shadowOf(web).getJavascriptInterface(ToolBridge.INTERFACE) as ToolBridge
        bridge.call("7", "notes.read", """{"id":"garten"}""")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(
            """window.__duckdooReply("7", true, {"id":"garten","title":"garten","lines":["→ Zaun streichen",""]})""",
            shadowOf(web).lastEvaluatedJavascript,
        )
    }

    @Test
    fun threeTapsOnTheLogoOpenTheScreensaverWhoseMuteIsStored() {
        start()
        repeat(3) { tapLeftOf("DuckDo", 23) }
        compose.onNodeWithContentDescription("Ton aus").performClick()
        compose.waitForIdle()
        assertTrue(container.designSettings.screensaverMuted)
    }
}
