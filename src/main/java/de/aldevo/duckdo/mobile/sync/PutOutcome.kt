package de.aldevo.duckdo.mobile.sync

/** Result of pushing a note to the server. */
sealed class PutOutcome {
    /** Accepted; [hash] is the new hash the server reports. */
    data class Written(val hash: String) : PutOutcome()

    /** The server copy differs; [hash] and [text] describe the server's version. */
    data class Conflict(val hash: String, val text: String) : PutOutcome()

    /** The server does not know this note. */
    data object UnknownNote : PutOutcome()
}
