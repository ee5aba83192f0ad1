package de.aldevo.duckdo.mobile.core

/** Ein Tag mit Vorkommenszahl. */
data class TagCount(val name: String, val count: Int)
