/*
 * Composes NoteEditorScreen over the app's real container inside a ComponentActivity. It drives
 * the screen through the Compose rule and through the ZettelEditText view the screen hosts.
 * Navigation callbacks only append strings to calls, so most tests end by comparing that list.
 * edit() runs a block on the UI thread against the editor and then waits for idle, so store reads
 * after it see the saved text. Each test writes its notes into the store before composing.
 */
package de.aldevo.duckdo.mobile.ui

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ApplicationProvider
import de.aldevo.duckdo.mobile.DuckDoApp
import de.aldevo.duckdo.mobile.core.Frontmatter
import de.aldevo.duckdo.mobile.ui.editor.ZettelEditText
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NoteEditorScreenTest {
    /**
     * An activity-backed rule is used because the editor is a view inside the activity's window,
     * which the tests search.
     */
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()

    private val container = ApplicationProvider.getApplicationContext<DuckDoApp>().container
    private val store = container.noteStore
    /**
     * Each callback adds one entry, for example "open <id>" or "line <id> <n>".
     */
    private val calls = mutableListOf<String>()

    /** Composes the editor as Root does, with the view model over the app's container. */
    private fun compose(id: String, line: Int? = null): AppViewModel {
        // A fresh view model per call sees the notes the test wrote beforehand.
        val vm = AppViewModel(container)
        rule.setContent {
            val state by vm.state.collectAsState()
            NoteEditorScreen(
                vm = vm, state = state, noteId = id,
                onOpenNote = { calls += "open $it" }, onBack = { calls += "back" },
                onOpenKino = { calls += "kino $it" }, onSearch = { calls += "search $it" },
                initialLine = line, onOpenNoteAtLine = { n, l -> calls += "line $n $l" },
                onGraphView = { calls += "graph" },
            )
        }
        // Waiting for idle lets the first composition and the note load finish before any query.
        rule.waitForIdle()
        return vm
    }

    /**
     * Searched again on every access; the !! fails if no editor is shown.
     */
    private val editor: ZettelEditText get() = find(rule.activity.window.decorView)!!

    /**
     * Depth first: the view itself if it is a ZettelEditText, otherwise the first match among its
     * children in order.
     */
    private fun find(v: View): ZettelEditText? = v as? ZettelEditText
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }

    private fun edit(block: ZettelEditText.() -> Unit) {
        // View changes must run on the UI thread, and waiting for idle lets the save reach the
        // store before the asserts.
        rule.runOnUiThread { editor.block() }
        rule.waitForIdle()
    }

    @Test
    fun editsSaveUnderTheFrontmatterAndASyncedTextShows() {
        store.write("zettel/Alpha", "---\na: 1\n---\nErster\n")
        val vm = compose("zettel/Alpha")
        rule.onNodeWithText("Alpha").assertExists()
        // The editor holds only the body. Saving puts the frontmatter back in front, and the
        // appended text follows the existing newline.
        edit { text!!.append("Neu") }
        assertEquals("---\na: 1\n---\nErster\nNeu", store.read("zettel/Alpha"))

        // The short sleep gives the rewritten file a later timestamp, so refresh sees it as
        // changed and loads the new body.
        Thread.sleep(20)
        store.write("zettel/Alpha", "---\na: 1\n---\nVom Mac\n")
        vm.refresh()
        rule.waitForIdle()
        assertEquals("Vom Mac\n", editor.text.toString())
    }

    @Test
    fun linksTagsAndBacklinksOpenTheirTargets() {
        store.write("zettel/Alpha", "Siehe [[Beta]] #idee\n")
        store.write("zettel/Beta", "x\n")
        store.write("zettel/Gamma", "Kopf\nZurück zu [[Alpha]]\n")
        compose("zettel/Alpha")
        edit {
            // Beta is opened by id; Fehlt has no note, so nothing opens for it.
            onOpenLink!!("Beta")
            onOpenLink!!("Fehlt")
            // A tag turns into a search for #idee.
            onOpenTag!!("idee")
        }
        assertFalse(editor.linkExists!!("Fehlt"))
        // The backlinks count opens the list. Its row shows Gamma's line with the link replaced by
        // its label, and a tap opens Gamma at line index 1.
        rule.onNodeWithText("1 Verweise").performClick()
        rule.onNodeWithText("Zurück zu Alpha").performClick()
        assertEquals(listOf("open zettel/Beta", "search #idee", "line zettel/Gamma 1"), calls)
    }

    @Test
    fun theInitialLineCountsTheFrontmatter() {
        store.write("zettel/Alpha", "---\na: 1\n---\neins\nzwei\n")
        // The line index counts the frontmatter lines too: index 4 is zwei, so the cursor lands
        // after "eins\n" in the body.
        compose("zettel/Alpha", line = 4)
        // Idling the main looper runs pending main-thread work before the selection is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("eins\n".length, editor.selectionStart)
    }

    @Test
    fun propertiesAreRemovedAndSetWithDatesShownAsDates() {
        store.write("zettel/Alpha", "---\ndue: 2026-06-12\n---\nText\n")
        val vm = compose("zettel/Alpha")
        // Date values show through PropertyDates.label, so the chip is found by that text.
        rule.onNodeWithText("due: " + PropertyDates.label(LocalDate.of(2026, 6, 12))).performClick()
        rule.onNodeWithText("Entfernen").performClick()
        assertEquals(emptyList<Frontmatter.Entry>(), vm.properties("zettel/Alpha"))

        rule.onNodeWithContentDescription("Mehr").performClick()
        rule.onNodeWithText("+ Eigenschaft").performClick()
        // The first text field is the key and the second the value.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("status")
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("offen")
        rule.onNodeWithText("Speichern").performClick()
        assertEquals(listOf(Frontmatter.Entry("status", Frontmatter.Value.Text("offen"))), vm.properties("zettel/Alpha"))
        // The frontmatter is written before the body, which is unchanged.
        assertTrue(store.read("zettel/Alpha")!!.endsWith("---\nText\n"))
    }

    @Test
    fun aNewSubpageIsFiledFromATemplateAndOpened() {
        store.write("zettel/Alpha", "Text\n")
        store.write("tpl/Plan", "## Ziele\n")
        compose("zettel/Alpha")
        rule.onNodeWithContentDescription("Mehr").performClick()
        // The subpage is filed under the current note as sub/Alpha/Notizen, starts from the chosen
        // template and is then opened.
        rule.onNodeWithText("+ Unterseite").performClick()
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("Notizen")
        rule.onNodeWithText("Plan").performClick()
        rule.onNodeWithText("Anlegen").performClick()
        assertEquals(listOf("open sub/Alpha/Notizen"), calls)
        assertTrue(store.read("sub/Alpha/Notizen")!!.contains("## Ziele"))
    }

    @Test
    fun aTemplateIsInsertedFromTheSlashCommandWithItsProperties() {
        store.write("zettel/Alpha", "Text\n")
        store.write("tpl/Plan", "---\nart: plan\n---\n## Ziele\n")
        val vm = compose("zettel/Alpha")
        edit {
            setSelection(text!!.length)
            // Typing /vorlage at the end opens the template picker. Choosing Plan inserts its body
            // and moves its art property into the note's frontmatter.
            text!!.append("/vorlage ")
        }
        rule.onNodeWithText("Plan").performClick()
        assertTrue(editor.text.toString().contains("## Ziele"))
        assertTrue(vm.readBody("zettel/Alpha").contains("## Ziele"))
        assertEquals("art", vm.properties("zettel/Alpha").single().key)
    }

    @Test
    fun handwritingIsStoredAndEmbedded() {
        store.write("zettel/Alpha", "Text\n")
        compose("zettel/Alpha")
        // The key is scrolled into view before the click.
        rule.onNodeWithContentDescription("Handschrift").performScrollTo().performClick()
        // The drawing sheet is the last root; one swipe draws a stroke, so there is something to
        // insert.
        rule.onAllNodes(isRoot()).onLast().performTouchInput { swipe(center, center + Offset(90f, 60f)) }
        rule.onNodeWithText("Einfügen").performClick()
        // The note gains an ![[name.png]] embed whose file is in the attachment store.
        val name = Regex("""!\[\[(.+\.png)]]""").find(store.read("zettel/Alpha")!!)!!.groupValues[1]
        assertTrue(container.attachmentStore.exists(name))
    }

    @Test
    fun dailyNotesStepOnlyWithinTheWindow() {
        // The day 30 days back is the oldest in the window: it has no previous-day step, while the
        // next day opens by its id.
        val oldest = LocalDate.now().minusDays(30)
        compose(container.dailyNotes.id(oldest))
        rule.onNodeWithContentDescription("Vorheriger Tag").assertIsNotEnabled()
        rule.onNodeWithContentDescription("Nächster Tag").performClick()
        assertEquals(listOf("open " + container.dailyNotes.id(oldest.plusDays(1))), calls)
    }

    @Test
    fun kinoTakesTheSelectionOrTheNoteAndGraphAndBackLeave() {
        store.write("zettel/Alpha", "Erste Zeile\n")
        compose("zettel/Alpha")
        // Kino with no selection passes null; with characters 0 to 5 selected it passes "Erste".
        rule.onNodeWithContentDescription("Kino").performClick()
        edit { setSelection(0, 5) }
        rule.onNodeWithContentDescription("Kino").performClick()
        rule.onNodeWithContentDescription("Graph").performClick()
        // ‹ is the back control.
        rule.onNodeWithText("‹").performClick()
        assertEquals(listOf("kino null", "kino Erste", "graph", "back"), calls)
    }

    @Test
    fun theNotePickerInsertsALink() {
        store.write("zettel/Alpha", "Text\n")
        store.write("zettel/Beta", "x\n")
        compose("zettel/Alpha")
        rule.onNodeWithContentDescription("Verlinken").performScrollTo().performClick()
        // Typing part of a name filters the picker. Choosing Beta inserts [[Beta]] at the cursor,
        // which still sits at the start.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("Bet")
        rule.onNodeWithText("Beta").performClick()
        assertEquals("[[Beta]]Text\n", store.read("zettel/Alpha"))
    }

    @Test
    fun theHeadingKeyCyclesThreeLevelsAndBack() {
        store.write("zettel/Alpha", "Titel\n")
        compose("zettel/Alpha")
        // Each tap steps through #, ## and ###, and the fourth removes the heading. The store is
        // read after every tap.
        val seen = (1..4).map {
            rule.onNodeWithContentDescription("Überschrift").performClick()
            store.read("zettel/Alpha")
        }
        assertEquals(listOf("# Titel\n", "## Titel\n", "### Titel\n", "Titel\n"), seen)
    }

    @Test
    fun tappingASectionChevronFlipsIt() {
        store.write("zettel/Alpha", "▸ Liste\n\tA\n")
        compose("zettel/Alpha")
        edit {
            // A tap at (2, 2) hits the chevron at the line start; down and up 50 ms apart make one
            // tap.
            val t = SystemClock.uptimeMillis()
            dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2f, 2f, 0))
            dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 2f, 2f, 0))
        }
        // ▸ flips to ▾ and the indented child line stays.
        assertEquals("▾ Liste\n\tA\n", store.read("zettel/Alpha"))
    }
}
