package de.aldevo.duckdo.mobile.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.aldevo.duckdo.mobile.ui.theme.DuckDo

// The add-task input field of the home screen: a single-line text field that
// trims what was typed, submits it on the keyboard's done action, and clears
// itself afterwards.
@Composable
private fun AddField(
    onSubmit: (String) -> Unit,
    placeholder: String = "Neu …",
    modifier: Modifier = Modifier,
) {
    var text by remember { mutableStateOf("") }
    // Blank input is never submitted, but the field is cleared either way: "  milk " submits
    // "milk", while "   " submits nothing and empties the field.
    val submit = {
        val v = text.trim()
        if (v.isNotEmpty()) onSubmit(v)
        text = ""
    }
    // Line breaks are stripped on every change, so pasted multi-line text is joined into one line.
    BasicTextField(
        value = text,
        onValueChange = { text = it.replace("\n", "") },
        modifier = modifier.fillMaxWidth(),
        textStyle = TextStyle(color = DuckDo.textPrimary, fontSize = 14.sp),
        cursorBrush = SolidColor(DuckDo.accent),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { submit() }),
        singleLine = true,
        decorationBox = { inner ->
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(DuckDo.surfaceInset, RoundedCornerShape(10.dp))
                    .padding(horizontal = 12.dp, vertical = 9.dp),
            ) {
                // The placeholder shows only while the text is empty. It is drawn before the text
                // so the cursor and text sit above it.
                if (text.isEmpty()) Text(placeholder, color = DuckDo.textTertiary, fontSize = 14.sp)
                // BasicTextField requires the inner field to be invoked exactly once here.
                inner()
            }
        },
    )
}
