/*
 * Hosts the app's single Compose tree: the activity builds an AppViewModel from the application
 * container and hands it to Root, which shows one screen at a time. The current screen is kept as
 * one string with rememberSaveable, and encodeScreen and decodeScreen convert between that string
 * and Screen values, so every navigation goes through setScreen and survives rotation and process
 * death. Root also runs the foreground sync loop, routes system back presses, offers a left swipe
 * from home or the list back to the last opened note, and shows the bottom bar on some screens
 * only. backFrom decides where leaving an editor lands.
 */
package de.aldevo.duckdo.mobile

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import de.aldevo.duckdo.mobile.core.NoteIds
import de.aldevo.duckdo.mobile.ui.AppViewModel
import de.aldevo.duckdo.mobile.ui.BottomTab
import de.aldevo.duckdo.mobile.ui.ConflictScreen
import de.aldevo.duckdo.mobile.ui.DuckDoBottomBar
import de.aldevo.duckdo.mobile.ui.GraphScreen
import de.aldevo.duckdo.mobile.ui.HiddenProjectsScreen
import de.aldevo.duckdo.mobile.ui.NoteEditorScreen
import de.aldevo.duckdo.mobile.ui.NoteListScreen
import de.aldevo.duckdo.mobile.ui.PairingScreen
import de.aldevo.duckdo.mobile.ui.PresentationScreen
import de.aldevo.duckdo.mobile.ui.SearchScreen
import de.aldevo.duckdo.mobile.ui.SettingsScreen
import de.aldevo.duckdo.mobile.ui.home.HomeScreen
import de.aldevo.duckdo.mobile.ui.screensaver.ScreensaverScreen
import de.aldevo.duckdo.mobile.ui.theme.DuckDoTheme
import de.aldevo.duckdo.mobile.ui.theme.windowBackground
import de.aldevo.duckdo.mobile.ui.tools.ToolScreen
import de.aldevo.duckdo.mobile.ui.tools.WorkshopScreen

/** The app's one window: Root in the DuckDo theme, with the AppViewModel over the app's container. */
class MainActivity : ComponentActivity() {
    /**
     * Builds the view model through ViewModelProvider so the same AppViewModel instance is
     * returned after a configuration change instead of being created again.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The cast requires the manifest's application class to be DuckDoApp, otherwise it throws
        // ClassCastException at startup.
        val container = (application as DuckDoApp).container
        // The initializer runs only when no AppViewModel is stored for this activity yet; later
        // calls reuse the stored one with the container it was first given.
        val vm = ViewModelProvider(this, viewModelFactory { initializer { AppViewModel(container) } })[AppViewModel::class.java]
        setContent { DuckDoTheme { Root(vm) } }
    }
}

/**
 * Single-window navigator: reads the view-model state, decodes the saved screen key and renders
 * the matching screen, with each screen's callbacks writing a new key through setScreen.
 */
@Composable
private fun Root(vm: AppViewModel) {
    // Every new state emission recomposes Root and, through it, whichever screen is showing.
    val state by vm.state.collectAsState()
    // Stored as a string because rememberSaveable needs a bundle-storable value; the default
    // "home" decodes to Screen.Home.
    var screenKey by rememberSaveable { mutableStateOf("home") }
    // Decoded again on each recomposition, so the key string is the only source of truth for the
    // current screen.
    val screen = decodeScreen(screenKey)
    val setScreen: (Screen) -> Unit = { screenKey = encodeScreen(it) }
    /** The last note opened — swiping left on home or the list returns to it. */
    var lastNoteId by rememberSaveable { mutableStateOf<String?>(null) }
    val density = androidx.compose.ui.platform.LocalDensity.current
    // Minimum leftward travel for the swipe gesture; at a density of 3 this is 270 pixels.
    val swipeSlop = with(density) { 90.dp.toPx() }

    // Sync quietly whenever the app is in the foreground.
    val lifecycleOwner = androidx.compose.ui.platform.LocalLifecycleOwner.current
    // repeatOnLifecycle starts autoSyncLoop every time the screen reaches RESUMED and cancels the
    // loop when it drops below that state.
    androidx.compose.runtime.LaunchedEffect(lifecycleOwner) {
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            vm.autoSyncLoop()
        }
    }

    // Screens that show the bottom bar; the same flag decides below whether content gets
    // navigation-bar padding instead.
    val showBarDefault = screen is Screen.Home || screen is Screen.List ||
        screen is Screen.Settings || screen is Screen.Pairing ||
        screen is Screen.HiddenProjects || screen is Screen.Workshop
    // Disabled on Home so the system handles back there, typically by leaving the activity.
    androidx.activity.compose.BackHandler(enabled = screen !is Screen.Home) {
        // Clears any pending view-model message before every back navigation, as the tab and list
        // callbacks also do.
        vm.clearMessage()
        when (screen) {
            is Screen.Editor -> {
                // Refreshes state before leaving the editor, so the screen landed on reflects the
                // edits.
                vm.refresh()
                setScreen(backFrom(screen))
            }
            is Screen.Kino -> setScreen(Screen.Editor(screen.noteId))
            is Screen.Tool -> setScreen(Screen.Workshop)
            is Screen.Pairing, is Screen.HiddenProjects -> setScreen(Screen.Settings)
            else -> setScreen(Screen.Home)
        }
    }

    // Keyed on lastNoteId, so the gesture detector restarts whenever the remembered note changes.
    val swipeToLastNote = Modifier.fillMaxSize().pointerInput(lastNoteId) {
        // Signed sum of horizontal drag deltas since drag start; leftward motion makes it
        // negative.
        var travelled = 0f
        // Acts only on drag end: with a 270-pixel slop, a net drag of -300 opens the last note,
        // -200 or any rightward drag does nothing, and nothing happens while lastNoteId is null.
        detectHorizontalDragGestures(
            onDragStart = { travelled = 0f },
            onDragEnd = {
                val t = lastNoteId
                if (travelled < -swipeSlop && t != null) {
                    // Starts a quiet sync before opening the editor, matching the other
                    // note-opening callbacks.
                    vm.syncQuietly()
                    setScreen(Screen.Editor(t))
                }
            }
        ) { _, amount ->
            travelled += amount
        }
    }

    // Transparent container so windowBackground shows through; only the top inset is applied
    // below, and the bottom is handled by the bar or navigationBarsPadding.
    Scaffold(
        modifier = Modifier.windowBackground(),
        containerColor = Color.Transparent
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(top = padding.calculateTopPadding())
        ) {
            // Weight 1f lets the screen take all height left over after the optional bottom bar.
            Box(
                Modifier
                    .weight(1f)
                    // Full-screen screens have no tab bar — keep their content
                    // clear of the gesture/navigation bar instead.
                    .let {
                        // Only screens without the bar get bottom padding, and the screensaver is
                        // excluded so it can draw under the navigation bar.
                        if (!showBarDefault && screen !is Screen.Screensaver)
                            it.navigationBarsPadding()
                        else it
                    }
            ) {
                // Binding to s lets the branches read each Screen subtype's fields through smart
                // casts.
                when (val s = screen) {
                    is Screen.Home -> Box(swipeToLastNote) {
                        // Home opens notes without fromList, so back from that editor returns to
                        // Home; Search starts with an empty query and Graph with no focused note.
                        HomeScreen(
                            state = state,
                            onOpen = {
                                vm.syncQuietly()
                                lastNoteId = it
                                setScreen(Screen.Editor(it))
                            },
                            onToggle = vm::toggleDone,
                            onAdd = vm::addEntry,
                            onAllNotes = {
                                vm.clearMessage()
                                setScreen(Screen.List)
                            },
                            onConflicts = { setScreen(Screen.Conflicts) },
                            onHide = vm::hideNote,
                            onInstallUpdate = vm::installUpdate,
                            onScreensaver = { setScreen(Screen.Screensaver) },
                            onSearch = { setScreen(Screen.Search("")) },
                            onGraph = { setScreen(Screen.Graph(null)) },
                            onWorkshop = { setScreen(Screen.Workshop) },
                        )
                    }
                    is Screen.List -> Box(swipeToLastNote) {
                        // Opens notes with fromList set, so backFrom returns to the list rather
                        // than to Home.
                        NoteListScreen(
                            state = state,
                            onOpenNote = {
                                vm.syncQuietly()
                                lastNoteId = it
                                setScreen(Screen.Editor(it, true))
                            },
                            noteTitle = vm::noteTitle,
                            onOpenConflicts = { setScreen(Screen.Conflicts) },
                            noteModified = vm::noteModified,
                            onOpenScreensaver = { setScreen(Screen.Screensaver) },
                            onOpenHome = {
                                vm.clearMessage()
                                setScreen(Screen.Home)
                            },
                        )
                    }
                    is Screen.Editor -> key(s.noteId) {
                        // key(s.noteId) drops the previous editor's remembered state when one
                        // editor navigates to another note; linked notes keep the caller's
                        // fromList flag.
                        NoteEditorScreen(
                            vm = vm,
                            state = state,
                            noteId = s.noteId,
                            onOpenNote = { id ->
                                vm.syncQuietly()
                                lastNoteId = id
                                setScreen(Screen.Editor(id, s.fromList))
                            },
                            onBack = { vm.refresh(); setScreen(backFrom(s)) },
                            onOpenKino = { selection -> setScreen(Screen.Kino(s.noteId, selection)) },
                            onSearch = { q -> setScreen(Screen.Search(q)) },
                            initialLine = s.line,
                            onOpenNoteAtLine = { id, line ->
                                lastNoteId = id
                                setScreen(Screen.Editor(id, s.fromList, line))
                            },
                            onGraphView = { setScreen(Screen.Graph(s.noteId)) },
                        )
                    }
                    is Screen.Search -> SearchScreen(
                        vm = vm,
                        state = state,
                        initialQuery = s.query,
                        onOpen = { zettelId, line ->
                            vm.syncQuietly()
                            lastNoteId = zettelId
                            setScreen(Screen.Editor(zettelId, line = line))
                        },
                        onBack = { setScreen(Screen.Home) },
                    )
                    is Screen.Graph -> GraphScreen(
                        vm = vm,
                        state = state,
                        focus = s.focus,
                        onOpen = { id ->
                            lastNoteId = id
                            setScreen(Screen.Editor(id))
                        },
                        onSearch = { query -> setScreen(Screen.Search(query)) },
                        onBack = { setScreen(s.focus?.let { Screen.Editor(it) } ?: Screen.Home) },
                    )
                    is Screen.Workshop -> WorkshopScreen(
                        tools = state.tools,
                        onOpen = { slug -> setScreen(Screen.Tool(slug)) },
                        onBack = { setScreen(Screen.Home) },
                    )
                    is Screen.Tool -> {
                        // Looks the tool up by slug in the current state, so a key restored with
                        // an unknown slug finds nothing.
                        val entry = state.tools.firstOrNull { it.slug == s.slug }
                        if (entry == null) {
                            // With no matching tool, the screen is redirected to the Workshop
                            // instead of rendering an empty tool.
                            setScreen(Screen.Workshop)
                        } else {
                            // Keyed by slug so switching tools resets the tool screen's remembered
                            // state.
                            key(entry.slug) {
                                ToolScreen(
                                    tool = entry,
                                    store = vm.toolStore,
                                    notes = remember(entry.slug) {
                                        // Wrapped in remember(entry.slug), so the notes object and
                                        // its callback are built once per tool; the callback
                                        // records the note as last opened and opens its editor.
                                        vm.toolNotes {
                                            lastNoteId = it
                                            setScreen(Screen.Editor(it))
                                        }
                                    },
                                    onStoreChanged = vm::toolStoreChanged,
                                    onBack = { setScreen(Screen.Workshop) },
                                )
                            }
                        }
                    }
                    is Screen.Kino -> PresentationScreen(
                        title = vm.noteTitle(s.noteId),
                        source = s.selection ?: vm.readBody(s.noteId),
                        attachmentBitmap = vm::attachmentBitmap,
                        onBack = { setScreen(Screen.Editor(s.noteId)) },
                    )
                    is Screen.Conflicts -> ConflictScreen(
                        conflicts = state.conflicts,
                        macName = state.paired?.deviceName ?: "Mac",
                        onResolve = vm::resolve,
                        onBack = { setScreen(Screen.Home) }
                    )
                    is Screen.Settings -> SettingsScreen(
                        state = state,
                        design = vm.designSettings,
                        onPair = {
                            vm.clearMessage()
                            setScreen(Screen.Pairing)
                        },
                        onOpenHiddenProjects = { setScreen(Screen.HiddenProjects) },
                        onSync = vm::sync,
                        onBack = {
                            vm.clearMessage()
                            setScreen(Screen.Home)
                        },
                        onUnpair = vm::unpair,
                        onCheckUpdate = vm::checkUpdate,
                        onInstallUpdate = vm::installUpdate,
                    )
                    is Screen.HiddenProjects -> HiddenProjectsScreen(
                        state = state,
                        onShow = vm::unhideNote,
                        onBack = { setScreen(Screen.Settings) },
                    )
                    is Screen.Screensaver -> ScreensaverScreen(
                        onBack = { setScreen(Screen.Home) },
                        onMutedChange = { vm.designSettings.screensaverMuted = it },
                    )
                    is Screen.Pairing -> PairingScreen(
                        state = state,
                        onPair = vm::pair,
                        onPairQr = vm::pairQr,
                        onStartDiscovery = vm::startDiscovery,
                        onStopDiscovery = vm::stopDiscovery,
                        onBack = { setScreen(Screen.Settings) },
                    )
                }
            }
            // HOME is highlighted for Home, List and Workshop; Settings, Pairing and
            // HiddenProjects highlight SETTINGS.
            if (showBarDefault) {
                DuckDoBottomBar(
                    current = if (screen is Screen.Home || screen is Screen.List || screen is Screen.Workshop)
                        BottomTab.HOME else BottomTab.SETTINGS,
                    onHome = {
                        vm.clearMessage()
                        setScreen(Screen.Home)
                    },
                    onSettings = {
                        vm.clearMessage()
                        setScreen(Screen.Settings)
                    },
                )
            }
        }
    }
}

/** The screen back from an editor should land on. */
private fun backFrom(s: Screen.Editor): Screen = when {
    // A subpage returns to its parent's editor and keeps the fromList flag, so backing out further
    // still ends on the list; if parentZettel yields null, it lands on Home.
    NoteIds.isSubpage(s.noteId) -> NoteIds.parentZettel(s.noteId)?.let {
        Screen.Editor(it, s.fromList)
    } ?: Screen.Home

    // Templates always return to the list, whether or not they were opened from it.
    NoteIds.isTemplate(s.noteId) -> Screen.List

    s.fromList -> Screen.List

    else -> Screen.Home
}

/** Screen → state-bundle string (survives rotation / process death). */
private fun encodeScreen(screen: Screen): String = when (screen) {
    is Screen.Home -> "home"
    is Screen.List -> "list"
    is Screen.Editor ->
        "editor:${screen.noteId}${if (screen.fromList) "\u0001list" else ""}" +
            (screen.line?.let { "\u0002$it" } ?: "")
    is Screen.Search -> "search:${screen.query}"
    is Screen.Graph -> "graph:${screen.focus ?: ""}"
    is Screen.Workshop -> "workshop"
    is Screen.Tool -> "tool:${screen.slug}"
    is Screen.Conflicts -> "conflicts"
    is Screen.Settings -> "settings"
    is Screen.Pairing -> "pairing"
    is Screen.HiddenProjects -> "hidden"
    is Screen.Screensaver -> "saver"
    is Screen.Kino -> "kino:${screen.noteId}" + (screen.selection?.let { "\u0001$it" } ?: "")
}

/**
 * Inverse of encodeScreen: exact keys are checked first, then prefixed keys; "home" and any
 * unrecognised string fall through to Home.
 */
private fun decodeScreen(encoded: String): Screen = when {
    encoded == "list" -> Screen.List
    encoded == "settings" -> Screen.Settings
    encoded == "pairing" -> Screen.Pairing
    encoded == "hidden" -> Screen.HiddenProjects
    encoded == "saver" -> Screen.Screensaver
    encoded == "conflicts" -> Screen.Conflicts
    encoded == "workshop" -> Screen.Workshop
    // Everything after the prefix is the slug, kept verbatim.
    encoded.startsWith("tool:") -> Screen.Tool(encoded.removePrefix("tool:"))
    // An empty focus maps back to null, so Graph(null), encoded as "graph:", round-trips.
    encoded.startsWith("graph:") -> Screen.Graph(
        encoded.removePrefix("graph:").ifEmpty { null }
    )

    // The query is kept verbatim, including an empty one.
    encoded.startsWith("search:") -> Screen.Search(encoded.removePrefix("search:"))
    encoded.startsWith("kino:") -> {
        val payload = encoded.removePrefix("kino:")
        val sep = payload.indexOf('\u0001')
        if (sep == -1) Screen.Kino(payload, null)
        else Screen.Kino(payload.substring(0, sep), payload.substring(sep + 1))
    }

    encoded.startsWith("editor:") -> {
        val payload = encoded.removePrefix("editor:")
        val lineSep = payload.indexOf('\u0002')
        val line = if (lineSep == -1) null else payload.substring(lineSep + 1).toIntOrNull()
        val main = if (lineSep == -1) payload else payload.substring(0, lineSep)
        val sep = main.indexOf('\u0001')
        if (sep == -1) Screen.Editor(noteId = main, line = line)
        else Screen.Editor(noteId = main.substring(0, sep), fromList = true, line = line)
    }

    else -> Screen.Home
}
