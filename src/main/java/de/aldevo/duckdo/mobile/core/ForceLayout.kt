package de.aldevo.duckdo.mobile.core

import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Force-directed simulation over a node set that survives rebuilds.
 *
 * Examples:
 * ```
 * val layout = ForceLayout()
 * layout.setGraph(listOf("a","b"), listOf("a" to "b"))
 * layout.run(50)
 * layout.position("a")
 * ```
 */
class ForceLayout {
    // Simulation state.
    var ids: List<String> = emptyList()
        private set
    private var px = DoubleArray(0)
    private var py = DoubleArray(0)
    private var vx = DoubleArray(0)
    private var vy = DoubleArray(0)
    private var links: List<Pair<Int, Int>> = emptyList()
    private var degree = IntArray(0)
    private var indexOf: Map<String, Int> = emptyMap()
    private val pinned = HashMap<Int, Vec2>()

    /** Live force configuration. */
    var forces: GraphForces = GraphForces()
    var alpha: Double = 1.0
        private set
    /**
     * Chosen so (1 - alphaDecay)^300 = 0.001: from 1, alpha drops below ALPHA_MIN (0.002) after
     * about 270 ticks.
     */
    private val alphaDecay: Double = 1 - Math.pow(0.001, 1.0 / 300.0)
    private val velocityDecay: Double = 0.4
    var theta: Double = 0.9

    /** Barnes-Hut selection for the committed body-repulsion pass. Null = auto by [BARNES_HUT_THRESHOLD]. */
    var forceBarnesHut: Boolean? = null

    /** Current node world-positions as a new list, index-aligned with [ids]. */
    val positions: List<Vec2>
        get() {
            val out = ArrayList<Vec2>(ids.size)
            for (i in ids.indices) out.add(Vec2(px[i], py[i]))
            return out
        }

    /** Whether the simulation has cooled below the settle threshold. */
    fun isSettled(): Boolean = alpha < ALPHA_MIN

    /** World-position lookup by node id, or null if the id is not in the current graph. */
    fun position(of: String): Vec2? {
        val i = indexOf[of] ?: return null
        return Vec2(px[i], py[i])
    }

    /**
     * (Re)build the node/link set from a new graph, keeping settled positions for nodes that already
     * existed; brand-new nodes are seeded next to their first placed neighbor (or on a golden-angle
     * spiral if they have none).
     */
    fun setGraph(nodes: List<String>, edges: List<Pair<String, String>>, reheat: Double = 0.6) {
        // Capture settled positions for nodes that already existed before rebuild.
        val old = HashMap<String, DoubleArray>()
        // Read before the arrays are reallocated below; velocities carry over too.
        for (i in ids.indices) old[ids[i]] = doubleArrayOf(px[i], py[i], vx[i], vy[i])
        // Pins are keyed by index, so they are carried over by id to the new indices.
        val pins = pinned.mapKeys { ids[it.key] }

        ids = nodes
        val idx = HashMap<String, Int>()
        // With duplicate ids the first index wins; later copies keep an array slot but get no
        // lookup and no links.
        for ((i, id) in nodes.withIndex()) if (!idx.containsKey(id)) idx[id] = i
        indexOf = idx
        pinned.clear()
        for ((id, at) in pins) idx[id]?.let { pinned[it] = at }

        val newLinks = ArrayList<Pair<Int, Int>>()
        for ((from, to) in edges) {
            val a = idx[from]
            val b = idx[to]
            // Edges with unknown endpoints and self-loops are dropped; duplicate edges stay and
            // count twice in degree.
            if (a != null && b != null && a != b) newLinks.add(a to b)
        }
        links = newLinks
        val n = nodes.size
        degree = IntArray(n)
        for ((a, b) in links) {
            degree[a]++
            degree[b]++
        }

        // Allocate arrays.
        px = DoubleArray(n)
        py = DoubleArray(n)
        vx = DoubleArray(n)
        vy = DoubleArray(n)
        val placed = BooleanArray(n)

        // Keep old positions for previously existing nodes.
        for ((i, id) in nodes.withIndex()) {
            val o = old[id] ?: continue
            px[i] = o[0]
            py[i] = o[1]
            vx[i] = o[2]
            vy[i] = o[3]
            placed[i] = true
        }

        val added = placed.count { !it }
        for (i in 0 until n) {
            if (placed[i]) continue
            // Angle in tenth-degree steps; the new node starts 30 units from that neighbor.
            val angle = (hash(nodes[i]) % 3600).toDouble() / 3600 * 2 * Math.PI
            // Nodes seeded earlier in this loop count as placed, so a new node can start beside
            // another new one.
            val neighbor = links.firstOrNull { (a, b) -> (a == i && placed[b]) || (b == i && placed[a]) }
            if (neighbor != null) {
                val m = if (neighbor.first == i) neighbor.second else neighbor.first
                px[i] = px[m] + cos(angle) * 30
                py[i] = py[m] + sin(angle) * 30
            } else {
                // Spiral fallback: r = 10·sqrt(bucket + 0.5)·(n/400 + 0.5); bucket 99 with n = 400
                // gives about 150 units.
                val r = 10 * sqrt(hash(nodes[i]) % 997 + .5) * (n.toDouble() / 400 + .5)
                val a = (hash(nodes[i]) % 997).toDouble() * Math.PI * (3 - sqrt(5.0))
                px[i] = r * cos(a)
                py[i] = r * sin(a)
            }
            placed[i] = true
        }

        // Never lowers alpha: an unchanged node set keeps it, a first build goes to 1.0, anything
        // else to at least [reheat].
        alpha = max(alpha, if (added <= 0 && old.size == n) alpha else if (old.isEmpty()) 1.0 else reheat)
    }

    /** Wake the simulation by raising [alpha] to at least [value]. */
    fun reheat(value: Double = 1.0) {
        alpha = max(alpha, value)
    }

    /**
     * Scale every un-pinned node's offset from the centroid by [factor], clear its velocity and fully
     * reheat. Returns the centroid; a no-op returning `(0,0)` for an empty graph.
     */
    fun collapse(factor: Double): Vec2 {
        val n = ids.size
        if (n == 0) return Vec2.ZERO
        var sx = 0.0
        var sy = 0.0
        for (i in 0 until n) {
            sx += px[i]
            sy += py[i]
        }
        val cx = sx / n
        val cy = sy / n
        for (i in 0 until n) {
            if (i in pinned) continue
            px[i] = cx + (px[i] - cx) * factor
            py[i] = cy + (py[i] - cy) * factor
            vx[i] = 0.0
            vy[i] = 0.0
        }
        alpha = 1.0
        return Vec2(cx, cy)
    }

    /** Pin a node to a world position (tracking the pointer) or release it with null. */
    fun pin(id: String, at: Vec2?) {
        val i = indexOf[id] ?: return
        if (at != null) {
            pinned[i] = at
            px[i] = at.x
            py[i] = at.y
            vx[i] = 0.0
            vy[i] = 0.0
            // Raises alpha to at least 0.3 so the rest of the graph responds to the dragged node.
            alpha = max(alpha, .3)
        } else {
            pinned.remove(i)
        }
    }

    /** Advance one tick: apply config Forces, decay velocity, integrate, and hold pinned nodes fixed. */
    fun step() {
        val n = ids.size
        if (n == 0) return
        alpha += (0 - alpha) * alphaDecay

        val linkStr = forces.link
        if (linkStr > 0) {
            for ((a, b) in links) {
                var dx = px[b] + vx[b] - px[a] - vx[a]
                var dy = py[b] + vy[b] - py[a] - vy[a]
                // A zero length would divide 0 by 0 below; the jitter gives a small nonzero
                // separation.
                if (dx == 0.0 && dy == 0.0) {
                    val j = jitter(a, b)
                    dx = j.x
                    dy = j.y
                }
                val len = sqrt(dx * dx + dy * dy)
                // Positive when stretched past linkDistance, pulling the ends together; strength
                // is divided by the smaller degree.
                val l = (len - forces.linkDistance) / len * alpha * linkStr / max(1, min(degree[a], degree[b]))
                // The lower-degree end moves more: degrees 1 and 3 give bias 0.25, so b takes 25%
                // of the correction and a 75%.
                val bias = degree[a].toDouble() / (degree[a] + degree[b])
                vx[b] -= dx * l * bias
                vy[b] -= dy * l * bias
                vx[a] += dx * l * (1 - bias)
                vy[a] += dy * l * (1 - bias)
            }
        }

        if (forces.repel > 0) {
            val k = -forces.repel * 30 * alpha
            // Auto-select Barnes-Hut by size; null = heuristic on node-count threshold.
            val useBarnes: Boolean = forceBarnesHut ?: (n >= BARNES_HUT_THRESHOLD)
            if (useBarnes) {
                val tree = QuadTree(px, py)
                val f = DoubleArray(2)
                for (i in 0 until n) {
                    tree.force(i, px, py, k, theta, f)
                    vx[i] += f[0]
                    vy[i] += f[1]
                }
            } else {
                for (i in 0 until n) {
                    for (j in i + 1 until n) {
                        var dx = px[j] - px[i]
                        var dy = py[j] - py[i]
                        if (dx == 0.0 && dy == 0.0) {
                            val jt = jitter(i, j)
                            dx = jt.x
                            dy = jt.y
                        }
                        // Squared distance is floored at 1 so near-coincident pairs cannot produce
                        // huge kicks; the force falls off as k/distance.
                        val l = max(dx * dx + dy * dy, 1.0)
                        val fx = k / l * dx
                        val fy = k / l * dy
                        vx[i] += fx
                        vy[i] += fy
                        vx[j] -= fx
                        vy[j] -= fy
                    }
                }
            }
        }

        if (forces.center > 0) {
            // Pulls toward the origin (0,0), not the centroid, in proportion to distance.
            val s = forces.center * .1 * alpha
            for (i in 0 until n) {
                vx[i] -= px[i] * s
                vy[i] -= py[i] * s
            }
        }

        for (i in 0 until n) {
            // Pinned nodes are reset after all forces, so nothing above can move them.
            val p = pinned[i]
            if (p != null) {
                px[i] = p.x
                py[i] = p.y
                vx[i] = 0.0
                vy[i] = 0.0
            } else {
                vx[i] *= (1 - velocityDecay)
                vy[i] *= (1 - velocityDecay)
                px[i] += vx[i]
                py[i] += vy[i]
            }
        }
    }

    /** Run the simulation for [steps] ticks. */
    fun run(steps: Int) {
        for (s in 0 until steps) step()
    }

    // Tiny deterministic offset for coincident points, derived from the index pair.
    private fun jitter(a: Int, b: Int): Vec2 {
        // h lies in [0, 96/97], giving offsets of roughly 0.0001 to 0.0011 on both axes, never
        // zero.
        val h = ((a * 31 + b) % 97).toDouble() / 97
        return Vec2((0.1 + h) * 0.001, (1.1 - h) * 0.001)
    }

    companion object {
        const val BARNES_HUT_THRESHOLD: Int = 300
        const val ALPHA_MIN: Double = 0.002

        // 64-bit FNV-1a over the UTF-8 bytes, reduced (unsigned) below Long.MAX_VALUE; seeds
        // deterministic start positions for new nodes.
        internal fun hash(s: String): Long {
            var h = 1469598103934665603L
            for (b in s.toByteArray()) h = (h xor (b.toLong() and 0xff)) * 1099511628211L
            // Reducing mod Long.MAX_VALUE keeps the result non-negative, so the % 3600 and % 997
            // buckets stay in range.
            return (h.toULong() % Long.MAX_VALUE.toULong()).toLong()
        }
    }
}
