/*
 * Animates a pager back one page from its current page, suspending meanwhile.
 */
package de.aldevo.duckdo.mobile.ui

import androidx.compose.foundation.pager.PagerState

private suspend fun scrollToPreviousPage(pager: PagerState) {
    pager.animateScrollToPage(pager.currentPage - 1)
}
