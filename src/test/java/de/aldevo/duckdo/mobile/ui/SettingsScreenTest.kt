/*
 * Exercises SettingsScreen while the container is paired with a MacStandIn that holds a 1000-byte
 * APK, and covers unpairing, a manual sync and an update check. Setup pairs first, builds the view
 * model afterwards, composes the screen with the view model's methods as callbacks, and waits for
 * the view model's first sync round to end. Without that wait, a later wait on syncing could end
 * on the first round instead of the one the test started.
 */
package de.aldevo.duckdo.mobile.ui

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import de.aldevo.duckdo.mobile.DuckDoApp
import de.aldevo.duckdo.mobile.pairWithStandIn
import de.aldevo.duckdo.mobile.stubs.MacStandIn
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Settings as Root shows it, paired with the Mac stand-in, which offers an app update. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule val compose = createComposeRule()
    @get:Rule val tmp = TemporaryFolder()

    private val container = ApplicationProvider.getApplicationContext<DuckDoApp>().container
    private lateinit var mac: MacStandIn
    private lateinit var vault: File
    private lateinit var vm: AppViewModel

    @Before
    fun start() {
        // Each byte is its index converted to Byte, so values above 127 wrap around. The content
        // only needs to form a non-empty file to offer.
        val apk = tmp.newFile("duckdo.apk").apply { writeBytes(ByteArray(1000) { it.toByte() }) }
        vault = tmp.newFolder("vault")
        // Returns the running server, which stop() shuts down after each test.
        mac = pairWithStandIn(vault, apk)
        // Built after pairing, so the view model starts out paired.
        vm = AppViewModel(container)
        compose.setContent {
            val state by vm.state.collectAsState()
            SettingsScreen(
                state = state,
                design = vm.designSettings,
                onPair = {},
                onOpenHiddenProjects = {},
                onSync = vm::sync,
                onBack = {},
                onUnpair = vm::unpair,
                onCheckUpdate = vm::checkUpdate,
                onInstallUpdate = vm::installUpdate,
            )
        }
        // The view model's first quiet round ends before the test taps anything.
        compose.awaitReal { !vm.state.value.syncing }
    }

    @After
    fun stop() = mac.stop()

    @Test
    fun unpairs() {
        compose.onNodeWithText("Entkoppeln").performClick()

        // Unpairing changes both the paired-state text and the status message.
        compose.onNodeWithText("Kein Mac gekoppelt.").assertExists()
        compose.onNodeWithText("Gerät entkoppelt.").assertExists()
        // Unpairing also clears the stored Mac.
        assertNull(container.syncStateStore.load().mac)
    }

    @Test
    fun syncsNow() {
        // The note exists only in the vault, so a sync is expected to load one note and send none,
        // matching the counts in the message below.
        File(vault, "zettel/Haus.md").apply { parentFile!!.mkdirs() }.writeText("a\n")
        compose.onNodeWithText("Jetzt syncen").performClick()

        compose.awaitReal { !vm.state.value.syncing }
        compose.onNodeWithText("Sync fertig — 1 geladen, 0 gesendet.").assertExists()
        // The note id is the vault path without ".md".
        assertEquals("a\n", container.noteStore.read("zettel/Haus"))
    }

    @Test
    fun checksForAnUpdate() {
        compose.onNodeWithText("Nach Update suchen").performClick()

        // Waits for the check to finish before looking for its result.
        compose.awaitReal { !vm.state.value.checkingUpdate }
        compose.onNodeWithText("Update auf 99.0 verfügbar.").assertExists()
        compose.onNodeWithText("Update 99.0").assertExists()
    }
}
