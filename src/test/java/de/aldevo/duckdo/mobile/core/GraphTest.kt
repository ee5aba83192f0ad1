/*
 * Builds one small NoteIndex and checks NoteGraph and ForceLayout against it: resolved and
 * unresolved links, tag nodes, filters, the neighbourhood around a note, and the layout's settling
 * and position keeping.
 */
package de.aldevo.duckdo.mobile.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The graph screen's model: nodes and edges from the index, the local view, the layout. */
class GraphTest {

    /**
     * Links are written with titles in other letter case; b links itself and a names a note that
     * does not exist.
     */
    private val index = NoteIndex.build(
        listOf(
            NoteSource("zettel/a", "A", NoteKind.PROJECT, "[[B]] [[Nirgends]] #t"),
            NoteSource("zettel/b", "B", NoteKind.PROJECT, "[[C]]\n[[B]]"),
            NoteSource("zettel/c", "C", NoteKind.PROJECT, ""),
            NoteSource("daily/2026-07-10", "Heute", NoteKind.DAILY, "[[A]]"),
        ),
    )

    @Test
    fun buildLinksResolvedTargetsAndFiltersKindsTagsAndOrphans() {
        val all = NoteGraph.build(index, filter = GraphFilter(showTags = true))
        // [[B]] resolves to zettel/b, the missing target becomes the lower-cased
        // unresolved:nirgends, #t becomes tag:t, and b's link to itself gives no edge.
        assertEquals(
            listOf("zettel/a" to "zettel/b", "zettel/a" to "unresolved:nirgends", "zettel/a" to "tag:t", "zettel/b" to "zettel/c", "daily/2026-07-10" to "zettel/a"),
            all.edges.map { it.from to it.to },
        )
        val plain = NoteGraph.build(index, filter = GraphFilter(showUnresolved = false, showDaily = false, showOrphans = false, search = "#t"))
        // With tags, dead links, daily notes and orphans all hidden, the search #t leaves no node
        // at all.
        assertEquals(emptyList<GraphNode>(), plain.nodes)
        // With orphans still shown, the three project notes remain even though c links nowhere.
        assertEquals(listOf("zettel/a", "zettel/b", "zettel/c"), NoteGraph.build(index, filter = GraphFilter(showUnresolved = false, showDaily = false)).nodes.map { it.id })
    }

    @Test
    fun localKeepsNodesWithinTheDepth() {
        val graph = NoteGraph.build(index, filter = GraphFilter(showUnresolved = false))
        // Depth 1 around b reaches a, which links in, and c, which b links to.
        assertEquals(setOf("zettel/b", "zettel/a", "zettel/c"), graph.local("zettel/b", 1).nodes.map { it.id }.toSet())
        // Depth 3 from c runs c, b, a and the daily note, 4 nodes.
        assertEquals(4, graph.local("zettel/c", 3).nodes.size)
        assertEquals(NoteGraph.empty, graph.local("zettel/none", 1))
    }

    @Test
    fun layoutSettlesAndKeepsKnownNodes() {
        val layout = ForceLayout()
        layout.setGraph(listOf("a", "b", "c"), listOf("a" to "b"))
        layout.run(400)
        assertTrue(layout.isSettled())
        val b = layout.position("b")
        layout.setGraph(listOf("a", "b", "d"), listOf("a" to "b", "b" to "d"))
        // setGraph keeps positions for nodes still present and drops c, which is gone.
        assertEquals(b, layout.position("b"))
        assertNull(layout.position("c"))
    }

    @Test
    fun barnesHutRepulsionSeparatesAManyNodeGraphLikeTheExactSum() {
        val ids = (0 until 40).map { "n$it" }
        val ring = ids.indices.map { ids[it] to ids[(it + 1) % ids.size] }
        val spread = listOf(true, false).map { barnesHut ->
            ForceLayout().apply { forceBarnesHut = barnesHut; setGraph(ids, ring); run(300) }
                .positions.let { p -> p.maxOf { it.x } - p.minOf { it.x } }
        }
        // Each spread is the maximum x minus the minimum x after 300 steps; the Barnes-Hut run
        // must land within 10 % of the exact sum's.
        assertEquals(spread[1], spread[0], spread[1] * 0.1)
    }
}
