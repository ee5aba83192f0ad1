/*
 * Moves a pager straight to the target page, with no scroll animation.
 */
package de.aldevo.duckdo.mobile.ui

import androidx.compose.foundation.pager.PagerState

private suspend fun scrollToTargetPage(pager: PagerState, target: Int) {
    pager.scrollToPage(target)
}
