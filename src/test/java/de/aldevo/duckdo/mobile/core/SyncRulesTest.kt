/*
 * Tests the sync decisions that need no network. SyncPlanner turns local and remote manifests plus
 * the last agreed hashes into one action per id. SyncMerge joins a base text with both sides'
 * texts, and SyncScope picks which ids take part and which local notes count as deleted on the
 * other side.
 */
package de.aldevo.duckdo.mobile.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The sync's pure decisions: the plan per note, the three-way merge, the scope and deletions. */
class SyncRulesTest {

    /**
     * Only id and hash vary; the other fields are fixed.
     */
    private fun entry(id: String, hash: String) = NoteEntry(id, id, hash, 0, 0.0)

    @Test
    fun planComparesBothSidesWithTheBaseline() {
        // Against the base, b changed only remotely and c only locally, d changed on both sides,
        // and a matches on both. e and f have no base and exist on one side only.
        val plan = SyncPlanner.plan(
            local = listOf(entry("a", "1"), entry("b", "1"), entry("c", "2"), entry("d", "1"), entry("e", "1")),
            remote = listOf(entry("a", "1"), entry("b", "2"), entry("c", "1"), entry("d", "2"), entry("f", "1")),
            base = mapOf("b" to "1", "c" to "1", "d" to "0"),
        )
        // One action per id, listed in id order.
        assertEquals(
            listOf(
                SyncAction.InSync("a"), SyncAction.Pull("b"), SyncAction.Push("c"),
                SyncAction.Conflict("d"), SyncAction.NewLocal("e"), SyncAction.NewRemote("f"),
            ),
            plan,
        )
    }

    @Test
    fun mergeTakesTheChangedSideAndWeavesSeparateEdits() {
        // When one side still equals the base, the other side wins whole. When both changed
        // different lines, the edits are woven line by line.
        assertEquals("phone", SyncMerge.merge("base", "base", "phone"))
        assertEquals("mac", SyncMerge.merge("base", "mac", "base"))
        assertEquals("A\nb\nC", SyncMerge.merge("a\nb\nc", "A\nb\nc", "a\nb\nC"))
        // A deletion on the phone and an edit on the Mac both survive.
        assertEquals("a\nB", SyncMerge.merge("a\nb\nc", "a\nB\nc", "a\nb"))
    }

    @Test
    fun mergeOfOneRegionKeepsTheMacAndAppendsThePhonesNewLines() {
        // Both sides changed the same line: the second argument's line stays and the third's
        // follows it.
        assertEquals("a\nx\ny", SyncMerge.merge("a\nb", "a\nx", "a\ny"))
        // Without a baseline both insertions stand, the Mac's first.
        assertEquals("m\np", SyncMerge.merge(null, "m", "p"))
    }

    @Test
    fun scopeFiltersKindsAndOldDailiesAndDeletesOnlyUntouchedNotes() {
        // With no kind list, page ids are covered and sub ids are not, and an empty list covers no
        // sub ids either. With daily listed, a daily note counts only from the given cutoff day
        // on.
        assertTrue(SyncScope.covers("page/x", null, null))
        assertFalse(SyncScope.covers("sub/a/b", null, null))
        assertFalse(SyncScope.covers("sub/a/b", emptyList(), null))
        assertTrue(SyncScope.covers("daily/2024-03-01", listOf("daily"), "2024-03-01"))
        assertFalse(SyncScope.covers("daily/2024-02-28", listOf("daily"), "2024-03-01"))
        // Only sub/a/b is reported, being absent remotely and unchanged since its baseline.
        // daily/d was edited, tpl/t still exists remotely, and page/p is left out although it is
        // absent and unchanged.
        assertEquals(
            listOf("sub/a/b"),
            SyncScope.deletedOnMac(
                local = listOf(entry("sub/a/b", "h"), entry("daily/d", "edited"), entry("page/p", "h"), entry("tpl/t", "h")),
                remoteIds = setOf("tpl/t"),
                baselines = mapOf("sub/a/b" to "h", "daily/d" to "old", "page/p" to "h", "tpl/t" to "h"),
            ),
        )
    }
}
