/*
 * Drives the whole app under Robolectric from its launcher intent. Each test writes notes into the
 * container's real stores, launches through start, works the Compose tree via the compose rule,
 * and reads results back from the note store, the view model or plain Android views. Tests that
 * sync first call pairWithMac, which runs a MacStandIn over a temporary vault and records it as
 * the container's peer; stopMac shuts it down after each test. Views outside Compose semantics,
 * such as the editor's ZettelEditText or a tool's WebView, are found by walking the window's view
 * tree with views.
 */
package de.aldevo.duckdo.mobile

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import de.aldevo.duckdo.mobile.data.MacPeer
import de.aldevo.duckdo.mobile.data.SyncConflict
import de.aldevo.duckdo.mobile.stubs.MacStandIn
import de.aldevo.duckdo.mobile.ui.AppViewModel
import de.aldevo.duckdo.mobile.ui.awaitReal
import de.aldevo.duckdo.mobile.ui.editor.ZettelEditText
import de.aldevo.duckdo.mobile.ui.theme.DuckDo
import de.aldevo.duckdo.mobile.ui.theme.EditorFont
import de.aldevo.duckdo.mobile.ui.theme.SaverSound
import de.aldevo.duckdo.mobile.ui.tools.ToolBridge
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer

/** The app from its launcher start, with notes written into the real container's store first. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class MainActivityTest {
    /**
     * The empty rule starts no activity of its own and attaches to the one launchFromLauncher
     * opens, so every compose query must come after start.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Holds the vault folder and the apk file that pairWithMac creates; JUnit deletes it after
     * each test.
     */
    @get:Rule val tmp = TemporaryFolder()
    /**
     * These are getters rather than stored values, so each access reads the application and
     * container Robolectric set up for the running test.
     */
    private val app get() = ApplicationProvider.getApplicationContext<DuckDoApp>()
    private val container get() = app.container
    private val notes get() = container.noteStore
    /**
     * Assigned inside onActivity in start; touching it before start throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var activity: Activity
    private lateinit var scenario: ActivityScenario<Activity>
    /**
     * Non-null only in tests that called pairWithMac, which is why stopMac stops it through a safe
     * call.
     */
    private var mac: MacStandIn? = null

    @After
    fun stopMac() { mac?.stop() }

    /** Pairs the container with a Mac stand-in that holds [macNotes] in its vault and offers an update. */
    private fun pairWithMac(vararg macNotes: Pair<String, String>): File {
        // TemporaryFolder.newFolder fails on a second call with the same name, so pairWithMac can
        // run only once per test.
        val vault = tmp.newFolder("vault")
        // Each note becomes <id>.md under the vault, so an id with a slash, such as zettel/Haus,
        // lands in a subfolder that mkdirs creates first.
        macNotes.forEach { (id, text) -> File(vault, "$id.md").run { parentFile!!.mkdirs(); writeText(text) } }
        // The apk written here is the file the MacStandIn offers as an update; its 1000 bytes
        // count up from 0, and toByte wraps each value past 127.
        mac = pairWithStandIn(vault, tmp.newFile("duckdo.apk").apply { writeBytes(ByteArray(1000) { it.toByte() }) })
        return vault
    }

    /** The activity's view model, which Root uses (the factory is never called for it). */
    private val vm get() = ViewModelProvider(activity as ComponentActivity, viewModelFactory { initializer<AppViewModel> { error("no view model") } })[AppViewModel::class.java]

    /**
     * Notes are written before launch, so Home's first composition already reads them; waitForIdle
     * lets the first frames settle before the test queries anything.
     */
    private fun start(vararg written: Pair<String, String>) {
        written.forEach { (id, text) -> notes.write(id, text) }
        scenario = launchFromLauncher().onActivity { activity = it }
        compose.waitForIdle()
    }

    /** Taps [dx] left of the text's start, halfway down its first line. */
    private fun tapLeftOf(text: String, dx: Int) {
        // boundsInRoot is in pixels, so the dp offsets are converted with toPx inside the touch
        // scope; for example, dx = 20 taps 20 dp before "Milch kaufen", where its entry circle
        // sits.
        val bounds = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot
        // The click goes to the root rather than the text node because the target point lies
        // outside the text's own bounds.
        compose.onRoot().performTouchInput { click(Offset(bounds.left - dx.dp.toPx(), bounds.top + 10.dp.toPx())) }
    }

    /**
     * Walks the view tree level by level, starting with the decor view: each step maps every
     * ViewGroup of the current level to its children, and ifEmpty(null) ends generateSequence once
     * a level has none. Flattening all levels and filtering by T then yields every matching view,
     * including the decor view itself.
     */
    private inline fun <reified T : View> views(): List<T> =
        generateSequence(listOf<View>(activity.window.decorView)) { level ->
            level.flatMap { v -> (v as? ViewGroup)?.let { g -> List(g.childCount, g::getChildAt) }.orEmpty() }.ifEmpty { null }
        }.flatten().filterIsInstance<T>().toList()

    @Test
    fun homeShowsTheBoard() {
        // Project titles appear in upper case on Home, and the → line and the !! line both count
        // as open entries, giving 2 open and 0 done.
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
        // Ticking only swaps the marker from → to ✓; the entry text and its trailing newline stay
        // as they were.
        assertEquals("✓ Milch kaufen\n", notes.read("page/private"))
    }

    @Test
    fun anEntryAddedToAPageIsAppended() {
        start("page/private" to "→ Milch kaufen\n")
        // The fields: today's, then Privat's, then Arbeit's.
        compose.onAllNodes(hasSetTextAction())[1].run { performTextInput("Brot"); performImeAction() }
        compose.waitForIdle()
        // The ime action commits the typed text as a new → line appended after the page's existing
        // entry.
        assertEquals("→ Milch kaufen\n→ Brot\n", notes.read("page/private"))
    }

    @Test
    fun searchFindsALineAndOpensTheEditorThere() {
        start("zettel/garten" to "---\nstatus: offen\n---\n→ Zaun streichen #idee\n→ Beet umgraben\n")
        compose.onNodeWithContentDescription("Suchen").performClick()
        // An empty query shows the tag cloud; a tag searches for its lines.
        compose.onNodeWithText("#idee 1").performClick()
        // Only the first body line carries #idee, so the tag search shows a single hit.
        compose.onNodeWithText("TREFFER (1)").assertExists()
        // Replacing the query with Beet makes the second line a hit, and tapping it opens the
        // editor.
        compose.onNode(hasSetTextAction()).performTextReplacement("Beet")
        compose.onNodeWithText("→ Beet umgraben").performClick()
        // The offset asserted below is "→ Zaun streichen #idee\n".length, 23, so the three
        // frontmatter lines are not counted in the caret position.
        compose.waitForIdle()
        // The editor holds the body; its caret stands at the start of the hit's line.
        assertEquals("→ Zaun streichen #idee\n".length, views<ZettelEditText>().single().selectionStart)
    }

    @Test
    fun tappingAGraphNodeOpensItsNote() {
        start("zettel/garten" to "→ Zaun streichen\n")
        compose.onNodeWithContentDescription("Graph").performClick()
        compose.waitForIdle()
        // The one node is fitted into the middle of the canvas below the filter chips.
        val top = compose.onNodeWithText("Tote Links").fetchSemanticsNode().boundsInRoot.bottom
        // A drag pans the camera, and the node with it.
        compose.onRoot().performTouchInput { swipe(Offset(width / 2f, (top + height) / 2f), Offset(width / 2f + 150f, (top + height) / 2f)) }
        // The click lands where the swipe ended, 150 px right of centre, so it hits the node only
        // if the drag moved the node along with the camera.
        compose.onRoot().performTouchInput { click(Offset(width / 2f + 150f, (top + height) / 2f)) }
        // The Kino action and the note's name appearing together show that the editor for garten
        // opened.
        compose.onNodeWithContentDescription("Kino").assertExists()
        compose.onNodeWithText("garten").assertExists()
    }

    @Test
    fun aNodeTappedWhileTheGraphSettlesOpensItsNote() {
        start("zettel/a" to "[[b]]\n", "zettel/b" to "→ b\n")
        // Frame by frame, while auto-fit still changes the camera each frame.
        compose.mainClock.autoAdvance = false
        // One frame advances the compose clock by a single frame and then drains the main looper,
        // so work posted outside Compose also runs between frames.
        fun frame() { compose.mainClock.advanceTimeByFrame(); shadowOf(Looper.getMainLooper()).idle() }
        compose.onNodeWithContentDescription("Graph").performClick()
        // Each of the up to 60 iterations adds a frame only while the Tote Links chip is still
        // missing, so frames stop once the graph screen is composed.
        repeat(60) { if (compose.onAllNodesWithText("Tote Links").fetchSemanticsNodes().isEmpty()) frame() }
        // Three further frames after the screen appears keep the press inside the settling phase
        // rather than after it.
        repeat(3) { frame() }
        // Auto-fit spreads the two nodes over 80 % of the width, b on the right.
        val top = compose.onNodeWithText("Tote Links").fetchSemanticsNode().boundsInRoot.bottom
        // 80 % of the width, centred, runs from 0.1 to 0.9 of the width, so b sits at 0.9. Press
        // and release are split by a single frame so the camera moves between them, and the tap
        // must still open b.
        compose.onRoot().performTouchInput { down(Offset(width * 0.9f, (top + height) / 2f)) }
        frame()
        compose.onRoot().performTouchInput { up() }
        // autoAdvance is switched back on so waitForIdle can run the remaining animation and the
        // navigation to b.
        compose.mainClock.autoAdvance = true
        compose.waitForIdle()
        assertEquals("→ b\n", views<ZettelEditText>().single().text.toString())
    }

    @Test
    fun kinoShowsTheSlidesOfANoteAndPages() {
        start("zettel/vortrag" to "# Eins\n→ a\n# Zwei\n→ b\n# Drei\n")
        compose.onNodeWithText("vortrag").performClick()
        compose.onNodeWithContentDescription("Kino").performClick()
        // Each of the three # headings starts a slide, giving three.
        compose.onNodeWithText("1 / 3").assertExists()
        compose.onNodeWithText("›").performClick()
        compose.onNodeWithText("2 / 3").assertExists()
        // The overview hides the third slide (its switches follow "Feiner teilen"), zoom grows the slides.
        compose.onNodeWithContentDescription("Übersicht").performClick()
        // The toggleables run in order: Feiner teilen at index 0, then one switch per slide, so
        // index 3 is the third slide's switch.
        compose.onAllNodes(isToggleable())[3].performClick()
        compose.onNodeWithContentDescription("Übersicht schließen").performClick()
        // With the third slide hidden, the total drops to 2 while the current slide stays the
        // second.
        compose.onNodeWithText("2 / 2").assertExists()
        compose.onNodeWithContentDescription("Größer").performClick()
        compose.waitForIdle()
        // Every ZettelEditText on screen must report the same zoom, 1.75 after one tap on Größer.
        assertEquals(setOf(1.75f), views<ZettelEditText>().map { it.zoom }.toSet())
    }

    @Test
    fun workshopOpensASyncedToolWhoseBridgeReadsTheNoteIndex() {
        // The vault starts empty; the tool folder is written into it before the app launches and
        // syncs.
        val vault = pairWithMac()
        File(vault, "tools/zaehler").mkdirs()
        File(vault, "tools/zaehler/tool.json").writeText("""{"name":"Zähler","permissions":["notes.read","notes.write"],"x":1}""")
        File(vault, "tools/zaehler/index.html").writeText("<html><head></head><body></body></html>")
        start("zettel/garten" to "→ Zaun streichen\n")
        // The wait ends only once the sync started on launch has brought the tool into the
        // container's toolStore and the view model no longer reports syncing.
        compose.awaitReal { container.toolStore.tools().isNotEmpty() && !vm.state.value.syncing }
        compose.onNodeWithText("Werkstatt").performClick()
        compose.onNodeWithText("Zähler").performClick()
        compose.onNodeWithText("‹ Werkstatt").assertExists()
        val web = views<WebView>().single()
        // This is the object registered on the WebView under ToolBridge.INTERFACE; calling it from
        // the test plays the part of the page's JavaScript.
        val bridge = shadowOf(web).getJavascriptInterface(ToolBridge.INTERFACE) as ToolBridge
        // The call id 7 returns as the reply's first argument. The note is named by its short id
        // garten, and its lines end with an empty string for the trailing newline.
        bridge.call("7", "notes.read", """{"id":"garten"}""")
        // The main looper is idled so the queued reply has run before lastEvaluatedJavascript is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(
            """window.__duckdooReply("7", true, {"id":"garten","title":"garten","lines":["→ Zaun streichen",""]})""",
            shadowOf(web).lastEvaluatedJavascript,
        )
        // The tool's own store and a note written through the bridge.
        bridge.call("8", "store.set", """{"key":"stand","value":3}""")
        bridge.call("9", "notes.append", """{"id":"garten","lines":["Beet"]}""")
        shadowOf(Looper.getMainLooper()).idle()
        // store.set keeps the value as JSON under data/<key>.json in the tool's own store, so 3
        // reads back as the text "3".
        assertEquals("3", container.toolStore.read("zaehler", "data/stand.json")!!.decodeToString())
        // notes.append adds each given line as a new → entry after the existing ones.
        assertEquals("→ Zaun streichen\n→ Beet\n", notes.read("zettel/garten"))
    }

    @Test
    fun threeTapsOnTheLogoOpenTheScreensaverWhoseMuteIsStored() {
        start()
        // Three taps 23 dp left of the DuckDo title land on the logo beside it.
        repeat(3) { tapLeftOf("DuckDo", 23) }
        compose.onNodeWithContentDescription("Ton aus").performClick()
        compose.waitForIdle()
        // The mute choice is written to the container's designSettings, not only held on screen.
        assertTrue(container.designSettings.screensaverMuted)
        // The world clocks start at Berlin and page on.
        compose.onNodeWithText("BERLIN").assertExists()
        compose.onRoot().performTouchInput { swipeLeft() }
        compose.onNodeWithText("BANGKOK").assertExists()
        // The controls fade; a tap on the clock brings them back.
        compose.mainClock.advanceTimeBy(5_000)
        compose.onNodeWithContentDescription("Ton an").assertDoesNotExist()
        // A tap anywhere on the clock brings the faded controls back.
        compose.onRoot().performTouchInput { click(center) }
        compose.onNodeWithContentDescription("Ton an").assertExists()
    }

    @Test
    fun theRadioPausedWithTheAppStaysPausedWhenAudioFocusReturns() {
        // Every MediaPlayer reports 60 s of media and a preparation delay of 0, so the radio can
        // start at once.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        val players = mutableListOf<MediaPlayer>()
        // Each created player is recorded; single() below also asserts that the screensaver made
        // exactly one.
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        start()
        repeat(3) { tapLeftOf("DuckDo", 23) }
        compose.waitForIdle()
        val radio = players.single()
        assertTrue(radio.isPlaying)
        // Stepping back to STARTED pauses the activity, as happens when the app leaves the
        // foreground.
        scenario.moveToState(Lifecycle.State.STARTED)
        // The listener comes from the last audio focus request, which is the radio's.
        val focus = shadowOf(app.getSystemService(AudioManager::class.java)).lastAudioFocusRequest.listener
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN)
        // Focus returning while the activity is paused must not restart playback; only returning
        // to RESUMED does, as asserted next.
        assertFalse(radio.isPlaying)
        scenario.moveToState(Lifecycle.State.RESUMED)
        assertTrue(radio.isPlaying)
    }

    @Test
    fun theLiveCamGivesUpWhenItNeverPlays() {
        // The package manager is set to report WebView support before the LIVE sound is chosen.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_WEBVIEW, true)
        container.designSettings.screensaverSound = SaverSound.LIVE
        start()
        repeat(3) { tapLeftOf("DuckDo", 23) }
        compose.waitForIdle()
        // Exactly one WebView, the live cam's, is in the view tree.
        assertEquals(1, views<WebView>().size)
        // Two liveness windows of 12 s without a PLAYING signal: two strikes, and the cam is gone.
        compose.mainClock.advanceTimeBy(25_000)
        // 25 s passes both 12 s windows (24 s), so the second strike has removed the cam's
        // WebView.
        assertEquals(0, views<WebView>().size)
    }

    @Test
    fun theGraphAroundANoteStepsInDepthAndFilters() {
        start("zettel/a" to "[[b]] [[fehlt]]\n", "zettel/b" to "[[c]]\n", "zettel/c" to "x\n", "zettel/d" to "y\n")
        // a links b and the missing fehlt, b links c, and d links nothing. Around a at depth 1
        // that is a, b and fehlt (3); without dead links a and b (2); depth 2 adds c (3); the
        // whole graph adds d (4), with dead links still off.
        compose.onNodeWithText("a").performClick()
        compose.onNodeWithContentDescription("Graph").performClick()
        // The header counts the nodes: one step around a, without dead links, two steps, all.
        compose.onNodeWithText("3").assertExists()
        compose.onNodeWithText("Tote Links").performClick()
        compose.onNodeWithText("2").assertExists()
        compose.onNodeWithText("Tiefe 2").performClick()
        compose.onNodeWithText("3").assertExists()
        compose.onNodeWithText("Ganzer Graph").performClick()
        compose.onNodeWithText("4").assertExists()
    }

    @Test
    fun aHiddenProjectLeavesHomeAndIsShownAgainFromSettings() {
        start("zettel/garten" to "→ Zaun streichen\n")
        // A long press on the project's card opens its menu with Ausblenden.
        compose.onNodeWithText("GARTEN").performTouchInput { longClick() }
        compose.onNodeWithText("Ausblenden").performClick()
        compose.onNodeWithText("GARTEN").assertDoesNotExist()
        // Hidden projects are stored by full note id in the container's hiddenProjects.
        assertEquals(setOf("zettel/garten"), container.hiddenProjects.ids)
        compose.onNodeWithContentDescription("Einstellungen").performClick()
        compose.onNodeWithText("Ausgeblendete Projekte").performClick()
        compose.onNodeWithText("Einblenden").performClick()
        compose.onNodeWithText("Keine ausgeblendeten Projekte", substring = true).assertExists()
        // Showing the project again empties the stored set, and Home lists GARTEN once more.
        assertEquals(emptySet<String>(), container.hiddenProjects.ids)
        compose.onNodeWithContentDescription("Start").performClick()
        compose.onNodeWithText("GARTEN").assertExists()
    }

    @Test
    fun theAllNotesCardOpensTheListBackReturnsThereAndASwipeOnHomeReopensTheNote() {
        start("zettel/umzug" to "Kisten packen\n")
        compose.onNodeWithText("Alle Zettel").performClick()
        compose.onNodeWithText("umzug").performClick()
        // ‹ leaves the editor and returns to the note list; ‹ Start then returns Home.
        compose.onNodeWithText("‹").performClick()
        compose.onNodeWithText("‹ Start").performClick()
        // A left swipe on Home reopens the note last edited, with its stored text in the editor.
        compose.onRoot().performTouchInput { swipeLeft() }
        compose.onNodeWithText("umzug").assertExists()
        assertEquals("Kisten packen\n", views<ZettelEditText>().single().text.toString())
    }

    @Test
    fun theConflictBadgeOpensTheConflicts() {
        // A closed local port: the sync on start fails at once and leaves the conflict.
        val port = ServerSocket(0).use { it.localPort }
        // The peer and its single conflict are stored before launch, so Home starts with a
        // conflict badge showing 1.
        container.syncStateStore.update {
            it.copy(mac = MacPeer("mac", "Studio", "127.0.0.1", port, "token", "vault",
                conflicts = listOf(SyncConflict("zettel/a", "a", "mein", "sein", "h1", "h2", 0L))))
        }
        start()
        compose.onNodeWithText("1").performClick()
        // The conflict screen names the peer by its stored device name, Studio.
        compose.onNodeWithText("Studio behalten").assertExists()
    }

    @Test
    fun settingsApplyAPresetAndOpenPairing() {
        start()
        compose.onNodeWithContentDescription("Einstellungen").performClick()
        // The preset lies below the visible part of the settings, so it is scrolled into view
        // before the click.
        compose.onNodeWithText("Fokus").performScrollTo().performClick()
        // Applying the preset changes the global DuckDo.editorFont to ATKINSON.
        assertEquals(EditorFont.ATKINSON, DuckDo.editorFont)
        compose.onNodeWithText("Große, maximal unterscheidbare Zeichen mit viel Luft.").assertExists()
        compose.onNodeWithText("Mit Mac koppeln").performClick()
        compose.onNodeWithText("Code vom Mac").assertExists()
    }

    @Test
    fun anOfferedUpdateIsInstalledFromTheHomeBanner() {
        pairWithMac()
        // The package manager reports that the app may request package installs.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        start()
        // The update appears in the view model's state once the sync after launch has fetched the
        // offer.
        compose.awaitReal { vm.state.value.update != null }
        compose.onNodeWithText("Installieren").performClick()
        // The wait lasts until Robolectric records a started activity.
        compose.awaitReal { shadowOf(app).peekNextStartedActivity() != null }
        val installer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        // The installer is opened with ACTION_VIEW and the Android package archive MIME type.
        assertEquals("application/vnd.android.package-archive", installer.type)
    }

    @Test
    fun syncRunsOnStartEvery20SecondsAndAfterAnEdit() {
        val vault = pairWithMac("zettel/Haus" to "a\n")
        start()
        // The first sync on launch pulls zettel/Haus into the note store.
        compose.awaitReal { notes.exists("zettel/Haus") && !vm.state.value.syncing }
        // The loop started on resume pulls what the Mac got meanwhile.
        File(vault, "zettel/Neu.md").writeText("neu\n")
        // Advancing the compose clock by 20 s lets the sync loop run its next round.
        compose.mainClock.advanceTimeBy(20_000)
        compose.awaitReal { notes.exists("zettel/Neu") && !vm.state.value.syncing }
        // An edit is pushed once typing pauses.
        compose.onNodeWithText("Haus").performClick()
        compose.awaitReal { !vm.state.value.syncing }
        // The EditText is changed on the UI thread, where Android views must be touched.
        activity.runOnUiThread { views<ZettelEditText>().single().text!!.append("b") }
        // Three seconds of looper time pass so the pause after typing elapses and the push runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // The vault receives the stored text as it is: "a\n" plus the appended b gives "a\nb",
        // with no newline added.
        compose.awaitReal { File(vault, "zettel/Haus.md").readText() == "a\nb" }
    }
}
