/*
 * Decides which notes the phone may materialize during sync and which local notes it drops because
 * the Mac no longer has them. covers first filters by the kind that NoteIds.kind reads from the
 * id. For daily notes it also applies a date floor to the day key from NoteIds.dayKey.
 * deletedOnMac keeps only local entries of a deletable kind that are missing remotely and whose
 * hash still equals the stored baseline, so notes edited on the phone since the baseline are never
 * reported as deleted.
 */
package de.aldevo.duckdo.mobile.core

/** Der Scope des Mobile-Syncs: welche Notizen das Telefon materialisieren darf und welche
 * Löschungen vom Mac übernommen werden. */
object SyncScope {
    /** Die angefragten Notiz-Arten (`kinds`, kommagetrennt). */
    const val REQUESTED = "sub,daily,tpl"

    /** Der Default, wenn keine `kinds` vorliegen. */
    private val legacyKinds = setOf("page", "zettel")

    /** Die Arten, deren Löschung auf dem Mac übernommen wird. */
    private val deletableKinds = setOf("sub", "daily", "tpl")

    /** Deckt der Scope die Notiz [id]? [kinds] ist die Whitelist der Arten, `null` heißt: es gilt der
     * Legacy-Default. Tagesnotizen ohne gültigen Tages-Schlüssel oder vor [dailyFrom]
     * (`YYYY-MM-DD`) sind nicht gedeckt. */
    fun covers(id: String, kinds: List<String>?, dailyFrom: String?): Boolean {
        val kind = NoteIds.kind(id)
        // A null list falls back to page and zettel, while a non-null but empty list covers
        // nothing; duplicate kinds are harmless because the list becomes a set.
        if (kind !in (kinds?.toSet() ?: legacyKinds)) return false
        if (kind == "daily") {
            // A daily id without a valid day key is never covered, whatever the kinds list says.
            val key = NoteIds.dayKey(id) ?: return false
            // The string comparison works as a date comparison because both sides have the
            // YYYY-MM-DD shape; with dailyFrom 2024-03-01, the key 2024-02-28 sorts lower and is
            // excluded.
            if (dailyFrom != null && key < dailyFrom) return false
        }
        return true
    }

    /** Die Ids der lokalen Notizen löschbarer Art, die remote fehlen und deren Hash noch dem
     * Baseline-Stand entspricht (also lokal seitdem unverändert sind). */
    fun deletedOnMac(
        local: List<NoteEntry>,
        remoteIds: Set<String>,
        baselines: Map<String, String>,
    ): List<String> = local.filter { NoteIds.kind(it.id) in deletableKinds }
        .filter { it.id !in remoteIds && baselines[it.id] == it.hash }
        .map { it.id }
}
