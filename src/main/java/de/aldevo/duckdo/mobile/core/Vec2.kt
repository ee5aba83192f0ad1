package de.aldevo.duckdo.mobile.core

/** A point in layout space. */
data class Vec2(val x: Double, val y: Double) {
    companion object {
        val ZERO = Vec2(0.0, 0.0)
    }
}
