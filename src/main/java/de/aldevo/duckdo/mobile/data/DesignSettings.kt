/*
 * Keeps the app's visual and editor settings in the private "design" SharedPreferences file and
 * mirrors them into the global DuckDo state. Each property reads its key with a fallback. Each
 * setter writes its key and then calls this class's own apply(), which rereads every value and
 * pushes it to DuckDo, so DuckDo follows each single change. applyPreset writes several keys in
 * one batch and publishes once. Nothing reaches DuckDo until a setter, applyPreset or apply()
 * runs.
 */
package de.aldevo.duckdo.mobile.data

import android.content.Context
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.core.content.edit
import de.aldevo.duckdo.mobile.core.ZoomSteps
import de.aldevo.duckdo.mobile.ui.editor.ZettelLayout
import de.aldevo.duckdo.mobile.ui.theme.Appearance
import de.aldevo.duckdo.mobile.ui.theme.DuckDo
import de.aldevo.duckdo.mobile.ui.theme.EditorFont
import de.aldevo.duckdo.mobile.ui.theme.Palette
import de.aldevo.duckdo.mobile.ui.theme.PresetSurfaces
import de.aldevo.duckdo.mobile.ui.theme.SaverSound
import de.aldevo.duckdo.mobile.ui.theme.WindowGradient

/** Optische Einstellungen, lokal persistiert. Jede Aenderung wird sofort auf DuckDo uebertragen. */
class DesignSettings(context: Context) {

    /**
     * The setters' in-memory updates are visible to the getters at once, which apply() relies on
     * when it rereads right after an edit.
     */
    private val prefs = context.getSharedPreferences("design", Context.MODE_PRIVATE)

    var appearance: Appearance
        get() = runCatching {
            // An empty or unknown stored name makes valueOf throw, and runCatching turns that into
            // DARK. The same fallback guards editorFont, screensaverSound, zettelLayout and
            // gradient.
            Appearance.valueOf(prefs.getString("appearance", "") ?: "")
        }.getOrDefault(Appearance.DARK)
        set(value) { prefs.edit { putString("appearance", value.name) }; apply() }

    /**
     * Stored as an ARGB Int. applyPreset leaves it untouched, so a custom accent survives a preset
     * change.
     */
    var accent: Color
        get() = Color(prefs.getInt("accent", Palette.defaultAccent.toArgb()))
        set(value) { prefs.edit { putInt("accent", value.toArgb()) }; apply() }

    /**
     * Goes through the setter, so the default accent is stored and republished at once.
     */
    fun resetAccent() { accent = Palette.defaultAccent }

    var editorFont: EditorFont
        get() = runCatching {
            EditorFont.valueOf(prefs.getString("editorFont", "") ?: "")
        }.getOrDefault(EditorFont.LEXEND)
        set(value) { prefs.edit { putString("editorFont", value.name) }; apply() }

    /**
     * Clamped to 14..20 on both write and read, so a value written without the clamp still reads
     * within range. applyPreset writes fontSize that way, and a stored 24 reads as 20.
     */
    var editorFontSize: Int
        get() = prefs.getInt("editorFontSize", 16).coerceIn(14, 20)
        set(value) { prefs.edit { putInt("editorFontSize", value.coerceIn(14, 20)) }; apply() }

    /** Markdown-Marker-Leiste neben dem Editor ein-/ausblenden. */
    var showMarkerBar: Boolean
        get() = prefs.getBoolean("showMarkerBar", true)
        set(value) { prefs.edit { putBoolean("showMarkerBar", value) }; apply() }

    /** Nur-Lese-Modus. */
    var viewOnly: Boolean
        get() = prefs.getBoolean("viewOnly", false)
        set(value) { prefs.edit { putBoolean("viewOnly", value) }; apply() }

    /** Gespeicherter Zoomfaktor, begrenzt auf die Zoomstufen. */
    var viewZoom: Float
        get() = prefs.getFloat("viewZoom", 1f).coerceIn(ZoomSteps.min, ZoomSteps.max)
        set(value) { prefs.edit { putFloat("viewZoom", value.coerceIn(ZoomSteps.min, ZoomSteps.max)) }; apply() }

    var screensaverSound: SaverSound
        get() = runCatching {
            SaverSound.valueOf(prefs.getString("screensaverSound", "") ?: "")
        }.getOrDefault(SaverSound.JAZZ)
        set(value) { prefs.edit { putString("screensaverSound", value.name) }; apply() }

    var screensaverMuted: Boolean
        get() = prefs.getBoolean("screensaverMuted", false)
        set(value) { prefs.edit { putBoolean("screensaverMuted", value) }; apply() }

    /** Layout der Zettel-Werkbank. */
    var zettelLayout: ZettelLayout
        get() = runCatching {
            ZettelLayout.valueOf(prefs.getString("zettelLayout", "") ?: "")
        }.getOrDefault(ZettelLayout.COLUMN)
        set(value) { prefs.edit { putString("zettelLayout", value.name) }; apply() }

    var showFormatPill: Boolean
        get() = prefs.getBoolean("showFormatPill", true)
        set(value) { prefs.edit { putBoolean("showFormatPill", value) }; apply() }

    var greetingName: String
        get() = prefs.getString("greetingName", "") ?: ""
        set(value) { prefs.edit { putString("greetingName", value) }; apply() }

    var gradient: WindowGradient
        get() = runCatching {
            WindowGradient.valueOf(prefs.getString("gradient", "") ?: "")
        }.getOrDefault(WindowGradient.NONE)
        set(value) { prefs.edit { putString("gradient", value.name) }; apply() }

    /** Zeilenabstand des Editors. */
    var lineSpacing: Float
        get() = prefs.getFloat("lineSpacing", 1.35f).coerceIn(1.1f, 2f)
        set(value) { prefs.edit { putFloat("lineSpacing", value.coerceIn(1.1f, 2f)) }; apply() }

    /**
     * Unlike lineSpacing, this is not clamped, so any stored Float is passed to DuckDo unchanged.
     */
    var letterSpacing: Float
        get() = prefs.getFloat("letterSpacing", 0f)
        set(value) { prefs.edit { putFloat("letterSpacing", value) }; apply() }

    /** Kennung des zuletzt angewandten Presets. */
    var presetId: String?
        get() = prefs.getString("presetId", null)
        set(value) { prefs.edit { putString("presetId", value) }; apply() }

    /** Wendet ein Preset an und merkt sich dessen Kennung. */
    fun applyPreset(preset: DesignPreset) {
        // All preset keys go in one edit batch, so the apply() below publishes them together,
        // where the single setters would republish after each key.
        prefs.edit {
            putString("appearance", preset.appearance.name)
            putString("gradient", preset.gradient.name)
            putString("editorFont", preset.font.name)
            // Written without the 14..20 clamp, which the editorFontSize getter applies on read.
            putInt("editorFontSize", preset.fontSize)
            putFloat("lineSpacing", preset.lineSpacing)
            putFloat("letterSpacing", preset.letterSpacing)
            putString("presetId", preset.id)
        }
        apply()
    }

    fun apply() {
        // A null or unknown presetId yields null here, which leaves surfaces null below.
        val preset = DesignPreset.byId(presetId)
        DuckDo.palette = Palette(
            appearance = appearance,
            accent = accent,
            gradient = gradient,
            // Eigene Flächen nur, wenn das Preset zur aktuellen Farbart passt.
            surfaces = preset?.surfaces.takeIf {
                // For example, after a DARK preset the user switches appearance to LIGHT. presetId
                // stays stored, but the mismatch drops its surfaces until the appearance matches
                // again.
                preset != null && preset.appearance == appearance
            },
        )
        // Each DuckDo field is set from its getter, so DuckDo receives the clamped or fallback
        // values, not the raw stored ones.
        DuckDo.lineSpacing = lineSpacing
        DuckDo.letterSpacing = letterSpacing
        DuckDo.editorFont = editorFont
        DuckDo.editorFontSize = editorFontSize
        DuckDo.showMarkerBar = showMarkerBar
        DuckDo.viewOnly = viewOnly
        DuckDo.viewZoom = viewZoom
        DuckDo.screensaverSound = screensaverSound
        DuckDo.screensaverMuted = screensaverMuted
        DuckDo.greetingName = greetingName
        DuckDo.zettelLayout = zettelLayout
        DuckDo.showFormatPill = showFormatPill
    }
}
