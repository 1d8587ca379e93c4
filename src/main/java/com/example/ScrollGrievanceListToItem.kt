package com.example

import androidx.compose.foundation.lazy.LazyListState

/**
 * Suspends until the scroll animation finishes, so call it from a coroutine.
 */
suspend fun scrollGrievanceListToItem(
    state: LazyListState,
    index: Int
) {
    // Scroll smoothly inside the list to the item at the given index
    state.animateScrollToItem(index = index)
}
