/*
 * Tests CaptureActivity, a capture sheet that is launched directly, through the launcher shortcut
 * declared in the app's resources, and from CaptureTileService's tile click. Typed lines are
 * expected to land as arrow-prefixed entries in today's daily note and then reach a paired
 * MacStandIn's vault through a background sync. An empty sheet must write nothing. For the tile,
 * SystemTileShadow makes startActivityAndCollapse(PendingIntent) send the intent, so the started
 * activity and its flags can be checked.
 */
package de.aldevo.duckdo.mobile.ui.capture

import androidx.compose.ui.test.click
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.service.quicksettings.TileService
import org.xmlpull.v1.XmlPullParser
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import de.aldevo.duckdo.mobile.DuckDoApp
import de.aldevo.duckdo.mobile.pairWithStandIn
import de.aldevo.duckdo.mobile.stubs.MacStandIn
import de.aldevo.duckdo.mobile.ui.awaitReal
import java.io.File
import java.time.LocalDate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTileService

@RunWith(RobolectricTestRunner::class)
class CaptureActivityTest {
    /**
     * An empty rule, because each test launches the activity itself through ActivityScenario, some
     * with their own intent.
     */
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()
    /**
     * Null unless the test pairs, so stopMac only stops a server that was started.
     */
    private var mac: MacStandIn? = null
    private val app get() = ApplicationProvider.getApplicationContext<DuckDoApp>()
    private val container get() = app.container
    /**
     * The getter reads again on each access. anEmptySheetWritesNothing expects it to be null when
     * no note was written.
     */
    private val today get() = container.noteStore.read(container.dailyNotes.id(LocalDate.now()))

    @After
    fun stopMac() { mac?.stop() }

    @Test
    fun typedTextGoesToTodaysDailyNoteAndThenToTheMac() {
        val vault = tmp.newFolder("vault")
        mac = pairWithStandIn(vault)
        val sheet = ActivityScenario.launch(CaptureActivity::class.java)
        // Two typed lines become two entries, one line each in the daily note.
        compose.onNode(hasSetTextAction()).performTextInput("Brot\nKäse")
        compose.onNodeWithText("Festhalten").performClick()
        // Runs the main looper until idle, so the write and finish() happen before the assertions.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("→ Brot\n→ Käse\n", today)
        sheet.onActivity { assertTrue(it.isFinishing) }
        // The background sync hands the note on.
        compose.awaitReal { File(vault, container.dailyNotes.id(LocalDate.now()) + ".md").isFile }
    }

    @Test
    fun anEmptySheetWritesNothing() {
        val sheet = ActivityScenario.launch(CaptureActivity::class.java)
        compose.onNodeWithText("Festhalten").performClick()
        // A tap on the dimmed backdrop above the sheet cancels.
        compose.onRoot().performTouchInput { click(topCenter) }
        // Lets the cancel reach the activity before the note and finishing are checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(today)
        sheet.onActivity { assertTrue(it.isFinishing) }
    }

    @Test
    fun theLauncherShortcutOpensTheSheet() {
        // The intent of the shortcut that the launcher activity's meta-data names, as a launcher reads it.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component!!
        // The meta-data value is the resource id of the shortcuts XML.
        val shortcuts = app.packageManager.getActivityInfo(launcher, PackageManager.GET_META_DATA).metaData.getInt("android.app.shortcuts")
        val xml = app.resources.getXml(shortcuts)
        // Moves the parser to the first <intent> start tag; the loop body does nothing.
        while (xml.next() != XmlPullParser.START_TAG || xml.name != "intent") Unit
        // Attributes are read in the Android resource namespace, as a launcher reads them.
        val attr = { name: String -> xml.getAttributeValue("http://schemas.android.com/apk/res/android", name) }
        // Launches the activity with the intent that a launcher would build from the XML.
        ActivityScenario.launch<CaptureActivity>(Intent(attr("action")).setClassName(attr("targetPackage"), attr("targetClass")))
        compose.onNodeWithText("Für heute festhalten").assertExists()
    }

    @Test
    @Config(shadows = [SystemTileShadow::class])
    fun theTilesClickStartsTheSheetInItsOwnTask() {
        // Creates the tile service and clicks it. The click goes through SystemTileShadow.
        Robolectric.setupService(CaptureTileService::class.java).onClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(CaptureActivity::class.java.name, started.component!!.className)
        // The flags are compared exactly, so any further flag fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, started.flags)
    }
}

/** Robolectric's tile lacks Android 14's launch through a PendingIntent; the system sends it. */
@Implements(TileService::class)
class SystemTileShadow : ShadowTileService() {
    /**
     * Sending the pending intent starts its activity, which nextStartedActivity then reports.
     */
    @Implementation
    protected fun startActivityAndCollapse(pending: PendingIntent) = pending.send()
}
