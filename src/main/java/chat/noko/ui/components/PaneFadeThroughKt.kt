@file:JvmName("PaneFadeThroughKt")

package chat.noko.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import kotlinx.coroutines.launch

/** Remember + drive one pane's cross-pane transition. */
@Composable
fun rememberPaneFadeThrough(
    selectedTab: Int,
    paneCount: Int = 4,
    chatPane: Int = 1,
): PaneFadeThrough {
    val state = remember { PaneFadeThrough(selectedTab, paneCount, chatPane) }
    // Alpha uses the effects curve, the pop-in rise the spatial one.
    val fadeSpec = MaterialTheme.motionScheme.defaultEffectsSpec<Float>()
    val popSpec = MaterialTheme.motionScheme.defaultSpatialSpec<Float>()
    LaunchedEffect(selectedTab) {
        // Skips the first launch, where selectedTab equals the initial pane, and any repeat of the
        // current target.
        if (selectedTab == state.fadeTo) return@LaunchedEffect
        // Anchor opacity at the CURRENT per-pane values so a mid-transition
        // change continues from what's on screen instead of snapping every
        // pane to 0/1.
        for (pane in 0 until paneCount) {
            // Must run before fadeFrom, fadeTo and tabFade change, because paneAlpha reads them.
            state.paneAlphaStart[pane] = state.paneAlpha(pane)
        }
        // A target that is already partly visible appears at full size
        // instead of growing.
        state.popFromScale = if (state.paneAlphaStart[selectedTab] > 0.01f) 1f else 0.92f
        state.fadeFrom = state.fadeTo
        state.fadeTo = selectedTab
        // At 0 every pane's alpha equals its anchored start, so nothing jumps.
        state.tabFade.snapTo(0f)
        state.popIn.snapTo(0f)
        // Runs beside the fade; a new selectedTab cancels both.
        launch { state.popIn.animateTo(1f, popSpec) }
        state.tabFade.animateTo(1f, fadeSpec)
    }
    return state
}
