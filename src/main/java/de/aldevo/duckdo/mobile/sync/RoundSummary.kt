package de.aldevo.duckdo.mobile.sync

/** Outcome of one sync round, for the UI to summarize. */
data class RoundSummary(
    val pulled: Int,
    val pushed: Int,
    val conflicts: Int,
    val skipped: List<String>,
    val assetsSent: Int = 0,
    val assetsReceived: Int = 0,
)
