/*
 * Shows a card at the bottom of a dimmed screen where the user types text and hands it to the app
 * container. CaptureActivity gets the container from the application object and sets CaptureSheet
 * as its content. Cancel is wired to finish(), and submit is wired to capture, background sync and
 * finish(). CaptureSheet keeps the typed text as local Compose state and focuses the field on
 * first composition. It calls onSubmit with that text only while the text holds a non-whitespace
 * character.
 */
package de.aldevo.duckdo.mobile.ui.capture

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.aldevo.duckdo.mobile.DuckDoApp
import de.aldevo.duckdo.mobile.ui.theme.DuckDo
import de.aldevo.duckdo.mobile.ui.theme.DuckDoTheme

/**
 * Quick capture from the tile and the launcher shortcut: the sheet's text goes to today's daily
 * note, then a background sync runs. Submitting or cancelling closes the activity.
 */
class CaptureActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast requires the manifest to name DuckDoApp as the application class; otherwise it
        // throws ClassCastException here.
        val container = (application as DuckDoApp).container
        setContent {
            DuckDoTheme {
                // The sheet starts empty, so the placeholder shows and the button is disabled at
                // first. On submit, capture runs first, then the background sync starts, and
                // finish() is called only after both calls return.
                CaptureSheet(
                    initial = "",
                    onCancel = ::finish,
                    onSubmit = { text ->
                        container.dailyNotes.capture(text)
                        container.syncInBackground()
                        finish()
                    },
                )
            }
        }
    }
}

@Composable
private fun CaptureSheet(
    initial: String,
    onCancel: () -> Unit,
    onSubmit: (String) -> Unit,
) {
    // The text is held by remember, not rememberSaveable, so it lives only in this composition and
    // is not restored after the activity is recreated.
    var text by remember { mutableStateOf(initial) }
    val focus = remember { FocusRequester() }
    // Keyed on Unit, the effect runs once when the sheet first enters composition, moving focus
    // into the text field so typing can start at once.
    LaunchedEffect(Unit) { focus.requestFocus() }

    // Dimmed backdrop; tapping it cancels the sheet.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.35f))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onCancel,
            )
            .imePadding(),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // Modifier order matters here: the first 12dp padding is a margin outside the rounded
        // surface, and the later 18/16dp padding sits inside it. The parent Box applies imePadding
        // after its background and click handler, so the dim fills the whole screen while this
        // bottom-aligned card sits above the keyboard.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(12.dp)
                .background(DuckDo.surface, RoundedCornerShape(22.dp))
                // Eat taps so the card doesn't dismiss itself.
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = {},
                )
                .padding(horizontal = 18.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "Für heute festhalten",
                color = DuckDo.textSecondary,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // Each edit replaces text, which recomposes the placeholder and the button state
            // below.
            BasicTextField(
                value = text,
                onValueChange = { text = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 72.dp)
                    .focusRequester(focus),
                textStyle = TextStyle(color = DuckDo.textPrimary, fontSize = 17.sp),
                cursorBrush = SolidColor(DuckDo.accent),
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.TopStart) {
                        // The placeholder shows only while text is empty; a field holding just
                        // spaces hides it even though the button stays disabled.
                        if (text.isEmpty()) {
                            Text("Gedanke …", color = DuckDo.textTertiary, fontSize = 17.sp)
                        }
                        // The inner field is drawn after the placeholder, so it sits on top within
                        // the same Box.
                        inner()
                    }
                },
            )
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // isBlank treats whitespace-only input as empty: "  " keeps the button grey and
                // unclickable, while " a " enables it and is passed on untrimmed.
                val blank = text.isBlank()
                Text(
                    text = "Jede Zeile wird ein Eintrag in der Tagesnotiz.",
                    color = DuckDo.textTertiary,
                    fontSize = 12.sp,
                    modifier = Modifier.weight(1f),
                )
                // Padding on all sides of an empty Spacer gives an 8dp gap between the hint and
                // the button.
                Spacer(Modifier.padding(4.dp))
                // Keyed on onSubmit, the lambda is rebuilt only when the callback changes. It
                // still sends the latest input, because reading the delegated text property calls
                // the state's getValue at click time rather than copying the value.
                val submit = remember(onSubmit) { { onSubmit(text) } }
                // A 999dp corner radius exceeds half the button height, so the background draws as
                // a pill.
                Text(
                    text = "Festhalten",
                    color = if (blank) DuckDo.textTertiary else Color.White,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier
                        .background(
                            if (blank) DuckDo.ink(0.08f) else DuckDo.accent,
                            RoundedCornerShape(999.dp),
                        )
                        .clickable(enabled = !blank, onClick = submit)
                        .padding(horizontal = 16.dp, vertical = 9.dp),
                )
            }
        }
    }
}
