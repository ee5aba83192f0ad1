/*
 * Shows the list of workshop tools and a screen that runs one tool as a local HTML page inside a
 * WebView. WorkshopScreen lists ToolEntry rows and reports the chosen slug through onOpen, while
 * ToolScreen adds a header and hosts ToolWebView. ToolWebView keeps one ToolBridge per slug,
 * exposes it to the page's JavaScript, and loads the tool's entry document from ToolStore with the
 * bridge and theme scripts injected into it. The theme script is rebuilt from DuckDo whenever the
 * composable recomposes and is re-run without reloading the page; when the slug changes or the
 * view leaves composition, the bridge is detached.
 */
package de.aldevo.duckdo.mobile.ui.tools

import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.Functions
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Widgets
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import de.aldevo.duckdo.mobile.data.ToolStore
import de.aldevo.duckdo.mobile.sync.ToolEntry
import de.aldevo.duckdo.mobile.ui.theme.DuckDo

/** Maps an SF Symbol name to the closest Material icon. */
fun toolIcon(sfSymbol: String): ImageVector = when {
    "clock" in sfSymbol || "timer" in sfSymbol -> Icons.Filled.Schedule
    "check" in sfSymbol || "list" in sfSymbol -> Icons.Filled.Checklist
    "chart" in sfSymbol -> Icons.Filled.BarChart
    "calendar" in sfSymbol -> Icons.Filled.CalendarMonth
    "book" in sfSymbol -> Icons.Filled.MenuBook
    "sum" in sfSymbol || "function" in sfSymbol || "plus" in sfSymbol -> Icons.Filled.Functions
    "grid" in sfSymbol -> Icons.Filled.Widgets
    else -> Icons.Filled.Build
}

// MARK: Werkstatt

@Composable
fun WorkshopScreen(
    tools: List<ToolEntry>,
    onOpen: (String) -> Unit,
    onBack: () -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Werkstatt", color = DuckDo.textPrimary, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            // The weighted spacer takes all free width, so the back link sits at the right edge of
            // the header.
            Spacer(Modifier.weight(1f))
            Text(
                "‹ Start",
                modifier = Modifier
                    .clickable(onClick = onBack)
                    .padding(8.dp),
                color = DuckDo.accent,
            )
        }
        LazyColumn(
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 44.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                Text(
                    "Werkzeuge für den Alltag — rechnen, sortieren, planen und mehr.",
                    color = DuckDo.textSecondary,
                    fontSize = 13.sp,
                )
            }
            // The intro item above is always shown, so an empty list shows the intro plus this
            // hint, and the items call below adds nothing.
            if (tools.isEmpty()) {
                item {
                    Text(
                        "Noch keine Werkzeuge. Erstelle ein neues oder installiere eines von " +
                            "werkstatt.example — danach einmal syncen.",
                        color = DuckDo.textSecondary,
                        fontSize = 13.sp,
                    )
                }
            }
            // Rows are keyed by slug, so slugs must be unique within the list, because LazyColumn
            // rejects duplicate keys; the key also keeps a row's state tied to its tool when the
            // list reorders.
            items(tools, key = { it.slug }) { tool ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .cardBackground()
                        .clickable { onOpen(tool.slug) }
                        .padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // toolIcon checks substrings in a fixed order and the first match wins; for
                    // example "calendar.badge.clock" matches "clock" before "calendar" and gets
                    // the Schedule icon, and a name matching nothing gets Build.
                    Icon(
                        imageVector = toolIcon(tool.icon),
                        contentDescription = null,
                        tint = DuckDo.accent,
                        modifier = Modifier.size(28.dp),
                    )
                    Spacer(Modifier.width(14.dp))
                    // The weighted column fills the width between the icon and the chevron, so
                    // long names wrap instead of pushing the chevron off the row.
                    Column(Modifier.weight(1f)) {
                        Text(tool.name, color = DuckDo.textPrimary, fontWeight = FontWeight.SemiBold)
                        // A tool with an empty description shows only its name, and a long
                        // description is cut to two lines.
                        if (tool.description.isNotEmpty()) {
                            Text(
                                tool.description,
                                color = DuckDo.textSecondary,
                                fontSize = 12.sp,
                                maxLines = 2,
                            )
                        }
                    }
                    Text("›", color = DuckDo.textSecondary, fontSize = 18.sp)
                }
            }
        }
    }
}

/**
 * The card surface of the workshop screen's tool rows and of the cards of the notes list,
 * conflicts, settings and hidden projects: surface fill, hairline border, 16dp corners.
 */
internal fun Modifier.cardBackground(): Modifier = this
    .background(DuckDo.surface, RoundedCornerShape(16.dp))
    .border(1.dp, DuckDo.ink(0.06f), RoundedCornerShape(16.dp))
    .clip(RoundedCornerShape(16.dp))

// MARK: Werkzeug

@Composable
fun ToolScreen(
    tool: ToolEntry,
    store: ToolStore,
    notes: ToolNotes,
    onStoreChanged: () -> Unit,
    onBack: () -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "‹ Werkstatt",
                modifier = Modifier
                    .clickable(onClick = onBack)
                    .padding(8.dp),
                color = DuckDo.accent,
            )
            // The two equal weighted spacers split the free width around the title, and the fixed
            // 88dp spacer on the right roughly balances the back link on the left, so the title
            // sits near the center.
            Spacer(Modifier.weight(1f))
            Text(tool.name, color = DuckDo.textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.weight(1f))
            Spacer(Modifier.size(width = 88.dp, height = 1.dp))
        }
        // weight(1f) gives the WebView all the height left below the header row.
        ToolWebView(
            tool = tool,
            store = store,
            notes = notes,
            onStoreChanged = onStoreChanged,
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
        )
    }
}

@Composable
fun ToolWebView(
    tool: ToolEntry,
    store: ToolStore,
    notes: ToolNotes,
    onStoreChanged: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The bridge is created again only when the slug changes, so it keeps the onStoreChanged
    // lambda from the composition that created it.
    val bridge = remember(tool.slug) { ToolBridge(tool, store, notes, onStoreChanged) }
    // themeScript reads DuckDo during composition, so a palette change causes recomposition and a
    // new script string, which the update block then runs.
    val theme = themeScript()

    // Keyed on the slug, this dispose runs when the tool changes or the screen leaves composition,
    // so the old bridge is unhooked from its WebView.
    DisposableEffect(tool.slug) { onDispose { releaseBridge(bridge) } }

    // The factory runs once when the view is created; update runs after that and again on each
    // recomposition.
    AndroidView(
        modifier = modifier,
        factory = { context ->
            WebView(context).apply {
                // A transparent WebView lets the app background show through, which matches the
                // 'transparent' bg value in the theme object.
                setBackgroundColor(Color.Transparent.toArgb())
                // JavaScript is needed for both the bridge and the theme script; DOM storage
                // enables the page's localStorage, and file access lets relative resources load
                // from the tool folder.
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.allowFileAccess = true
                webChromeClient = WebChromeClient()
                webViewClient = object : WebViewClient() {}
                // The interface is registered before the page loads, because Android exposes a
                // JavaScript interface only to pages loaded after it is added.
                addJavascriptInterface(bridge, ToolBridge.INTERFACE)
                // Keeping the WebView on the bridge lets it send replies to the page;
                // releaseBridge clears this reference again.
                bridge.webView = this
                load(this, tool, store, theme)
            }
        },
        update = { webView ->
            // Re-apply the theme without reloading the page.
            webView.evaluateJavascript(theme, null)
        },
    )
}

/** Detaches [bridge] from its WebView, so late replies go nowhere and the page can be released. */
private fun releaseBridge(bridge: ToolBridge) {
    bridge.webView?.removeJavascriptInterface(ToolBridge.INTERFACE)
    bridge.webView = null
}

/** Read the tool document, inject the bridge + theme script, and load it. */
private fun load(webView: WebView, tool: ToolEntry, store: ToolStore, theme: String) {
    // The folder becomes the base URL; the trailing slash makes relative paths resolve inside it
    // rather than in its parent.
    val folder = store.folder(tool.slug)
    // read returns bytes or null, and null shows a short placeholder page asking the user to sync.
    val html = store.read(tool.slug, tool.entry)?.toString(Charsets.UTF_8)
        ?: "<p style='font-family:sans-serif;padding:24px'>Dieses Werkzeug ist noch nicht " +
            "vollständig übertragen — einmal syncen.</p>"
    // For "<html><head>…" the match covers indices 6..11, so replaceRange(12, 12, script) inserts
    // the script right after ">" without removing anything; with no head tag, the script goes in
    // front of the whole document.
    val script = "<script>${ToolBridge.script(tool, theme)}</script>"
    // Insert right after the opening <head> tag, or prepend when there is none.
    val withScript = Regex("<head[^>]*>", RegexOption.IGNORE_CASE).find(html)
        ?.let { match -> html.replaceRange(match.range.last + 1, match.range.last + 1, script) }
        ?: (script + html)
    // Relative paths in the document resolve against the tool folder.
    webView.loadDataWithBaseURL("file://${folder.absolutePath}/", withScript, "text/html", "utf-8", null)
}

/**
 * Theme script for the tool page, built from `DuckDo`: sets the `duckdoo.theme` object,
 * `--dd-*` CSS variables, color-scheme and dispatches the `duckdoo-theme` event.
 */
@Composable
private fun themeScript(): String {
    // toArgb packs alpha into the top byte, and the mask drops it, so 0xFF1A2B3C becomes
    // "#1A2B3C".
    fun hex(c: Color): String = "#%06X".format(c.toArgb() and 0xFFFFFF)

    val fg = hex(DuckDo.textPrimary)
    val accent = hex(DuckDo.accent)
    // The value is inlined as a bare JavaScript boolean literal, true or false.
    val dark = !DuckDo.palette.appearance.isLight
    // The script sets duckdoo.theme only when the bridge script has already defined
    // window.duckdoo, always sets the --dd-* CSS variables and color-scheme, and fires the
    // duckdoo-theme event so a page that is already running can restyle itself on updates.
    return """
    (() => {
      const t = { bg: 'transparent', fg: '$fg', accent: '$accent', font: 'sans-serif', dark: $dark, embedded: false };
      if (window.duckdoo) window.duckdoo.theme = t;
      const r = document.documentElement;
      r.style.setProperty('--dd-bg', t.bg);
      r.style.setProperty('--dd-fg', t.fg);
      r.style.setProperty('--dd-accent', t.accent);
      r.style.setProperty('--dd-font', t.font + ', system-ui');
      r.style.colorScheme = t.dark ? 'dark' : 'light';
      window.dispatchEvent(new CustomEvent('duckdoo-theme', { detail: t }));
    })();
    """.trimIndent()
}
