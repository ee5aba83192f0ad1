package de.aldevo.duckdo.mobile.ui.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Hub
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.aldevo.duckdo.mobile.R
import de.aldevo.duckdo.mobile.core.MainBoard
import de.aldevo.duckdo.mobile.ui.PileKind
import de.aldevo.duckdo.mobile.ui.UiState
import de.aldevo.duckdo.mobile.ui.UpdateBanner
import de.aldevo.duckdo.mobile.ui.theme.DuckDo

/**
 * Home screen showing the header, an optional update banner, a scrolling list of sections and an
 * optional message line at the bottom. All actions are passed up through callbacks.
 */
@Composable
fun HomeScreen(
    state: UiState,
    onOpen: (String) -> Unit,
    onToggle: (path: String, entry: MainBoard.Entry) -> Unit,
    onAdd: (kind: String, text: String) -> Unit,
    onAllNotes: () -> Unit,
    onConflicts: () -> Unit,
    onHide: (path: String) -> Unit = {},
    onInstallUpdate: () -> Unit = {},
    onScreensaver: () -> Unit = {},
    onSearch: () -> Unit = {},
    onGraph: () -> Unit = {},
    onWorkshop: () -> Unit = {},
) {
    Column(Modifier.fillMaxSize()) {
        // --- Header: Logo und App-Name. Taps auf das Logo koennen den
        //     Bildschirmschoner oeffnen.
        val logoInteraction = remember { MutableInteractionSource() }
        // Logo tap count and last tap time live in remembered state so they survive recomposition;
        // handleDuckTap reads and updates both.
        val duckTaps = remember { mutableIntStateOf(0) }
        val lastTap = remember { mutableLongStateOf(0L) }
        // Notizen mit Sync-Konflikten.
        val conflictIds = state.conflicts.map { it.noteId }.toSet()
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Image(
                painter = painterResource(R.drawable.duck_logo),
                contentDescription = null,
                modifier = Modifier
                    .size(26.dp)
                    .clickable(interactionSource = logoInteraction, indication = null) {
                        handleDuckTap(onScreensaver, lastTap, duckTaps)
                    },
                colorFilter = ColorFilter.tint(DuckDo.textPrimary),
            )
            Spacer(Modifier.width(10.dp))
            Text(
                "DuckDo",
                color = DuckDo.textPrimary,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
            )
            // The weighted spacer pushes the search and graph buttons and the conflict badge to
            // the right edge.
            Spacer(Modifier.weight(1f))
            listOf(
                Icons.Filled.Search to ("Suchen" to onSearch),
                Icons.Filled.Hub to ("Graph" to onGraph),
            ).forEach { (icon, meta) ->
                Box(
                    Modifier.size(40.dp).clip(CircleShape).clickable(onClick = meta.second),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(icon, meta.first, modifier = Modifier.size(22.dp), tint = DuckDo.textSecondary)
                }
            }
            // The badge shows only when conflicts exist, and it displays how many.
            if (state.conflicts.isNotEmpty()) {
                Row(
                    Modifier
                        .background(DuckDo.accent.copy(alpha = 0.15f), RoundedCornerShape(999.dp))
                        .clickable(onClick = onConflicts)
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Filled.Warning, null,
                        modifier = Modifier.size(16.dp),
                        tint = DuckDo.accent,
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        "${state.conflicts.size}",
                        color = DuckDo.accent,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
        // Ein verfuegbares App-Update wird als Banner angezeigt.
        state.update?.let { info ->
            UpdateBanner(
                info,
                state.updateProgress,
                onInstallUpdate,
                Modifier.padding(horizontal = 20.dp).padding(bottom = 14.dp),
            )
        }
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(bottom = 44.dp),
        ) {
            item(key = "welcome") { WelcomeItem(state) }
            when {
                // When unpaired, only the pairing hint shows. Once paired, the pages hint appears
                // only if no existing pile other than a project is on the board.
                state.paired == null -> item(key = "unpaired") { UnpairedHint() }
                else -> if (state.board.none { it.kind != PileKind.PROJECT && it.exists }) {
                    item(key = "pages-hint") { PagesHint() }
                }
            }
            state.today?.let { today ->
                item(key = "today") {
                    TodayItem(
                        today, conflictIds, onOpen, onToggle, onAdd,
                    )
                }
            }
            if (state.due.isNotEmpty()) {
                item(key = "due") { DueItem(state, onOpen) }
            }
            if (state.recent.isNotEmpty()) {
                item(key = "recent") { RecentItem(state, onOpen) }
            }
            // Board piles are keyed by noteId, so IDs must be unique across the whole list. A
            // duplicate, or an ID equal to a fixed key such as "today" or "due", makes LazyColumn
            // throw.
            items(state.board, key = { it.noteId }) { pile ->
                BoardPileItem(
                    pile, conflictIds, onOpen, onToggle, onAdd, onHide,
                )
            }
            if (state.tools.isNotEmpty()) {
                item(key = "workshop") { WorkshopItem(onWorkshop, state) }
            }
            item(key = "all-notes") { AllNotesItem(onAllNotes, state) }
        }

        // The message sits below the list, not inside it, so it stays visible while the list
        // scrolls.
        state.message?.let { msg ->
            Text(
                msg,
                color = DuckDo.textSecondary,
                fontSize = 13.sp,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp)
                    .padding(top = 8.dp, bottom = 38.dp),
            )
        }
    }
}

private const val VISIBLE_LIMIT = 5

private val WorkBlue = Color(0xFF0D6AE8)
