/*
 * Shows a note's text as a full-screen slide show. The source is split into slides by
 * Slides.split, honouring the saved "fine" flag. Excluded indices are removed to give the pager
 * its page list. Every exclusion, highlight and jump target refers to a slide's index in the full
 * list `all`; the pager works with positions in `shown`, and `shown` maps each position back to
 * that index. The fine flag, the exclusion string and the zoom are saved across recreation, while
 * the overview overlay and the pager position are only remembered. The overlay reports toggles and
 * jumps back through callbacks that rewrite that shared state.
 */
package de.aldevo.duckdo.mobile.ui

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import de.aldevo.duckdo.mobile.core.Slides
import de.aldevo.duckdo.mobile.core.ZoomSteps
import de.aldevo.duckdo.mobile.ui.editor.ZettelEditText
import de.aldevo.duckdo.mobile.ui.theme.DuckDo
import kotlinx.coroutines.launch

/**
 * Vollbild-Vortragsmodus: blättert horizontal durch die Folien eines Zettels (Slides).
 * Der Bildschirm bleibt an, solange das Kino offen ist.
 */
@Composable
fun PresentationScreen(
    title: String,
    source: String,
    attachmentBitmap: (uuid: String, targetPx: Int) -> Bitmap?,
    onBack: () -> Unit,
) {
    // Fein-Modus überlebt Drehungen.
    var fine by rememberSaveable { mutableStateOf(false) }
    // Recomputed only when the text or the fine flag changes; the position of each slide in this
    // list is the identity that exclusions and overview rows refer to.
    val all = remember(source, fine) { Slides.split(source, fine) }

    // Ausgeblendete Folien als Indizes, gespeichert als "k,l,m"-String,
    // damit rememberSaveable sie sichern kann.
    var excludedKey by rememberSaveable { mutableStateOf("") }
    // Parsing tolerates the empty start value, because the single blank piece from splitting "" is
    // filtered out, giving an empty set; "0,3" yields {0, 3}, and pieces that are not integers are
    // dropped.
    val excluded = remember(excludedKey) {
        excludedKey.split(',')
            .filter { it.isNotBlank() }
            .mapNotNull { it.toIntOrNull() }
            .toSet()
    }

    // Geblättert wird nur durch die nicht ausgeblendeten Folien, in Reihenfolge.
    val shown = remember(all, excluded) {
        // Example: five slides with excluded {1, 3} give shown [0, 2, 4], so pager page 1 displays
        // all[2].
        all.indices.filter { it !in excluded }
    }

    // Zoom überlebt Drehungen und startet bei 1.5×.
    var zoom by rememberSaveable { mutableStateOf(1.5f) }

    // Plain remember rather than rememberSaveable, so the overlay is closed again after the
    // activity is recreated.
    var overview by remember { mutableStateOf(false) }
    // The page count is read through a lambda, so the pager follows `shown` when slides are
    // hidden, re-shown or re-split.
    val pager = rememberPagerState(pageCount = { shown.size })
    val scope = rememberCoroutineScope()

    // Zurück schließt erst die Übersicht, dann das Kino.
    BackHandler {
        if (overview) overview = false else onBack()
    }

    // Bildschirm anlassen, solange die Vorführung läuft.
    val view = LocalView.current
    // Keyed on the view; onDispose clears the flag when the screen leaves composition or the view
    // instance changes, so the display can sleep again afterwards.
    DisposableEffect(view) {
        view.keepScreenOn = true
        onDispose { view.keepScreenOn = false }
    }

    // The overview is drawn after the column inside this Box, so it lies on top of the presenter
    // and covers it completely.
    Box(
        Modifier.fillMaxSize().background(DuckDo.background),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(Modifier.fillMaxSize()) {
            // Kopfzeile: Beenden (×) — Titel/Folienzähler — Zoom − + — Übersicht (▦).
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                HeaderIcon(
                    icon = Icons.Filled.Close,
                    description = "Kino beenden",
                    onClick = onBack,
                )
                // This spacer and the one after the title carry equal weight, so the title column
                // sits centred between the left and right controls.
                Spacer(Modifier.weight(1f))
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        title,
                        color = DuckDo.textPrimary,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        when {
                            // The counter counts positions among visible slides, not original
                            // slide numbers; with shown [0, 2, 4] on page 1 it reads "2 / 3".
                            shown.isEmpty() -> "keine Folien"
                            else -> "${pager.currentPage + 1} / ${shown.size}"
                        },
                        color = DuckDo.textTertiary,
                        fontSize = 12.sp,
                    )
                }
                Spacer(Modifier.weight(1f))
                // Zoom − / + (zwischen den Stufen ZoomSteps), dann Übersicht.
                ZoomHeaderButton(
                    glyph = "−",
                    description = "Kleiner",
                    enabled = ZoomSteps.canShrink(zoom),
                    onClick = { zoom = ZoomSteps.smaller(zoom) },
                )
                // Both buttons step through ZoomSteps and are disabled once canShrink or canGrow
                // reports that the end of the scale is reached.
                ZoomHeaderButton(
                    glyph = "+",
                    description = "Größer",
                    enabled = ZoomSteps.canGrow(zoom),
                    onClick = { zoom = ZoomSteps.larger(zoom) },
                )
                // The accent tint marks the icon while the overlay is open, and a second tap
                // closes it again.
                HeaderIcon(
                    icon = Icons.Filled.GridView,
                    description = "Übersicht",
                    tint = if (overview) DuckDo.accent else DuckDo.textTertiary,
                    onClick = { overview = !overview },
                )
            }

            // Distinguishes an empty note (no slides at all) from one where every slide has been
            // hidden, which the overview can undo.
            if (shown.isEmpty()) {
                Box(
                    Modifier.weight(1f).fillMaxWidth(),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        if (all.isEmpty()) "Nichts zu zeigen — der Zettel ist leer."
                        else "Alle Folien ausgeblendet — in der Übersicht wieder einblenden.",
                        modifier = Modifier.padding(32.dp),
                        color = DuckDo.textSecondary,
                        fontSize = 14.sp,
                    )
                }
            } else {
                // One page on each side is composed ahead of time. Keying by the index in `all`
                // keeps each page's composed state and view attached to its own slide when hiding
                // a slide shifts the pager positions.
                HorizontalPager(
                    state = pager,
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    beyondViewportPageCount = 1,
                    // Key: Index der Folie in all.
                    key = { shown[it] },
                ) { page ->
                    SlidePage(
                        text = all[shown[page]].text,
                        zoom = zoom,
                        attachmentBitmap = attachmentBitmap,
                    )
                }
            }

            // Fortschrittsbalken + Blätter-Pfeile.
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp),
            ) {
                // A thin rounded track whose filled part shows how far through the visible slides
                // the presenter is.
                Box(
                    Modifier.fillMaxWidth().height(3.dp).clip(CircleShape)
                        .background(DuckDo.ink(0.1f)),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The fill fraction is the 1-based page over the visible count, so page 1 of 3
                    // fills two thirds and the last page fills the track; with no visible slides
                    // nothing is filled.
                    val frac = if (shown.isEmpty()) 0f
                    else (pager.currentPage + 1f) / shown.size
                    Box(
                        Modifier.fillMaxWidth(frac).fillMaxHeight()
                            .background(DuckDo.accent, CircleShape),
                    )
                }
                Spacer(Modifier.height(6.dp))
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Backward is possible only from page 1 on. The target is computed from the
                    // current page at the moment of the click and animated in the remembered
                    // coroutine scope.
                    NavArrow("‹", pager.currentPage > 0) {
                        scope.launch { pager.animateScrollToPage(pager.currentPage - 1) }
                    }
                    Spacer(Modifier.weight(1f))
                    // With no visible slides the limit becomes -1, so page 0 is not below it and
                    // the arrow stays disabled.
                    NavArrow("›", pager.currentPage < shown.size - 1) {
                        scope.launch { pager.animateScrollToPage(pager.currentPage + 1) }
                    }
                }
            }
        }

        if (overview) {
            // Changing the fine flag also clears every exclusion, because re-splitting renumbers
            // the slides and the old indices would hide different ones. A toggle flips one index
            // and stores the set sorted, e.g. {3, 0} becomes "0,3". A jump closes the overlay
            // first; a hidden slide has no position in `shown` (indexOf gives -1), so the pager
            // does not move. `current` is null when nothing is visible, so no row is highlighted.
            Overview(
                slides = all,
                excluded = excluded,
                current = shown.getOrNull(pager.currentPage),
                fine = fine,
                onFine = { fine = it; excludedKey = "" },
                onToggle = { idx ->
                    val next = if (idx in excluded) excluded - idx else excluded + idx
                    excludedKey = next.sorted().joinToString(",")
                },
                onJump = { idx ->
                    overview = false
                    val pos = shown.indexOf(idx)
                    if (pos >= 0) scope.launch { pager.scrollToPage(pos) }
                },
                onClose = { overview = false },
            )
        }
    }
}

/** Eine Folie, dargestellt vom Zettel-Editor im Nur-Lesen-Modus. */
@Composable
private fun SlidePage(
    text: String,
    zoom: Float,
    attachmentBitmap: (uuid: String, targetPx: Int) -> Bitmap?,
) {
    // The theme values are read here in composable scope, because the AndroidView update lambda is
    // not composable; it only captures them.
    val palette = DuckDo.palette
    val font = DuckDo.editorFont
    val fontSize = DuckDo.editorFontSize
    // maxHeight is the space left after this padding and limits how tall the slide card may grow.
    BoxWithConstraints(
        Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Höchstens so hoch wie der verfügbare Platz, zentriert.
        val slideHeight = maxHeight
        // The factory builds the editor view once per page. The update lambda runs again on
        // recomposition and re-applies colours, typeface, base size, zoom and text, so theme or
        // zoom changes reach pages that already exist.
        AndroidView(
            factory = { ctx ->
                ZettelEditText(ctx).apply {
                    // Kein gespeicherter View-Zustand; der Inhalt kommt aus den Parametern.
                    isSaveEnabled = false
                    this.attachmentBitmap = attachmentBitmap
                    viewOnly = true
                    setTextSilently(text)
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = slideHeight)
                .background(DuckDo.surface, RoundedCornerShape(24.dp))
                .padding(horizontal = 28.dp, vertical = 26.dp),
            update = {
                it.colors = editorColors(palette)
                it.setTypeface(font.typeface(it.context))
                it.baseTextSize = fontSize.toFloat()
                it.zoom = zoom
                it.setTextSilently(text)
            },
        )
    }
}

/**
 * Übersicht aller Folien: anspringen, ein-/ausblenden,
 * feiner teilen. Ausgeblendet = in der Vorführung übersprungen (nicht gelöscht).
 */
@Composable
private fun Overview(
    slides: List<Slides.Slide>,
    excluded: Set<Int>,
    current: Int?,
    fine: Boolean,
    onFine: (Boolean) -> Unit,
    onToggle: (Int) -> Unit,
    onJump: (Int) -> Unit,
    onClose: () -> Unit,
) {
    // The nearly opaque background hides the slide underneath while the overlay fills the whole
    // screen.
    Column(
        Modifier.fillMaxSize().background(DuckDo.background.copy(alpha = 0.97f))
            .clickable(enabled = false) { },
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            HeaderIcon(
                icon = Icons.Filled.Close,
                description = "Übersicht schließen",
                onClick = onClose,
            )
            Spacer(Modifier.weight(1f))
            Text("Folien", color = DuckDo.textPrimary, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.weight(1f))
            Spacer(Modifier.width(40.dp)) // Symmetrie zum Schließen-Button
        }

        // Feiner teilen: auch an Leerzeilen trennen — mehr, kürzere Folien.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("Feiner teilen", color = DuckDo.textPrimary, fontSize = 15.sp)
                Text(
                    "Auch an Leerzeilen trennen — mehr, kürzere Folien.",
                    color = DuckDo.textTertiary,
                    fontSize = 12.sp,
                )
            }
            // Hands the switch's new value straight to onFine, which re-splits the note and resets
            // all exclusions.
            Switch(
                checked = fine,
                onCheckedChange = onFine,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Color.White,
                    checkedTrackColor = DuckDo.accent,
                    uncheckedThumbColor = DuckDo.surface,
                    uncheckedTrackColor = DuckDo.ink(0.15f),
                    uncheckedBorderColor = DuckDo.ink(0.2f),
                ),
            )
        }

        // Lists every slide, hidden ones included, so hidden slides can be switched back on from
        // here.
        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 24.dp),
        ) {
            // idx is the position in `all`. The label idx + 1 is therefore the original slide
            // number, which can differ from the header counter when slides are hidden.
            itemsIndexed(slides) { idx, slide ->
                val isExcluded = idx in excluded
                // A null `current` never equals an index, so no row is highlighted when nothing is
                // visible.
                val isCurrent = idx == current
                // Tapping a row jumps to that slide; for a hidden slide the tap only closes the
                // overlay.
                Row(
                    Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(if (isCurrent) DuckDo.accent.copy(alpha = 0.14f) else DuckDo.surface)
                        .clickable { onJump(idx) }
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "${idx + 1}",
                        color = if (isExcluded) DuckDo.textTertiary else DuckDo.accent,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.width(30.dp),
                    )
                    Text(
                        slide.text,
                        color = if (isExcluded) DuckDo.textTertiary else DuckDo.textPrimary,
                        fontSize = 13.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    // Hidden rows use the tertiary colour for their number and text and also get
                    // this small label.
                    if (isExcluded) {
                        Text(
                            "ausgeblendet",
                            color = DuckDo.textTertiary,
                            fontSize = 10.sp,
                            modifier = Modifier.padding(end = 8.dp),
                        )
                    }
                    // Checked means shown. Whatever the new value, the callback just flips this
                    // index's membership in the exclusion set, so switch and set stay in step only
                    // because the switch is redrawn from `excluded`.
                    Switch(
                        checked = !isExcluded,
                        onCheckedChange = { onToggle(idx) },
                        modifier = Modifier.scale(0.8f),
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = Color.White,
                            checkedTrackColor = DuckDo.accent,
                            uncheckedThumbColor = DuckDo.surface,
                            uncheckedTrackColor = DuckDo.ink(0.15f),
                            uncheckedBorderColor = DuckDo.ink(0.2f),
                        ),
                    )
                }
            }
        }
    }
}

/**
 * A 40 dp round tap target with a 22 dp icon; `description` becomes the icon's content description
 * for accessibility services.
 */
@Composable
private fun HeaderIcon(
    icon: ImageVector,
    description: String,
    tint: Color = DuckDo.textTertiary,
    onClick: () -> Unit,
) {
    Box(
        Modifier.size(40.dp).clip(CircleShape).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, description, Modifier.size(22.dp), tint = tint)
    }
}

/** Text-Knopf für Zoom −/+: gedämpft, wenn die Skala am Rand ist. */
@Composable
private fun ZoomHeaderButton(
    glyph: String,
    description: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // Because the visible glyph is only a sign, the semantics block supplies the spoken
    // description. When disabled, the clickable ignores taps.
    Box(
        Modifier.size(36.dp).clip(CircleShape)
            .clickable(enabled = enabled, onClick = onClick)
            .semantics { contentDescription = description },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            glyph,
            color = if (enabled) DuckDo.textSecondary else DuckDo.ink(0.15f),
            fontSize = 21.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * A 44 dp round arrow whose filled background appears only while it can be used.
 */
@Composable
private fun NavArrow(glyph: String, enabled: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.size(44.dp).clip(CircleShape)
            .background(if (enabled) DuckDo.ink(0.06f) else Color.Transparent)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Disabled arrows draw their glyph in a faint ink shade instead of the primary text
        // colour.
        Text(glyph, color = if (enabled) DuckDo.textPrimary else DuckDo.ink(0.15f), fontSize = 26.sp)
    }
}
