package de.aldevo.duckdo.mobile.core

import java.security.MessageDigest
import java.text.Normalizer

/**
 * Note content fingerprints: the SHA-256 of the note text after line-ending and NFC normalisation.
 */
object NoteHash {
    /** Line-ending + Unicode (NFC) normalisation. */
    fun normalize(text: String): String =
        Normalizer.normalize(text.replace("\r\n", "\n").replace("\r", "\n"), Normalizer.Form.NFC)

    /** Lower-hex SHA-256 of the normalised text, UTF-8 encoded. */
    fun hash(text: String): String {
        // Normalising first gives CRLF and LF text, and composed and decomposed accents, the same
        // hash.
        val digest = MessageDigest.getInstance("SHA-256").digest(normalize(text).toByteArray(Charsets.UTF_8))
        // Each of the 32 bytes becomes two hex digits, giving 64 characters.
        return digest.joinToString("") { "%02x".format(it) }
    }
}
