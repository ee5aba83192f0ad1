/*
 * Barnes-Hut quadtree over the point set built once in init. Each body has weight 1. Every node on
 * a body's insertion path takes on its count and running centre of mass. force walks the tree and
 * treats distant nodes as single bodies. It reads positions from the px/py it is given, but the
 * tree keeps the positions seen at construction.
 */
package de.aldevo.duckdo.mobile.core

import kotlin.math.max
import kotlin.math.min

internal class QuadTree(px: DoubleArray, py: DoubleArray) {
    private class Node(val minX: Double, val minY: Double, val size: Double) {
        var comX = 0.0; var comY = 0.0; var mass = 0.0
        var body = -1
        val children = arrayOfNulls<Node>(4)
        var isLeaf = true
    }
    private val root: Node

    init {
        var lx = Double.POSITIVE_INFINITY; var ly = Double.POSITIVE_INFINITY
        var hx = Double.NEGATIVE_INFINITY; var hy = Double.NEGATIVE_INFINITY
        for (i in px.indices) {
            lx = min(lx, px[i]); ly = min(ly, py[i])
            hx = max(hx, px[i]); hy = max(hy, py[i])
        }
        // The square side is the larger extent, at least 1, plus 1% so points at the maximum stay
        // inside. For x in 0..10 and y in 0..4 the side is 10.1.
        val size = max(hx - lx, hy - ly).coerceAtLeast(1.0) * 1.01
        root = Node(lx, ly, size)
        for (i in px.indices) insert(i, px[i], py[i], root, px, py, 0)
    }

    private fun quadrant(x: Double, y: Double, n: Node): Int {
        val h = n.size / 2
        // Bit 0 marks the upper x half and bit 1 the upper y half. In a node spanning 0..10, the
        // point (7,2) falls in quadrant 1.
        return (if (x >= n.minX + h) 1 else 0) + (if (y >= n.minY + h) 2 else 0)
    }

    private fun child(n: Node, q: Int): Node {
        n.children[q]?.let { return it }
        val h = n.size / 2
        val c = Node(
            n.minX + (if ((q and 1) == 1) h else 0.0),
            n.minY + (if ((q and 2) == 2) h else 0.0), h
        )
        n.children[q] = c
        return c
    }

    private fun insert(i: Int, x: Double, y: Double, n: Node, px: DoubleArray, py: DoubleArray, depth: Int) {
        // Incremental mean: with mass 2 and centre x 4, adding x=10 gives (8+10)/3 = 6.
        n.comX = (n.comX * n.mass + x) / (n.mass + 1)
        n.comY = (n.comY * n.mass + y) / (n.mass + 1)
        n.mass++
        if (n.isLeaf) {
            if (n.body < 0) { n.body = i; return }
            // Past depth 40, extra bodies only raise the leaf's mass and centre and do not replace
            // its body index, which is why force subtracts one for its own leaf.
            if (depth > 40) return  // identische Koordinaten: ohne Tiefenlimit endet das im Rekursions-Tod
            // Aufspalten: den alten Körper tiefer legen
            n.isLeaf = false
            val old = n.body; n.body = -1
            insert(old, px[old], py[old], child(n, quadrant(px[old], py[old], n)), px, py, depth + 1)
        }
        insert(i, x, y, child(n, quadrant(x, y, n)), px, py, depth + 1)
    }

    fun force(i: Int, px: DoubleArray, py: DoubleArray, k: Double, theta: Double, out: DoubleArray) {
        var fx = 0.0; var fy = 0.0
        val stack = ArrayDeque<Node>(); stack.addLast(root)
        val x = px[i]; val y = py[i]
        while (stack.isNotEmpty()) {
            val n = stack.removeLast()
            if (n.mass <= 0) continue
            // A leaf holding only i itself adds no force.
            if (n.isLeaf && n.body == i && n.mass <= 1) continue
            var dx = n.comX - x; var dy = n.comY - y
            // The squared distance is clamped to 1 so very close nodes do not produce huge forces.
            val d2 = max(dx * dx + dy * dy, 1.0)
            // Barnes-Hut: weit entfernte Gruppe als ein Körper behandeln
            if (n.isLeaf || (n.size * n.size / d2) < theta * theta) {
                var m = n.mass
                if (n.isLeaf && n.body == i) m -= 1
                if (m <= 0) continue
                // Übereinanderliegende Knoten: feste Richtung, damit sie auseinanderdriften
                if (dx == 0.0 && dy == 0.0) {
                    dx = 0.001
                    dy = 0.001
                }
                fx += k * m / d2 * dx
                fy += k * m / d2 * dy
            } else {
                for (c in n.children) if (c != null) stack.addLast(c)
            }
        }
        // out needs at least two slots and receives fx and fy.
        out[0] = fx; out[1] = fy
    }
}
