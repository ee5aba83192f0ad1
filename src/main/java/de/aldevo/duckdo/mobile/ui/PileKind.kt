package de.aldevo.duckdo.mobile.ui

/**
 * Which kind of note pile a row belongs to.
 */
enum class PileKind { PAGE_PRIVATE, PAGE_WORK, PROJECT, DAILY }
