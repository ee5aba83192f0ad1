/*
 * Serializable pair of an id string and a hash string, used as elements of CommitRequest notes.
 */
package de.aldevo.duckdo.mobile.sync

import kotlinx.serialization.Serializable

@Serializable
data class BaselineEntry(val id: String, val hash: String)
