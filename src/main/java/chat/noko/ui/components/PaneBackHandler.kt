package chat.noko.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.backhandler.BackHandler

/**
 * Whether this composable's pane is currently visible to the user.
 * Defaults to `true`.
 */
val LocalPaneVisible: androidx.compose.runtime.ProvidableCompositionLocal<Boolean> =
    androidx.compose.runtime.compositionLocalOf { true }

/**
 * Routes back navigation through one callback: the same [onBack] drives
 *  - [androidx.compose.ui.backhandler.BackHandler] (system back), and
 *  - [RegisterSwipeBack] (interactive edge-swipe).
 *
 * Both are only active while [enabled] is set and the pane is visible
 * according to [LocalPaneVisible].
 */
@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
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
