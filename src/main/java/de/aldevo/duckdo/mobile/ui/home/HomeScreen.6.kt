package de.aldevo.duckdo.mobile.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.aldevo.duckdo.mobile.core.MainBoard
import de.aldevo.duckdo.mobile.core.MarkerRole
import de.aldevo.duckdo.mobile.ui.theme.DuckDo

private const val NEW_TASK_FORM = "new_task"

/**
 * One task per line: a tappable circle checkbox, then the task text (strikethrough + tertiary once done),
 * with an optional role glyph before it and up to two sub-lines below it.
 */
@Composable
private fun TaskRow(entry: MainBoard.Entry, onToggle: () -> Unit) {
    // This and the glyph mapping below must cover the same roles. The glyph is drawn only when
    // both give a value, so any other role shows no glyph.
    val marker = when (entry.role) {
        MarkerRole.IMPORTANT -> DuckDo.important
        MarkerRole.QUESTION -> DuckDo.question
        else -> null
    }
    val glyph = when (entry.role) {
        MarkerRole.IMPORTANT -> "!!"
        MarkerRole.QUESTION -> "?"
        else -> null
    }
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Tappable circle checkbox.
        Box(
            Modifier.padding(top = 1.dp).size(20.dp).clip(CircleShape)
                .background(if (entry.isCompleted) DuckDo.done else Color.Transparent)
                .border(1.5.dp, if (entry.isCompleted) DuckDo.done else DuckDo.ink(0.35f), CircleShape)
                .clickable(onClick = onToggle),
            contentAlignment = Alignment.Center,
        ) {
            // The white check is drawn only on the filled done-coloured circle. An open task shows
            // an empty outlined ring.
            if (entry.isCompleted) {
                Text("✓", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
        // Weight 1 gives the text column all the width left after the fixed 20 dp checkbox, so
        // long task text wraps instead of pushing the row wider.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                // The role glyph appears only on open tasks; once a task is completed it is
                // hidden, even when the task keeps its role.
                if (glyph != null && marker != null && !entry.isCompleted) {
                    Text(glyph, color = marker, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
                // Main text and sub-lines both pass through MainBoard.displayText, so raw entry
                // text is never shown directly.
                Text(
                    MainBoard.displayText(entry.text),
                    color = if (entry.isCompleted) DuckDo.textTertiary else DuckDo.textPrimary,
                    fontSize = 15.sp,
                    textDecoration = if (entry.isCompleted) TextDecoration.LineThrough else null,
                )
            }
            // With five sub-lines the text reads "a · b · +3": only the first two are spelled out
            // and the rest are counted. With two or fewer, no count is added. The text stays on
            // one line and is ellipsized if it is too long.
            if (entry.subLines.isNotEmpty()) {
                Text(
                    entry.subLines.take(2).joinToString(" · ") { MainBoard.displayText(it) } +
                        if (entry.subLines.size > 2) " · +${entry.subLines.size - 2}" else "",
                    color = DuckDo.textTertiary,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

// ── sheets ────────────────────────────────────────────────────────────────────

/** The anchor that a task-action bottom sheet was opened from. */
sealed interface TaskAnchor {
    data class Body(val anchor: Int) : TaskAnchor
    /**
     * Unlike Body, this anchor also carries which sub-line was tapped. As data classes, two
     * anchors with equal fields compare equal.
     */
    data class SubLine(val anchor: Int, val lineIndex: Int) : TaskAnchor
}

@Composable
fun EmptyHero(onCreate: () -> Unit) {
    Column(
        Modifier.fillMaxWidth(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Spacer(Modifier.height(24.dp))
        Box(
            Modifier.size(80.dp).clip(CircleShape).background(DuckDo.policy.copy(alpha = 0.12f)),
            Alignment.Center,
        ) { Text("🐣", fontSize = 42.sp) }
        Spacer(Modifier.height(8.dp))
        Text("A calm MainBoard for everything you can actually do.", color = DuckDo.textPrimary,
            fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text(
            "Report distractions, judge AI proposals, and approve durable rules — in plain language, on your phone.",
            color = DuckDo.textSecondary, fontSize = 14.sp,
        )
        Spacer(Modifier.height(8.dp))
        Button(onClick = onCreate, colors = ButtonDefaults.buttonColors(DuckDo.policy)) {
            Text("Create the first judgement")
        }
    }
}

/** The MainBoard home view. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun HomeScreen(
    vm: MobileViewModel,
    onOpenSettings: () -> Unit,
    onOpenTrash: () -> Unit = {},
) {
    val entries by vm.boardEntries.collectAsState()
    val openIds by vm.openIds.collectAsState()
    val statuses by vm.statuses.collectAsState()
}
