package de.aldevo.duckdo.mobile.ui

// ─── Bottom bar tabs ──────────────────────────────────────────────────────────

enum class BottomTab { HOME, SETTINGS }
