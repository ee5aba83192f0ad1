/*
 * Builds the app's home screen in Jetpack Compose from one UiState snapshot and hands every user
 * action back through callbacks instead of changing data itself. HomeScreen has a fixed header
 * (logo, search and graph buttons, conflict badge), an optional update banner, a lazily built
 * scrolling list and an optional message line at the bottom. The list is built in a fixed order:
 * welcome card, a pairing or pages hint, today's pile, due items, recent notes, one PileCard per
 * board pile, then the workshop and all-notes entries. PileCard, TaskRow and AddField keep only
 * local UI state such as the menu, expansion flags and typed text. DuckLogo and ConflictBadge are
 * internal so other screens can reuse them.
 */
package de.aldevo.duckdo.mobile.ui.home

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Hub
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.aldevo.duckdo.mobile.R
import de.aldevo.duckdo.mobile.core.DueItems
import de.aldevo.duckdo.mobile.core.MainBoard
import de.aldevo.duckdo.mobile.core.MarkerRole
import de.aldevo.duckdo.mobile.ui.BoardPile
import de.aldevo.duckdo.mobile.ui.Chevron
import de.aldevo.duckdo.mobile.ui.NoteRow
import de.aldevo.duckdo.mobile.ui.PileKind
import de.aldevo.duckdo.mobile.ui.UiState
import de.aldevo.duckdo.mobile.ui.UpdateBanner
import de.aldevo.duckdo.mobile.ui.theme.DuckDo
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Every interaction maps to one callback, and pile callbacks receive the pile's noteId. The
 * trailing callbacks default to no-ops, so callers may leave them out.
 */
@Composable
fun HomeScreen(
    state: UiState,
    onOpen: (String) -> Unit,
    onToggle: (path: String, entry: MainBoard.Entry) -> Unit,
    onAdd: (noteId: String, text: String) -> Unit,
    onAllNotes: () -> Unit,
    onConflicts: () -> Unit,
    onHide: (path: String) -> Unit = {},
    onInstallUpdate: () -> Unit = {},
    onScreensaver: () -> Unit = {},
    onSearch: () -> Unit = {},
    onGraph: () -> Unit = {},
    onWorkshop: () -> Unit = {},
) {
    // The LazyColumn below takes weight(1f), so it fills whatever the header, banner and message
    // leave. This keeps the message pinned under the list instead of scrolling with it.
    Column(Modifier.fillMaxSize()) {
        // --- Header: Logo und App-Name. Taps auf das Logo koennen den
        //     Bildschirmschoner oeffnen.
        // Notizen mit Sync-Konflikten.
        val conflictIds = state.conflicts.map { it.noteId }.toSet()
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The tap counting for the screensaver gesture lives inside DuckLogo; only the
            // callback is passed in.
            DuckLogo(onScreensaver)
            Spacer(Modifier.width(10.dp))
            Text(
                "DuckDo",
                color = DuckDo.textPrimary,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
            )
            // The weighted spacer pushes the icon buttons and the conflict badge to the right edge
            // of the header.
            Spacer(Modifier.weight(1f))
            // Each entry pairs an icon with (content description to click handler). meta.first
            // becomes the accessibility label and meta.second the click action of a 40dp circular
            // touch target.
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
            // Emits nothing when there are no conflicts, so the header then ends with the two icon
            // buttons.
            ConflictBadge(state, onConflicts)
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
        // Every item gets a stable key. Board piles use their noteId, and LazyColumn rejects
        // duplicate keys. Note ids must therefore be unique across the board and must not equal
        // fixed keys such as "welcome" or "today". conflictIds is a Set, so each card's conflict
        // check is a hash lookup rather than a scan of the conflict list.
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(bottom = 44.dp),
        ) {
            // The welcome card is always the first item.
            item(key = "welcome") { WelcomeCard(state.openCount, state.doneCount, CardMargin) }
            when {
                // The unpaired hint wins. PagesHint appears only when paired and no non-project
                // pile has exists set. Example: a board holding only projects, or pages with
                // exists false, shows the hint.
                state.paired == null -> item(key = "unpaired") { UnpairedHint() }
                else -> if (state.board.none { it.kind != PileKind.PROJECT && it.exists }) {
                    item(key = "pages-hint") { PagesHint() }
                }
            }
            // Today's pile gets an empty hide action.
            state.today?.let { today ->
                item(key = "today") {
                    PileCard(
                        today, today.noteId in conflictIds, { onOpen(today.noteId) }, { onToggle(today.noteId, it) },
                        { onAdd(today.noteId, it) }, {}, CardMargin,
                    )
                }
            }
            // Empty sections add no item at all, so no empty card or label is shown.
            if (state.due.isNotEmpty()) {
                item(key = "due") { DueCard(state.due, onOpen, CardMargin) }
            }
            if (state.recent.isNotEmpty()) {
                item(key = "recent") { RecentRow(state.recent, onOpen) }
            }
            // One card per board pile, in the order of state.board. Unlike today's card, these
            // pass a real hide action.
            items(state.board, key = { it.noteId }) { pile ->
                PileCard(
                    pile, pile.noteId in conflictIds, { onOpen(pile.noteId) }, { onToggle(pile.noteId, it) },
                    { onAdd(pile.noteId, it) }, { onHide(pile.noteId) }, CardMargin,
                )
            }
            // The workshop entry appears only when state.tools is non-empty. Its invoke() runs
            // inside the item's content.
            if (state.tools.isNotEmpty()) {
                item(key = "workshop") { with(WorkshopItem(onWorkshop, state)) { invoke() } }
            }
            // The all-notes entry is always the last list item.
            item(key = "all-notes") { with(AllNotesItem(onAllNotes, state)) { invoke() } }
        }

        // Drawn below the list, outside the scrolling area, so the message stays visible while the
        // list scrolls.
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

/**
 * The number of open tasks a pile shows before collapsing. With 8 open tasks, 5 rows appear plus a
 * "3 weitere" link.
 */
private const val VISIBLE_LIMIT = 5

/**
 * Tint for PAGE_WORK piles. PileCard uses it at 10% alpha for the background, 30% for the border,
 * and at full strength for the title.
 */
private val WorkBlue = Color(0xFF0D6AE8)

/** The margin of each card in the list: the screen's 20dp sides and a gap below. */
private val CardMargin = Modifier.padding(horizontal = 20.dp).padding(bottom = 12.dp)

/** Shown while no Mac is paired. */
@Composable
private fun UnpairedHint() =
    Hint("Noch kein Mac gekoppelt — in den Einstellungen koppeln, dann kommen die Zettel aufs Handy.")

/** Shown while paired but neither page is on the phone yet. */
@Composable
private fun PagesHint() = Hint("Privat und Arbeit kommen vom Mac — sie erscheinen nach dem nächsten Sync.")

/**
 * Adds 4dp on each side on top of CardMargin, so hint text starts 24dp from the screen edge, like
 * the ZULETZT label.
 */
@Composable
private fun Hint(text: String) {
    Text(text, color = DuckDo.textSecondary, fontSize = 13.sp, modifier = CardMargin.padding(horizontal = 4.dp))
}

/** The header's duck logo, on Home and on All notes. */
@Composable
internal fun DuckLogo(onScreensaver: () -> Unit) {
    // Paired with indication = null in the clickable below, so tapping the logo shows no ripple.
    val logoInteraction = remember { MutableInteractionSource() }
    // Logo tap count and last tap time live in remembered state so they survive recomposition;
    // onDuckLogoTap reads and updates both.
    val duckTaps = remember { mutableIntStateOf(0) }
    val lastTap = remember { mutableLongStateOf(0L) }
    Image(
        painter = painterResource(R.drawable.duck_logo),
        contentDescription = null,
        modifier = Modifier
            .size(26.dp)
            .clickable(interactionSource = logoInteraction, indication = null) {
                // Every tap goes through onDuckLogoTap, which reads and writes both remembered
                // states.
                onDuckLogoTap(duckTaps, lastTap, onScreensaver)
            },
        colorFilter = ColorFilter.tint(DuckDo.textPrimary),
    )
}

/** The header's conflict badge, on Home and on All notes. */
@Composable
internal fun ConflictBadge(state: UiState, onConflicts: () -> Unit) {
    // When the conflict list is empty, nothing is composed and the badge takes no space.
    if (state.conflicts.isNotEmpty()) {
        // A 999dp corner radius gives a pill shape at any height. Padding comes after clickable,
        // so the padded area is part of the touch target.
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

// Three taps on the duck within 1.2 s of each other open the screensaver.
private fun onDuckLogoTap(
    duckTaps: MutableIntState,
    lastTap: MutableLongState,
    onScreensaver: () -> Unit,
) {
    // Uses wall-clock time. The first tap ever compares against lastTap 0, so the gap is huge and
    // the count starts at 1.
    val now = System.currentTimeMillis()
    // Trace: taps at 0, 800 and 1500 ms give counts 1, 2 and 3 and fire on the third. A 1300 ms
    // gap after the second tap resets the count to 1 instead.
    duckTaps.intValue = if (now - lastTap.longValue <= 1200) duckTaps.intValue + 1 else 1
    lastTap.longValue = now
    if (duckTaps.intValue >= 3) {
        // The count is reset before the callback, so the next tap starts a new sequence.
        duckTaps.intValue = 0
        onScreensaver()
    }
}

/**
 * Lists due items in the order given. Each row opens its note and shows a German relative-day
 * label.
 */
@Composable
private fun DueCard(
    items: List<DueItems.Item>,
    onOpen: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(20.dp)
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .background(DuckDo.surface, shape)
                .border(1.dp, DuckDo.ink(0.06f), shape)
                .clip(shape)
                .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("FÄLLIG", color = DuckDo.textSecondary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.4.sp)
        Spacer(Modifier.height(6.dp))
        // Only the first six items are rendered, and no count of the rest is shown.
        for (item in items.take(6)) {
            // daysLeft is a Long, which is why the comparisons below use 0L and -1L.
            val d = item.daysLeft
            // Trace: -3 gives "seit 3 Tagen", -1 "seit gestern", 0 "heute", 1 "morgen", 4 "in 4
            // Tagen".
            val rel =
                when {
                    d < -1 -> "seit ${-d} Tagen"
                    d == -1L -> "seit gestern"
                    d == 0L -> "heute"
                    d == 1L -> "morgen"
                    else -> "in $d Tagen"
                }
            Row(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { onOpen(item.noteId) }
                    .padding(horizontal = 4.dp, vertical = 7.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The title takes the remaining width on a single line, so the relative label on
                // the right always stays in view.
                Text(item.title, modifier = Modifier.weight(1f), color = DuckDo.textPrimary, fontSize = 15.sp, maxLines = 1)
                // Overdue items (d < 0) get the accent colour. Items due today or overdue (d <= 0)
                // are bold.
                Text(
                    rel,
                    color = if (d < 0) DuckDo.accent else DuckDo.textSecondary,
                    fontSize = 13.sp,
                    fontWeight = if (d <= 0) FontWeight.SemiBold else FontWeight.Normal,
                )
            }
        }
    }
}

// Recent-notes section of the home screen: a small label above a horizontally
// scrolling row of tappable note chips.
@Composable
private fun RecentRow(rows: List<NoteRow>, onOpen: (String) -> Unit) {
    // The bottom padding of 14dp matches the spacing UpdateBanner uses in the header.
    Column(Modifier.padding(bottom = 14.dp)) {
        Text(
            text = "ZULETZT",
            modifier = Modifier.padding(start = 24.dp, bottom = 8.dp),
            color = DuckDo.textSecondary,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 1.4.sp,
        )
        // horizontalScroll comes before padding, so the 20dp insets are part of the scrolled
        // content and scroll along with the chips.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each chip opens row.id. clip comes before background, so the fill follows the 12dp
            // rounded corners.
            rows.forEach { row ->
                Text(
                    row.displayName,
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(DuckDo.surface)
                        .border(1.dp, DuckDo.ink(0.06f), RoundedCornerShape(12.dp))
                        .clickable { onOpen(row.id) }
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    color = DuckDo.textPrimary,
                    fontSize = 14.sp,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Willkommenskarte mit Tageszeit-Begruessung, Datum und einer kurzen
 * Zusammenfassung der offenen und erledigten Eintraege. Volle Breite,
 * Himmel-Hintergrund abhaengig vom Zeitpunkt.
 */
@Composable
private fun WelcomeCard(openCount: Int, doneCount: Int, modifier: Modifier = Modifier) {
    // The time is captured once while the card stays composed. The date text and the sky
    // background do not change on later recompositions.
    val now = remember { System.currentTimeMillis() }
    // leer → nur die Tageszeit-Begruessung; mit Namen → Begruessung plus Name.
    val name = DuckDo.greetingName
    // Recomputed only when the name changes, and the hour is read at that moment. Example: hour 4
    // gives "Gute Nacht", hour 18 gives "Guten Abend".
    val greeting = remember(name) {
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        val timePhrase = when (hour) {
            in 5..10 -> "Guten Morgen"
            in 11..17 -> "Hallo"
            in 18..23 -> "Guten Abend"
            else -> "Gute Nacht" // 0-4, von Mitternacht bis vor Sonnenaufgang
        }
        // Trimming makes a whitespace-only name count as empty, leaving just the time phrase with
        // no trailing space.
        val clean = DuckDo.greetingName.trim()
        if (clean.isEmpty()) timePhrase else "$timePhrase $clean"
    }
    val date = remember {
        // Locale.GERMANY gives German weekday and month names whatever the device locale is.
        SimpleDateFormat("EEEE, d. MMMM", Locale.GERMANY).format(Date(now))
    }
    // Examples: (0, 0) gives "Noch nichts auf dem Zettel."; (0, 3) gives "Alles erledigt · 3
    // abgehakt"; (2, 5) gives "2 offen · 5 erledigt".
    val summary = when {
        openCount == 0 && doneCount == 0 -> "Noch nichts auf dem Zettel."
        openCount == 0 -> "Alles erledigt \u00b7 $doneCount abgehakt"
        else -> "$openCount offen \u00b7 $doneCount erledigt"
    }

    // clip comes before skyBackground, so whatever the sky draws is cut to the 20dp rounded
    // corners.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .skyBackground(now)
            .padding(horizontal = 18.dp, vertical = 18.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
            Text(greeting, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Text("$date \u00b7 $summary", color = Color.White.copy(alpha = 0.85f), fontSize = 14.sp)
        }
    }
}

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
    // These flags are keyed on noteId. If the card is reused for a different pile, the menu,
    // showAll and showDone all reset to false.
    var menuOpen by remember(pile.noteId) { mutableStateOf(false) }
    // Only the two page kinds get a tint. Null falls back to the neutral surface, ink and text
    // colours below.
    val tint: Color? = when (pile.kind) {
        PileKind.PAGE_PRIVATE -> DuckDo.accent
        PileKind.PAGE_WORK -> WorkBlue
        PileKind.PROJECT, PileKind.DAILY -> null
    }
    var showAll by remember(pile.noteId) { mutableStateOf(false) }
    var showDone by remember(pile.noteId) { mutableStateOf(false) }
    // showAll starts false, so at most VISIBLE_LIMIT open tasks show until the "weitere" link is
    // tapped.
    val visible = if (showAll) pile.open else pile.open.take(VISIBLE_LIMIT)
    val shape = RoundedCornerShape(20.dp)

    Column(
        modifier.fillMaxWidth()
            .background(tint?.copy(alpha = 0.1f) ?: DuckDo.surface, shape)
            .border(1.dp, tint?.copy(alpha = 0.3f) ?: DuckDo.ink(0.06f), shape)
            .clip(shape)
            .padding(horizontal = 16.dp, vertical = 14.dp),
    ) {
        // The Box anchors the DropdownMenu to the header row.
        Box {
            // For non-project piles onLongClick is null, so a long press does nothing while a tap
            // still opens the pile.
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
                // Locale.ROOT keeps the uppercasing independent of the device locale.
                Text(pile.name.uppercase(Locale.ROOT), color = tint ?: DuckDo.textSecondary,
                    fontSize = 12.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.4.sp)
                // The count pill appears only when there are open tasks.
                if (pile.open.isNotEmpty()) {
                    Text(pile.open.size.toString(), color = DuckDo.textSecondary, fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier
                            .background(DuckDo.ink(0.08f), RoundedCornerShape(999.dp))
                            .padding(horizontal = 7.dp, vertical = 1.dp))
                }
                Spacer(Modifier.weight(1f))
                // A small accent dot marks piles whose note has a sync conflict.
                if (hasConflict) {
                    Box(Modifier.size(7.dp).background(DuckDo.accent, CircleShape))
                }
                Chevron()
            }
            // Choosing "Ausblenden" closes the menu first, then calls onHide.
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
        // The empty-state text depends on the pile kind; PROJECT and PAGE_WORK share "Nichts
        // offen.".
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
            // Once tapped, showAll makes visible the full list, so this link disappears. Nothing
            // here collapses the list again.
            if (pile.open.size > visible.size) {
                Text("${pile.open.size - visible.size} weitere", color = DuckDo.textSecondary,
                    fontSize = 13.sp,
                    modifier = Modifier
                        .clickable { showAll = true }
                        .padding(horizontal = 4.dp, vertical = 6.dp))
            }
        }
        // Daily piles get their own placeholder. Submitted text goes straight to onAdd for this
        // pile.
        AddField(onAdd, if (pile.kind == PileKind.DAILY) "Für heute …" else "Neu …",
            Modifier.padding(top = 6.dp))
        // The done section appears only when completed tasks exist, and it starts collapsed.
        if (pile.completed.isNotEmpty()) {
            Row(
                Modifier.fillMaxWidth()
                    .clickable { showDone = !showDone }
                    .padding(horizontal = 4.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The arrow points down while expanded and right while collapsed.
                Text(if (showDone) "▾" else "▸", color = DuckDo.textTertiary, fontSize = 11.sp)
                Text("Erledigt (${pile.completed.size})", color = DuckDo.textTertiary, fontSize = 13.sp)
            }
            if (showDone) {
                // Completed tasks use the same TaskRow, so tapping the check mark calls onToggle
                // for that entry.
                pile.completed.forEach { entry ->
                    TaskRow(entry, onToggle = { onToggle(entry) })
                }
            }
        }
    }
}

private const val NEW_TASK_FORM = "new_task"

/**
 * One task per line: a tappable circle checkbox, then the task text (strikethrough + tertiary once done),
 * with an optional role glyph before it and up to two sub-lines below it.
 */
@Composable
private fun TaskRow(entry: MainBoard.Entry, onToggle: () -> Unit) {
    // Only IMPORTANT and QUESTION get a marker colour and a glyph; every other role gets neither.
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
            // The check mark appears only on completed tasks, on the DuckDo.done fill.
            if (entry.isCompleted) {
                Text("✓", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                // The role glyph is hidden once a task is completed.
                if (glyph != null && marker != null && !entry.isCompleted) {
                    Text(glyph, color = marker, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                }
                // The raw entry text passes through MainBoard.displayText before it is shown.
                Text(
                    MainBoard.displayText(entry.text),
                    color = if (entry.isCompleted) DuckDo.textTertiary else DuckDo.textPrimary,
                    fontSize = 15.sp,
                    textDecoration = if (entry.isCompleted) TextDecoration.LineThrough else null,
                )
            }
            if (entry.subLines.isNotEmpty()) {
                // Shows at most two sub-lines, plus a count of the rest. Trace: sub-lines a, b, c,
                // d give "a · b · +2".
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
    /**
     * Identifies the body of a task by its anchor value.
     */
    data class Body(val anchor: Int) : TaskAnchor
    /**
     * Like Body, but lineIndex also says which sub-line of that task was chosen.
     */
    data class SubLine(val anchor: Int, val lineIndex: Int) : TaskAnchor
}

// The add-task input field of the home screen: a single-line text field that
// trims what was typed, submits it on the keyboard's done action, and clears
// itself afterwards.
@Composable
private fun AddField(
    onSubmit: (String) -> Unit,
    placeholder: String = "Neu …",
    modifier: Modifier = Modifier,
) {
    // Holds the typed text across recompositions. The field clears itself after each submit.
    var text by remember { mutableStateOf("") }
    // Example: "  milk " submits "milk". Whitespace-only input submits nothing, but the field is
    // still cleared.
    val submit = {
        val v = text.trim()
        if (v.isNotEmpty()) onSubmit(v)
        text = ""
    }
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
                // The placeholder is drawn under the field only while it is empty. inner() is
                // always called so the cursor and input keep working.
                if (text.isEmpty()) Text(placeholder, color = DuckDo.textTertiary, fontSize = 14.sp)
                inner()
            }
        },
    )
}
