package de.aldevo.duckdo.mobile.core

/**
 * The vault's note graph: one node per note, plus dangling link targets and tags as the filter allows.
 *
 * A `[[link]]` that reaches no note becomes an `unresolved:` node. Edges dedupe (a link is keyed
 * directed, tag and structure edges symmetric, so several linking lines collapse to one edge);
 * self links drop. Structure edges are added only when the filter shows structure.
 */
data class NoteGraph(
    val nodes: List<GraphNode>,
    val edges: List<GraphEdge>,
) {
    /**
     * The subgraph of nodes within [depth] hops (at least one) of [around]. [incoming]/[outgoing] pick which
     * link directions are followed; without [neighborLinks] only edges between adjacent hop levels stay.
     * Empty when [around] isn't a node.
     */
    fun local(
        around: String,
        depth: Int,
        incoming: Boolean = true,
        outgoing: Boolean = true,
        neighborLinks: Boolean = true,
    ): NoteGraph {
        // Returning early keeps an unknown id from yielding a graph that holds only orphan edges
        // or nothing useful.
        if (nodes.none { it.id == around }) return empty
        val adjacent = HashMap<String, MutableList<String>>()
        for (edge in edges) {
            // Tag and structure edges are always walked both ways; a link is walked from source to
            // target only when outgoing is on.
            if (edge.kind != GraphEdge.Kind.LINK || outgoing) {
                adjacent.getOrPut(edge.from) { mutableListOf() }.add(edge.to)
            }
            if (edge.kind != GraphEdge.Kind.LINK || incoming) {
                adjacent.getOrPut(edge.to) { mutableListOf() }.add(edge.from)
            }
        }
        // The level map doubles as the visited set, so each node keeps the hop count of its first,
        // shortest reach.
        val level = hashMapOf(around to 0)
        var frontier = listOf(around)
        var d = 1
        // A depth of zero or below still shows direct neighbours.
        val maxDepth = maxOf(1, depth)
        while (true) {
            val next = mutableListOf<String>()
            for (id in frontier) {
                for (other in adjacent[id].orEmpty()) {
                    if (other !in level) {
                        level[other] = d
                        next.add(other)
                    }
                }
            }
            frontier = next
            // With depth 2 this expands twice: neighbours get level 1, their neighbours level 2.
            if (frontier.isEmpty() || d == maxDepth) break
            d++
        }
        // An edge stays only if both ends were reached; an edge the walk skipped by direction can
        // still stay this way.
        val kept = edges.filter { edge ->
            val a = level[edge.from] ?: return@filter false
            val b = level[edge.to] ?: return@filter false
            // Without neighborLinks, edges between nodes of the same level are dropped, such as
            // two neighbours linking each other.
            neighborLinks || kotlin.math.abs(a - b) == 1
        }
        // Degrees are recounted on the kept edges, so they describe the subgraph, not the whole
        // vault.
        val degree = HashMap<String, Int>()
        for (edge in kept) {
            degree[edge.from] = (degree[edge.from] ?: 0) + 1
            degree[edge.to] = (degree[edge.to] ?: 0) + 1
        }
        val localNodes = nodes.filter { it.id in level }.map { it.copy(degree = degree[it.id] ?: 0) }
        return NoteGraph(localNodes, kept)
    }

    companion object {
        val empty = NoteGraph(emptyList(), emptyList())

        /** A tag node's id, on the tag's normalised key. */
        fun tagId(name: String): String = "tag:${WikiLinks.key(name)}"

        /** A dangling link target's id, on its normalised key. */
        fun unresolvedId(target: String): String = "unresolved:${WikiLinks.key(target)}"

        /** Lift the graph from the built [index], filtered by [filter]; [structure] holds (child, parent) pairs. */
        fun build(
            index: NoteIndex,
            structure: List<Pair<String, String>> = emptyList(),
            filter: GraphFilter = GraphFilter(),
        ): NoteGraph {
            val nodes = HashMap<String, GraphNode>()
            val order = mutableListOf<String>()
            var edges = mutableListOf<GraphEdge>()
            val edgeKeys = HashSet<String>()
            val noteTags = HashMap<String, MutableList<String>>()
            // The first node added under an id wins, and order keeps first-seen order for stable
            // output.
            fun addNode(node: GraphNode) {
                if (nodes.containsKey(node.id)) return
                nodes[node.id] = node
                order.add(node.id)
            }
            fun addEdge(from: String, to: String, kind: GraphEdge.Kind) {
                if (from == to) return
                // Links are directed; tag and structure edges stay symmetric.
                val key = when (kind) {
                    // A to B and B to A stay two links, but a tag edge keyed by min and max
                    // collapses both directions into one.
                    GraphEdge.Kind.LINK -> "${kind.raw}|$from|$to"
                    else -> "${kind.raw}|${minOf(from, to)}|${maxOf(from, to)}"
                }
                if (!edgeKeys.add(key)) return
                edges.add(GraphEdge(from, to, kind))
            }

            for (note in index.notes) {
                // Property tags come first; inline tags follow once each, in first-seen order.
                val tags = note.propertyTags.toMutableList()
                for ((_, line) in note.linkLines) {
                    // Lines without a # cannot hold a tag, so the parse is skipped.
                    if ('#' !in line) continue
                    for (tag in WikiLinks.tags(line)) if (tag.name !in tags) tags.add(tag.name)
                }
                noteTags[note.id] = tags
                addNode(GraphNode(note.id, note.title, GraphNode.Kind.Note(note.source.kind), note.source.path, tags))
            }

            for (note in index.notes) {
                for ((_, line) in note.linkLines) {
                    if ("[[" !in line) continue
                    for (link in WikiLinks.links(line)) {
                        val target = index.resolve(link.target)
                        if (target != null) addEdge(note.id, target.id, GraphEdge.Kind.LINK)
                        else if (filter.showUnresolved) {
                            val id = unresolvedId(link.target)
                            addNode(GraphNode(id, WikiLinks.trimSpaces(link.target), GraphNode.Kind.Unresolved))
                            addEdge(note.id, id, GraphEdge.Kind.LINK)
                        }
                    }
                }
                if (filter.showTags) for (tag in noteTags[note.id].orEmpty()) {
                    val id = tagId(tag)
                    addNode(GraphNode(id, "#$tag", GraphNode.Kind.Tag))
                    addEdge(note.id, id, GraphEdge.Kind.TAG)
                }
            }

            if (filter.showStructure) {
                for ((child, parent) in structure) {
                    // Pairs naming a node that isn't in the graph are skipped.
                    if (child in nodes && parent in nodes) addEdge(child, parent, GraphEdge.Kind.STRUCTURE)
                }
            }

            var keep = order.toMutableSet()
            // Drop daily notes and files the filter hides, keyed on the note's kind.
            for (id in order) {
                // Only note nodes are filtered by kind; tag and unresolved nodes pass through.
                val noteKind = (nodes[id]?.kind as? GraphNode.Kind.Note)?.kind ?: continue
                if (noteKind == NoteKind.DAILY && !filter.showDaily) keep.remove(id)
                if (noteKind == NoteKind.FILE && !filter.showFiles) keep.remove(id)
            }
            val query = WikiLinks.trimSpaces(filter.search)
            if (query.isNotEmpty()) keep = keep.filter { id -> nodes[id]?.let { matches(it, query) } == true }.toMutableSet()
            // Edges touching hidden nodes go before degrees are counted, so hidden neighbours
            // don't keep a node from being an orphan.
            edges = edges.filter { it.from in keep && it.to in keep }.toMutableList()
            val degree = HashMap<String, Int>()
            for (edge in edges) {
                degree[edge.from] = (degree[edge.from] ?: 0) + 1
                degree[edge.to] = (degree[edge.to] ?: 0) + 1
            }
            // Every kept edge has ends of degree one or more, so dropping orphans leaves no edge
            // dangling.
            if (!filter.showOrphans) keep = keep.filter { (degree[it] ?: 0) > 0 }.toMutableSet()

            val result = order.filter { it in keep }.mapNotNull { id ->
                nodes[id]?.copy(degree = degree[id] ?: 0)
            }
            return NoteGraph(result, edges)
        }

        /** Matches a node against a free-text query; every whitespace-separated term must match. */
        fun matches(node: GraphNode, query: String): Boolean {
            // Unicode separators split terms too, and a blank query matches every node.
            val terms = query.split(Regex("[\\s\\p{Z}]+")).filter { it.isNotEmpty() }
            if (terms.isEmpty()) return true
            return terms.all { term ->
                when {
                    // A bare # is matched as plain text. For notes, #proj matches proj and proj/a
                    // but not project.
                    term.startsWith("#") && term.length > 1 -> {
                        val name = WikiLinks.key(term.drop(1))
                        if (node.kind == GraphNode.Kind.Tag) WikiLinks.key(node.title.drop(1)).startsWith(name)
                        else node.tags.any { WikiLinks.key(it).let { t -> t == name || t.startsWith("$name/") } }
                    }
                    // The prefix is case-insensitive; path: with nothing after it matches no node.
                    term.lowercase().startsWith("path:") -> {
                        val fragment = term.drop(5)
                        fragment.isNotEmpty() && node.path?.let { TextFold.contains(it, fragment) } == true
                    }
                    else -> TextFold.contains(node.title, term) || node.path?.let { TextFold.contains(it, term) } == true
                }
            }
        }

        /** The index of the first of [groups] whose non-blank query matches the node, or null — defined order wins on overlap. */
        fun groupIndex(node: GraphNode, groups: List<GraphGroup>): Int? =
            groups.indexOfFirst { WikiLinks.trimSpaces(it.query).isNotEmpty() && matches(node, it.query) }.takeIf { it >= 0 }
    }
}
