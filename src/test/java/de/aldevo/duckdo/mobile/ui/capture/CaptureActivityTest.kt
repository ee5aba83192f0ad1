package de.aldevo.duckdo.mobile.ui.capture

import androidx.compose.ui.test.click
import android.os.Looper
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
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CaptureActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val container get() = ApplicationProvider.getApplicationContext<DuckDoApp>().container
    private val today get() = container.noteStore.read(container.dailyNotes.id(LocalDate.now()))

    @Test
    fun typedTextGoesToTodaysDailyNote() {
        val sheet = ActivityScenario.launch(CaptureActivity::class.java)
        compose.onNode(hasSetTextAction()).performTextInput("Brot\nKäse")
        compose.onNodeWithText("Festhalten").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("→ Brot\n→ Käse\n", today)
        sheet.onActivity { assertTrue(it.isFinishing) }
    }

    @Test
    fun anEmptySheetWritesNothing() {
        val sheet = ActivityScenario.launch(CaptureActivity::class.java)
        compose.onNodeWithText("Festhalten").performClick()
        // A tap on the dimmed backdrop above the sheet cancels.
        compose.onRoot().performTouchInput { click(topCenter) }
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(today)
        sheet.onActivity { assertTrue(it.isFinishing) }
    }
}
