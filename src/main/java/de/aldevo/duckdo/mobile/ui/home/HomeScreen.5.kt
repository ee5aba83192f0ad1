package de.aldevo.duckdo.mobile.ui.home

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.aldevo.duckdo.mobile.core.MainBoard
import de.aldevo.duckdo.mobile.ui.BoardPile
import de.aldevo.duckdo.mobile.ui.PileKind
import de.aldevo.duckdo.mobile.ui.Chevron
import de.aldevo.duckdo.mobile.ui.theme.DuckDo
import java.util.Locale

private val WorkBlue = Color(0xFF0D6AE8)

// One card for a pile: header with count and menu, its open tasks, an add field,
// and a collapsible list of finished tasks.
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun PileCard(
    pile: BoardPile,
    hasConflict: Boolean,
    onOpen: () -> Unit,
    onToggle: (MainBoard.Entry) -> Unit,
    onAdd: (String) -> Unit,
    onHide: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on noteId so the menu, expansion and done-list state reset when this card shows a
    // different pile, rather than carrying over from the previous one.
    var menuOpen by remember(pile.noteId) { mutableStateOf(false) }
    // Only page piles get a tint. Null makes the card fall back to the neutral surface and border
    // colours below. The when is exhaustive, so a new PileKind must be placed here.
    val tint: Color? = when (pile.kind) {
        PileKind.PAGE_PRIVATE -> DuckDo.accent
        PileKind.PAGE_WORK -> WorkBlue
        PileKind.PROJECT, PileKind.DAILY -> null
    }
    var showAll by remember(pile.noteId) { mutableStateOf(false) }
    var showDone by remember(pile.noteId) { mutableStateOf(false) }
    // At most five open tasks until expanded. With 8 open, 5 rows show and the link reads "3
    // weitere". Once expanded, it stays so until noteId changes.
    val visible = if (showAll) pile.open else pile.open.take(5)
    val shape = RoundedCornerShape(20.dp)

    Column(
        modifier.fillMaxWidth()
            .background(tint?.copy(alpha = 0.1f) ?: DuckDo.surface, shape)
            .border(1.dp, tint?.copy(alpha = 0.3f) ?: DuckDo.ink(0.06f), shape)
            .clip(shape)
            .padding(horizontal = 16.dp, vertical = 14.dp),
    ) {
        Box {
            Row(
                Modifier.fillMaxWidth()
                    .combinedClickable(
                        // Only projects offer the long-press menu.
                        onLongClick = if (pile.kind == PileKind.PROJECT) {
                            { menuOpen = true }
                        } else null,
                        onClick = onOpen,
                    )
                    .padding(vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Locale.ROOT keeps the uppercase header the same on every device locale. A
                // Turkish locale, for example, would otherwise turn "i" into a dotted capital.
                Text(pile.name.uppercase(Locale.ROOT), color = tint ?: DuckDo.textSecondary,
                    fontSize = 12.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.4.sp)
                if (pile.open.isNotEmpty()) {
                    Text(pile.open.size.toString(), color = DuckDo.textSecondary, fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier
                            .background(DuckDo.ink(0.08f), RoundedCornerShape(999.dp))
                            .padding(horizontal = 7.dp, vertical = 1.dp))
                }
                // Pushes the conflict dot and chevron to the trailing edge.
                Spacer(Modifier.weight(1f))
                if (hasConflict) {
                    Box(Modifier.size(7.dp).background(DuckDo.accent, CircleShape))
                }
                Chevron()
            }
            // Only PROJECT piles can open this menu, because menuOpen is set only by their long
            // press. Being in the Box anchors it to the header row.
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                DropdownMenuItem(
                    text = { Text("Ausblenden") },
                    onClick = {
                        menuOpen = false
                        onHide()
                    },
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        if (pile.open.isEmpty()) {
            Text(
                when (pile.kind) {
                    PileKind.PAGE_PRIVATE -> "Was steht heute an?"
                    PileKind.DAILY -> "Noch nichts für heute."
                    else -> "Nichts offen."
                },
                color = DuckDo.textTertiary, fontSize = 14.sp,
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 6.dp),
            )
        } else {
            visible.forEach { entry ->
                TaskRow(entry, onToggle = { onToggle(entry) })
            }
            // Shown only when the list is truncated.
            if (pile.open.size > visible.size) {
                Text("${pile.open.size - visible.size} weitere", color = DuckDo.textSecondary,
                    fontSize = 13.sp,
                    modifier = Modifier
                        .clickable { showAll = true }
                        .padding(horizontal = 4.dp, vertical = 6.dp))
            }
        }
        AddField(onAdd, if (pile.kind == PileKind.DAILY) "Für heute …" else "Neu …",
            Modifier.padding(top = 6.dp))
        // The finished section is left out entirely when nothing is completed.
        if (pile.completed.isNotEmpty()) {
            Row(
                Modifier.fillMaxWidth()
                    .clickable { showDone = !showDone }
                    .padding(horizontal = 4.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(if (showDone) "▾" else "▸", color = DuckDo.textTertiary, fontSize = 11.sp)
                Text("Erledigt (${pile.completed.size})", color = DuckDo.textTertiary, fontSize = 13.sp)
            }
            if (showDone) {
                pile.completed.forEach { entry ->
                    TaskRow(entry, onToggle = { onToggle(entry) })
                }
            }
        }
    }
}
