package chat.noko.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.backhandler.BackHandler

/**
 * Whether this composable's pane is currently visible to the user.
 * Defaults to `true`.
 */
val LocalPaneVisible: ProvidableCompositionLocal<Boolean> =
    compositionLocalOf { true }

/**
 * Routes back navigation through one callback: the same [onBack] drives
 *  - [BackHandler] (system back), and
 *  - [RegisterSwipeBack] (interactive edge-swipe).
 *
 * Both are only active while [enabled] is set and the pane is visible
 * according to [LocalPaneVisible].
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun PaneBackHandler(
    enabled: Boolean,
    onBack: () -> Unit,
) {
    // This defaults to true, so a handler with no provider above it depends only on enabled.
    val paneVisible = LocalPaneVisible.current
    // Both handlers get the same condition, so system back and edge-swipe are always on or off
    // together.
    BackHandler(enabled = enabled && paneVisible, onBack = onBack)
    RegisterSwipeBack(enabled = enabled && paneVisible, onBack = onBack)
}
