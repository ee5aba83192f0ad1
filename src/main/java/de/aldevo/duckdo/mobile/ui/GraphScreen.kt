/*
 * Renders a note graph as an interactive canvas. It builds a filtered graph from the view model's
 * index, optionally narrowed to the focus note's neighbourhood, hands its ids and edges to a
 * ForceLayout, and steps that layout once per frame in a LaunchedEffect until it settles. Until
 * the user pans or pinches, each step refits scale and pan to the layout's bounding box; the first
 * gesture sets userMoved and leaves the camera to the gestures. Drawing and tap hit-testing both
 * map layout coordinates through screenPosition, and filter chips flip saved flags that key the
 * graph, so each toggle rebuilds graph, layout and camera together.
 */
package de.aldevo.duckdo.mobile.ui

import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.aldevo.duckdo.mobile.core.ForceLayout
import de.aldevo.duckdo.mobile.core.GraphEdge
import de.aldevo.duckdo.mobile.core.GraphFilter
import de.aldevo.duckdo.mobile.core.GraphNode
import de.aldevo.duckdo.mobile.core.NoteGraph
import de.aldevo.duckdo.mobile.core.NoteKind
import de.aldevo.duckdo.mobile.core.NoteSources
import de.aldevo.duckdo.mobile.ui.theme.DuckDo
import kotlin.math.min
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * Der Graph — Kräfte-Layout, Pan & Pinch-Zoom,
 * Tap-Node öffnet die Notiz, Filter für Tags / Unverknüpftes / Tote Links / Universum.
 */
@Composable
fun GraphScreen(
    vm: AppViewModel,
    state: UiState,
    focus: String?,
    onOpen: (String) -> Unit,
    onSearch: (String) -> Unit,
    onBack: () -> Unit,
) {
    // These flags go into GraphFilter and are keys of the graph memo below; being saveable, they
    // survive configuration changes.
    var showTags by rememberSaveable { mutableStateOf(false) }
    var showDaily by rememberSaveable { mutableStateOf(true) }
    var showOrphans by rememberSaveable { mutableStateOf(true) }
    var showUnresolved by rememberSaveable { mutableStateOf(true) }
    // Universum standardmäßig im dunklen Erscheinungsbild.
    var cosmos by rememberSaveable { mutableStateOf(!DuckDo.palette.appearance.isLight) }
    // Mehrstufige Nachbarschaft: 0 = ganzer Graph, 1…3 = Schritte rund um den Fokus.
    var depth by rememberSaveable { mutableIntStateOf(if (focus != null) 1 else 0) }

    // vm.index is not a key itself, so indexVersion is what signals that the index changed and the
    // graph must be rebuilt.
    val graph = remember(state.indexVersion, showTags, showDaily, showOrphans, showUnresolved, depth, focus) {
        val filter = GraphFilter(
            showTags = showTags,
            showUnresolved = showUnresolved,
            showOrphans = showOrphans,
            showDaily = showDaily,
        )
        val full = NoteGraph.build(vm.index, NoteSources.structure(vm.index.notes.map { it.id }), filter)
        // local(focus, depth) is used only with a focus and depth above 0; depth 0, or no focus,
        // shows the whole filtered graph.
        if (focus != null && depth > 0) full.local(focus, depth) else full
    }

    // Layout wird für jeden neuen Graphen neu aufgebaut.
    val layout = remember(graph) { ForceLayout().apply {
        // The layout only receives node ids and from/to pairs, so edge kinds play no part in
        // positioning.
        setGraph(graph.nodes.map { it.id }, graph.edges.map { it.from to it.to })
    } }
    // The Canvas draw block reads this counter, so each increment makes it redraw with the newest
    // positions.
    var frame by remember { mutableIntStateOf(0) } // Tick, um das Neuzeichnen auszulösen

    // Kamera: folgt dem laufenden Layout, bis der Nutzer selbst navigiert/zoomt.
    var scale by remember(graph) { mutableFloatStateOf(1f) }
    // Keyed on graph like scale, so every rebuilt graph starts with a fresh camera and auto-fit
    // turned back on.
    var pan by remember(graph) { mutableStateOf(Offset.Zero) }
    // Once true, the effect below stops overwriting scale and pan for the current graph.
    var userMoved by remember(graph) { mutableStateOf(false) }
    // Not keyed on graph; it stays zero until onSizeChanged first reports the canvas, and auto-fit
    // waits for that.
    var canvasSize by remember { mutableStateOf(Size.Zero) }

    // Keyed on layout, so a new graph cancels the old loop and starts stepping the new layout.
    LaunchedEffect(layout) {
        // Läuft nur, bis das Layout konvergiert.
        if (layout.isSettled()) return@LaunchedEffect
        withFrameNanos { }
        while (true) {
            // One run(2) call per loop pass, and the loop waits for the next frame after each
            // pass, so the layout moves at frame rate.
            layout.run(2)
            if (!userMoved && canvasSize.width > 0) {
                val pos = layout.positions
                if (pos.isNotEmpty()) {
                    // Worked fit: canvas 1000×800, x from -200 to 300, y from -100 to 100 gives w
                    // 500 and h 200; 800/500 = 1.6 and 600/200 = 3.0, so scale 1.6, and pan (-80,
                    // 0) puts the box centre (50, 0) at the canvas centre.
                    val minX = pos.minOf { it.x }; val maxX = pos.maxOf { it.x }
                    val minY = pos.minOf { it.y }; val maxY = pos.maxOf { it.y }
                    // The floor of 1 prevents division by zero when all nodes share an x or y, as
                    // with a single node.
                    val w = (maxX - minX).coerceAtLeast(1.0).toFloat()
                    val h = (maxY - minY).coerceAtLeast(1.0).toFloat()
                    // Auto-fit is capped at 3, below the pinch cap of 5, and leaves 20% and 25%
                    // margins.
                    scale = min(canvasSize.width * 0.8f / w, canvasSize.height * 0.75f / h).coerceIn(0.2f, 3f)
                    pan = Offset(-((minX + maxX) / 2).toFloat() * scale, -((minY + maxY) / 2).toFloat() * scale)
                }
            }
            // This also runs on the last pass before the break, so the settled positions get
            // drawn.
            frame++
            if (layout.isSettled()) break
            withFrameNanos { }
        }
    }

    val map = remember(graph) { graph.nodes.associateBy { it.id } }
    val accent = DuckDo.accent
    val ink = DuckDo.textPrimary
    // In cosmos mode the background is a fixed dark colour whatever the theme.
    val bg = if (cosmos) Color(0xFF07081A) else DuckDo.background
    // Deterministische Sternwolke für das Universum.
    val stars = remember {
        // Each star uses seeded Random instances, so positions and brightness repeat on every run;
        // x and y are fractions from 0 to 1, scaled by the canvas size at draw time.
        List(140) { i ->
            Offset(Random(i).nextFloat(), Random(i * 31 + 7).nextFloat()) to Random(i * 13).nextFloat()
        }
    }

    Column(Modifier.fillMaxSize().background(bg)) {
        // Kopf
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("‹ Zurück", Modifier.clickable(onClick = onBack).padding(8.dp), color = accent)
            Spacer(Modifier.weight(1f))
            // Falls back to the raw focus id when the index has no note with that id.
            Text(
                focus?.let { "Um " + (vm.index.note(it)?.title ?: it) } ?: "Graph",
                color = if (cosmos) Color.White else ink,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
            Spacer(Modifier.weight(1f))
            // Counts the nodes of the current filtered, possibly local, graph.
            Text(
                "${graph.nodes.size}",
                Modifier.padding(8.dp),
                color = if (cosmos) Color.White.copy(0.6f) else DuckDo.textTertiary,
                fontSize = 13.sp,
            )
        }
        // Filter
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Depth chips appear only with a focus, because depth has no effect on the graph
            // without one.
            if (focus != null) {
                FilterChip("Ganzer Graph", depth == 0, cosmos) { depth = 0 }
                for (d in 1..3) FilterChip("Tiefe $d", depth == d, cosmos) { depth = d }
            }
            FilterChip("Tags", showTags, cosmos) { showTags = !showTags }
            FilterChip("Tagesnotizen", showDaily, cosmos) { showDaily = !showDaily }
            FilterChip("Unverknüpfte", showOrphans, cosmos) { showOrphans = !showOrphans }
            FilterChip("Tote Links", showUnresolved, cosmos) { showUnresolved = !showUnresolved }
            // cosmos is passed as both the on state and the styling flag, so this chip is
            // highlighted exactly when the cosmos look is active.
            FilterChip("Universum", cosmos, cosmos) { cosmos = !cosmos }
        }
        // Canvas
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            Canvas(
                Modifier
                    .fillMaxSize()
                    .onSizeChanged { canvasSize = Size(it.width.toFloat(), it.height.toFloat()) }
                    .pointerInput(graph) {
                        // Zoom multiplies scale within 0.2 to 5, and pan adds the raw pixel
                        // change; both take effect on the next draw.
                        detectTransformGestures { _, panChange, zoom, _ ->
                            userMoved = true
                            scale = (scale * zoom).coerceIn(0.2f, 5f)
                            pan += panChange
                        }
                    }
                    .pointerInput(graph) {
                        // Keyed on the graph only: scale and pan are state read when the tap lands,
                        // so a camera that auto-fit moves every frame does not drop a pending tap.
                        detectTapGestures { tap ->
                            // Suche den nächsten Node im Umkreis von 36dp.
                            val center = Offset(size.width / 2f, size.height / 2f)
                            // Picks the node closest on screen to the tap; nodes without a layout
                            // position score Float.MAX_VALUE, and an empty graph ends the handler.
                            val nearest = graph.nodes.minByOrNull { node ->
                                val screen = screenPosition(layout, center, pan, scale, node.id) ?: return@minByOrNull Float.MAX_VALUE
                                (screen - tap).getDistance()
                            } ?: return@detectTapGestures
                            val p = layout.position(nearest.id) ?: return@detectTapGestures
                            val screen = center + pan + Offset(p.x.toFloat() * scale, p.y.toFloat() * scale)
                            val d = (screen - tap).getDistance()
                            // Taps more than 36dp from the nearest node do nothing; at density 3
                            // that is 108 pixels.
                            if (d <= 36.dp.toPx()) {
                                when (nearest.kind) {
                                    is GraphNode.Kind.Note -> onOpen(nearest.id)
                                    // The leading '#' is stripped and added again, so the query is
                                    // '#name' whether or not the title already had one.
                                    GraphNode.Kind.Tag -> onSearch("#${nearest.title.removePrefix("#")}")
                                    // A dead link has no note to open, so its title is searched as
                                    // plain text.
                                    GraphNode.Kind.Unresolved -> onSearch(nearest.title)
                                }
                            }
                        }
                    },
            ) {
                // Liest frame, damit jeder Layout-Schritt neu gezeichnet wird.
                frame
                // Layout origin (0, 0) appears at the canvas centre plus pan.
                val center = Offset(size.width / 2f, size.height / 2f)

                // Universum: Sterne an festen Positionen.
                if (cosmos) {
                    // Stars are drawn first so edges and nodes cover them; twinkle from 0 to 1
                    // gives alpha 0.15 to 0.65 and radius 0.6 to 2.0 pixels.
                    stars.forEach { (pos, twinkle) ->
                        drawCircle(
                            Color.White.copy(alpha = 0.15f + twinkle * 0.5f),
                            radius = 0.6f + twinkle * 1.4f,
                            center = Offset(pos.x * size.width, pos.y * size.height),
                        )
                    }
                }

                // Kanten — im Universum dezentes Weiß, im normalen Theme die Textfarbe.
                graph.edges.forEach { e ->
                    val from = screenPosition(layout, center, pan, scale, e.from) ?: return@forEach
                    // An edge is skipped if either endpoint has no layout position.
                    val to = screenPosition(layout, center, pan, scale, e.to) ?: return@forEach
                    val base = if (cosmos) Color.White else ink
                    // Link edges are drawn most visibly, tag edges most faintly.
                    val alpha = when (e.kind) {
                        GraphEdge.Kind.LINK -> 0.28f
                        GraphEdge.Kind.STRUCTURE -> 0.18f
                        GraphEdge.Kind.TAG -> 0.12f
                    }
                    // Stroke width is in pixels and does not grow with zoom.
                    drawLine(base.copy(alpha = alpha), from, to, strokeWidth = 1.2f)
                }

                // Labels
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    // The native Paint works in pixels, so 11sp is converted with the current
                    // density.
                    textSize = 11.sp.toPx()
                    textAlign = Paint.Align.CENTER
                    // android.graphics.Paint takes a packed ARGB int, hence toArgbCompat.
                    color = (if (cosmos) Color.White.copy(alpha = 0.85f) else ink.copy(alpha = 0.8f)).toArgbCompat()
                }
                graph.nodes.forEach { n ->
                    val p = screenPosition(layout, center, pan, scale, n.id) ?: return@forEach
                    // Worked size: degree 4 gives 6 + 2×3 = 12dp; at scale 2 the factor is clamped
                    // to 1.4, giving 16.8dp, so zoom changes node size only within 0.6× to 1.4×.
                    val radius = (6.dp.toPx() + sqrt(n.degree.toFloat()) * 3.dp.toPx()) * scale.coerceIn(0.6f, 1.4f)
                    val base = nodeColor(n, accent, ink, focus)
                    if (cosmos) {
                        // Weiche Leuchthülle — der Stern-Look des Universums.
                        drawCircle(
                            brush = Brush.radialGradient(
                                colors = listOf(base.copy(alpha = 0.55f), Color.Transparent),
                                center = p, radius = radius * 3.0f,
                            ),
                            radius = radius * 3.0f, center = p,
                        )
                    }
                    // The solid disc is drawn after the glow so it sits on top.
                    drawCircle(base, radius = radius, center = p)
                    // Fokus-Ring
                    if (n.id == focus) drawCircle(accent, radius = radius + 4f, center = p, style = Stroke(width = 2f))
                    // Label nur bei ausreichendem Zoom, hohem Degree oder für den Fokus
                    if (scale > 0.5f || n.degree >= 4 || n.id == focus) {
                        // Text is centred on the node horizontally, with its baseline 13sp below
                        // the disc edge; titles are cut to 28 characters.
                        drawContext.canvas.nativeCanvas.drawText(
                            n.title.take(28),
                            p.x,
                            p.y + radius + 13.sp.toPx(),
                            paint,
                        )
                    }
                }
            }
            // Overlays a hint when the filters leave no nodes.
            if (graph.nodes.isEmpty()) {
                Text(
                    "Noch keine Verbindungen — [[Links]] zwischen Notizen setzen.",
                    Modifier.align(Alignment.Center).padding(24.dp),
                    color = DuckDo.textTertiary,
                )
            }
        }
    }
}

/**
 * Scales layout coordinates, then shifts them by canvas centre and pan; returns null when the
 * layout has no position for the id, and callers then skip that node or edge.
 */
private fun screenPosition(
    layout: ForceLayout,
    center: Offset,
    pan: Offset,
    scale: Float,
    id: String,
): Offset? {
    val p = layout.position(id) ?: return null
    return center + pan + Offset(p.x.toFloat() * scale, p.y.toFloat() * scale)
}

/**
 * Each channel from 0 to 1 is scaled to 0..255 and truncated, so alpha 0.85 becomes 216; a top
 * alpha bit makes the Int negative, which is the usual ARGB form.
 */
private fun Color.toArgbCompat(): Int {
    val a = (alpha * 255).toInt()
    val r = (red * 255).toInt()
    val g = (green * 255).toInt()
    val b = (blue * 255).toInt()
    return (a shl 24) or (r shl 16) or (g shl 8) or b
}

/**
 * Daily notes and tags get fixed colours; other kinds are shaded from ink or accent, and any kind
 * not listed falls back to ink.
 */
private fun nodeColor(node: GraphNode, accent: Color, ink: Color, focus: String?): Color = when (val kind = node.kind) {
    is GraphNode.Kind.Note -> when (kind.kind) {
        NoteKind.DAILY -> Color(0xFF3B82F6)
        // A project note is highlighted with the accent only when it is the focus.
        NoteKind.PROJECT -> if (node.id == focus) accent else ink.copy(alpha = 0.85f)
        NoteKind.PAGE -> accent
        NoteKind.SUBPAGE -> ink.copy(alpha = 0.55f)
        NoteKind.FILE -> ink.copy(alpha = 0.4f)
    }
    GraphNode.Kind.Tag -> Color(0xFF34C759)
    GraphNode.Kind.Unresolved -> ink.copy(alpha = 0.25f)
    else -> ink
}

/**
 * A pill-shaped text toggle: the background reflects on/off and cosmos, and the text turns white
 * or accent and semibold when on, otherwise 70% alpha.
 */
@Composable
private fun FilterChip(label: String, on: Boolean, cosmos: Boolean, onClick: () -> Unit) {
    val fg = if (cosmos) Color.White else DuckDo.textSecondary
    Text(
        label,
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(
                when {
                    // Order matters here: the combined case must precede the plain on case, or
                    // cosmos chips that are on would get the accent tint.
                    on && cosmos -> Color.White.copy(alpha = 0.16f)
                    on -> DuckDo.accent.copy(alpha = 0.12f)
                    cosmos -> Color.White.copy(alpha = 0.06f)
                    else -> DuckDo.ink(0.05f)
                },
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = if (on) (if (cosmos) Color.White else DuckDo.accent) else fg.copy(alpha = 0.7f),
        fontSize = 13.sp,
        fontWeight = if (on) FontWeight.SemiBold else FontWeight.Normal,
    )
}
