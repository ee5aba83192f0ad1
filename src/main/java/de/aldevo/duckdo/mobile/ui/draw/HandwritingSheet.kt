/*
 * Shows a full-screen handwriting dialog that wraps the classic Android `HandwritingView` through
 * `AndroidView`, with a header (cancel, title, insert), a tool row, ink and width pickers and a
 * stylus-only toggle. Compose state holds the tool name, ink, width and a serialised stroke
 * snapshot, and the `update` block pushes these into the view on each recomposition. The view
 * reports its own changes through `onStateChanged`, which stores a fresh snapshot and increments
 * `revision`, so the header and toolbar re-read its undo, redo and content flags. The view
 * reference is stored only after the factory runs, so until then each view-dependent control is
 * disabled or does nothing.
 */
package de.aldevo.duckdo.mobile.ui.draw

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import de.aldevo.duckdo.mobile.ui.theme.DuckDo

/**
 * Vollbild-Dialog für Handschrift mit dem [HandwritingView]. Werkzeugleiste:
 * Stift/Radierer/Lasso, Rückgängig/Weiter, Leeren, Stiftfarbe, Strichstärke und „Nur Stift“.
 * Das exportierte PNG erhält der Aufrufer über [onInsert].
 */
@Composable
fun HandwritingSheet(
    onCancel: () -> Unit,
    onInsert: (ByteArray) -> Unit,
) {
    val accent = DuckDo.accent
    // Plain `remember`, not saveable: after recreation it starts as null until the factory
    // publishes the new view instance.
    var view by remember { mutableStateOf<HandwritingView?>(null) }
    // Only ever incremented; reading it makes composition depend on changes inside the view, whose
    // flags are not Compose state.
    var revision by remember { mutableIntStateOf(0) }
    // Saveable snapshot of the drawing, written on each view change and fed to `restore` when a
    // new view is created; empty means nothing to restore.
    var strokes by rememberSaveable { mutableStateOf("") }
    // Kept as the enum name so it can be saved; `update` maps it back to `HandwritingView.Tool`
    // and falls back to PEN if `valueOf` throws.
    var tool by rememberSaveable { mutableStateOf("PEN") }
    // An ARGB int, compared with `==` against `inkChoices` to mark the selected swatch.
    var ink by rememberSaveable { mutableIntStateOf(HandwritingView.DEFAULT_INK) }
    // Defaults to the second entry of `widthChoices`, so that list needs at least two entries.
    var strokeWidth by rememberSaveable { mutableStateOf(HandwritingView.widthChoices[1]) }

    // Back or a dismiss request calls `onCancel`; outside taps are ignored, and dropping the
    // platform width lets the column fill the screen.
    Dialog(
        onDismissRequest = onCancel,
        properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false),
    ) {
        // Vollbild: volle Breite/Höhe.
        Column(
            Modifier.fillMaxSize()
                .background(DuckDo.background)
                .statusBarsPadding()
                .navigationBarsPadding(),
        ) {
            // revision wird mitgelesen, damit Zustandsänderungen im View neu zusammengesetzt werden.
            val hasContent = revision >= 0 && view?.hasContent == true
            // Kopf: Abbrechen · Titel · Einfügen
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Only notifies the caller; it does not clear the drawing or close the dialog by
                // itself.
                Text(
                    "Abbrechen",
                    modifier = Modifier.clickable { onCancel() }.padding(8.dp),
                    color = DuckDo.textSecondary,
                )
                // Equal weights split the free space so the title sits between the two actions.
                Spacer(Modifier.weight(1f))
                Text("Handschrift", color = DuckDo.textPrimary, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.weight(1f))
                Text(
                    "Einfügen",
                    modifier = Modifier.clickable(enabled = hasContent) {
                        // If `view` or the export result is null, `onInsert` is not called;
                        // closing the dialog is left to the caller.
                        view?.exportPng()?.let(onInsert)
                    }.padding(8.dp),
                    color = if (hasContent) accent else DuckDo.textTertiary,
                    fontWeight = FontWeight.SemiBold,
                )
            }

            // Das Zeichenfeld füllt den restlichen Platz.
            AndroidView(
                factory = { ctx ->
                    HandwritingView(ctx).apply {
                        // Set here for the first draw and again in `update`, so a theme change
                        // also reaches the view.
                        accentColor = accent.toArgb()
                        // Runs on each state change reported by the view: the new snapshot
                        // replaces `strokes` and the `revision` bump recomposes the controls.
                        onStateChanged = {
                            strokes = snapshot()
                            revision++
                        }
                        // Runs after the callback is attached, so a dialog recreated with saved
                        // strokes shows the earlier drawing.
                        if (strokes.isNotEmpty()) restore(strokes)
                        // Publishing the instance to state triggers recomposition, which enables
                        // controls that depend on the view.
                        view = this
                    }
                },
                modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 10.dp)
                    .clip(RoundedCornerShape(14.dp)),
                update = { v ->
                    v.tool = runCatching { HandwritingView.Tool.valueOf(tool) }
                        .getOrDefault(HandwritingView.Tool.PEN)
                    v.inkColor = ink
                    v.strokeWidthDp = strokeWidth
                    v.accentColor = accent.toArgb()
                },
            )

            Spacer(Modifier.height(8.dp))

            // Werkzeugleiste
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 10.dp),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The tool keys only change the saved name; the view gets the new tool in `update`
                // on the following recomposition.
                ToolKey("✏️", "Stift", active = tool == "PEN") { tool = "PEN" }
                ToolKey("⌫", "Radierer", active = tool == "ERASER") { tool = "ERASER" }
                ToolKey("◌", "Lasso", active = tool == "LASSO") { tool = "LASSO" }
                // Enabled only while the view reports history, re-evaluated after each `revision`
                // bump.
                ToolKey("↶", "Zurück", active = false, enabled = revision >= 0 && view?.canUndo == true) {
                    view?.undo()
                }
                ToolKey("↷", "Vor", active = false, enabled = revision >= 0 && view?.canRedo == true) {
                    view?.redo()
                }
                // With an active lasso selection only that selection is deleted; otherwise the
                // whole drawing is cleared.
                ToolKey("🗑", "Leeren", active = false, enabled = hasContent) {
                    view?.let { if (it.hasSelection) it.deleteSelection() else it.clearAll() }
                }
            }

            Spacer(Modifier.height(8.dp))

            // Stiftfarbe + Strichstärke nebeneinander, rechts der Schalter „Nur Stift“.
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The selected swatch gets a 3 dp accent ring; every other swatch gets a 1 dp
                // faint outline.
                HandwritingView.inkChoices.forEach { color ->
                    Box(
                        Modifier.size(30.dp).clip(CircleShape)
                            .background(Color(color))
                            .border(
                                if (ink == color) 3.dp else 1.dp,
                                if (ink == color) accent else DuckDo.ink(0.2f),
                                CircleShape,
                            )
                            .clickable { ink = color },
                    )
                }
                Spacer(Modifier.width(4.dp))
                // Each width option shows a dot whose diameter is 2.4 times its value in dp; for
                // example, a width of 5 gives a 12 dp dot inside the 30 dp circle.
                HandwritingView.widthChoices.forEach { width ->
                    Box(
                        Modifier.size(30.dp).clip(CircleShape)
                            .background(
                                if (strokeWidth == width) accent.copy(alpha = 0.16f)
                                else DuckDo.ink(0.05f),
                            )
                            .clickable { strokeWidth = width },
                        contentAlignment = Alignment.Center,
                    ) {
                        Box(
                            Modifier.size((2.4f * width).dp).clip(CircleShape)
                                .background(
                                    if (strokeWidth == width) accent else DuckDo.textSecondary,
                                ),
                        )
                    }
                }
                // Takes the leftover width so the stylus-only toggle sits at the right edge.
                Spacer(Modifier.weight(1f))
                // „Nur Stift“ schaltet den Modus im View um; revision++ aktualisiert die Anzeige.
                val stylusOnly = revision >= 0 && view?.stylusOnly == true
                Text(
                    if (stylusOnly) "Nur Stift ✓" else "Nur Stift",
                    modifier = Modifier.clip(RoundedCornerShape(8.dp))
                        .background(
                            if (stylusOnly) accent.copy(alpha = 0.14f)
                            else DuckDo.ink(0.05f),
                        )
                        .clickable {
                            // The mode is flipped directly on the view and is not written to any
                            // saveable state; with no view yet, only `revision` changes.
                            view?.let { it.stylusOnly = !it.stylusOnly }
                            revision++
                        }
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                    color = if (stylusOnly) accent else DuckDo.textTertiary,
                    fontSize = 12.sp,
                )
            }

            Spacer(Modifier.height(10.dp))
        }
    }
}

/**
 * One equal-width toolbar key, since `weight(1f)` shares the row evenly among all keys; the label
 * is set as the content description because the glyph alone is a symbol.
 */
@Composable
private fun RowScope.ToolKey(
    glyph: String,
    label: String,
    active: Boolean,
    enabled: Boolean = true,
    action: () -> Unit,
) {
    val accent = DuckDo.accent
    Box(
        Modifier.height(46.dp).weight(1f)
            .background(
                if (active) accent.copy(alpha = 0.16f) else DuckDo.ink(0.05f),
                RoundedCornerShape(9.dp),
            )
            .clickable(enabled = enabled, onClick = action)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        Text(
            glyph,
            color = when {
                // Disabled is checked first, so a disabled key is dimmed even if it is also marked
                // active.
                !enabled -> DuckDo.textTertiary
                active -> accent
                else -> DuckDo.textSecondary
            },
            fontSize = 17.sp,
        )
    }
}
