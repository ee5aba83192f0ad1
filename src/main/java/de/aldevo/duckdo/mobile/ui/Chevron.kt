package de.aldevo.duckdo.mobile.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import de.aldevo.duckdo.mobile.ui.theme.DuckDo

/** The trailing "›" of a card or row that opens something. */
@Composable
fun Chevron() {
    Text("›", color = DuckDo.textSecondary, fontSize = 18.sp)
}
