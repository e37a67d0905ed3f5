/*
 * Scrolls a lazy list back to its first item, jumping instantly when reduced motion is on and
 * animating otherwise.
 */
package chat.noko.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State

suspend fun scrollToTop(listState: LazyListState, reduceMotionState: State<Boolean>) {
        if (reduceMotionState.value) {
            listState.scrollToItem(index = 0)
        } else {
            listState.animateScrollToItem(index = 0)
        }
    }
