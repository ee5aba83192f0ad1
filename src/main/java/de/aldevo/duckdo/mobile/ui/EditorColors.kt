package de.aldevo.duckdo.mobile.ui

import androidx.compose.ui.graphics.toArgb
import de.aldevo.duckdo.mobile.ui.editor.EditorColors
import de.aldevo.duckdo.mobile.ui.theme.DuckDo
import de.aldevo.duckdo.mobile.ui.theme.Palette

/** The editor's colours for [palette]: its inks and accent plus the fixed DuckDo marker colours. */
fun editorColors(palette: Palette): EditorColors = EditorColors(
    text = palette.textPrimary.toArgb(),
    faint = palette.textTertiary.toArgb(),
    accent = palette.accent.toArgb(),
    question = DuckDo.question.toArgb(),
    important = DuckDo.important.toArgb(),
    done = DuckDo.done.toArgb(),
    resolved = DuckDo.resolved.toArgb(),
    highlight = palette.accent.copy(alpha = 0.25f).toArgb(),
    chipBg = palette.ink(0.08f).toArgb(),
    chipText = palette.textSecondary.toArgb(),
    badgeBlue = DuckDo.question.toArgb(),
    hairline = palette.hairline.toArgb(),
)
