package chat.noko.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.GraphicsLayerScope
import kotlinx.coroutines.launch

/**
 * Fade-through between content panes. The outgoing pane fades out over the
 * first 35 % of the fade, the incoming one fades in over the remaining 65 %
 * and grows from [popFromScale] to full size. When the Chat pane is on
 * either side (`chatPane` carries its index), the incoming pane fades in
 * across the whole fade instead.
 */

/** Per-pane driver output: selection fade-through state plus composition
 *  park detection. Apply [applyTo] on each pane's graphicsLayer. */
@Stable
class PaneFadeThrough internal constructor(
    initialPane: Int,
    private val paneCount: Int,
    private val chatPane: Int,
) {
    /** 0 → 1 across the fade. At ≥ 0.35 the OUT-pane has finished decaying. */
    internal val tabFade = Animatable(1f)

    /** 0 → 1 rise of the incoming pane. */
    internal val popIn = Animatable(1f)

    /**
     * Indexed by pane, so pane must lie in 0 until paneCount. It starts all zero, and with tabFade
     * at 1 the initial pane still reads alpha 1 and every other pane 0.
     */
    internal val paneAlphaStart = FloatArray(paneCount)
    var fadeFrom by mutableIntStateOf(initialPane); internal set
    var fadeTo by mutableIntStateOf(initialPane); internal set
    internal var popFromScale by mutableFloatStateOf(0.92f)

    /** Current alpha of [pane] for this frame (read during layer placement).
     *  Selection opacity is anchored at each pane's pre-fade alpha
     *  ([paneAlphaStart]). Hard sources (0 / 1) make the curves: out fades
     *  over the first 35 %, in rides 35 → 100 over the remaining 65 %. */
    fun paneAlpha(pane: Int): Float {
        val start = paneAlphaStart[pane]
        return if (pane == fadeTo) {
            // With the Chat pane on either side the incoming pane fades in
            // across the whole fade instead of waiting for the out-pane.
            val involvesChatPane =
                fadeFrom == chatPane || fadeTo == chatPane
            // Otherwise the rise waits until tabFade passes 0.35; at 0.675, local is 0.5.
            val local = if (involvesChatPane) {
                tabFade.value
            } else {
                ((tabFade.value - 0.35f) / 0.65f).coerceIn(0f, 1f)
            }
            // Rises from the anchored alpha, so start 0.4 at local 0.5 gives 0.7.
            start + (1f - start) * local
        } else {
            // Every pane other than fadeTo decays here, not just fadeFrom; start 1 at tabFade
            // 0.175 gives 0.5.
            start * (1f - (tabFade.value / 0.35f).coerceIn(0f, 1f))
        }
    }

    /** Apply alpha + the incoming pane's landing scale. */
    fun applyTo(scope: GraphicsLayerScope, pane: Int) {
        scope.alpha = paneAlpha(pane)
        when (pane) {
            fadeTo -> {
                // With popFromScale 0.92 and popIn 0.5 the scale is 0.96.
                val scale = popFromScale + (1f - popFromScale) * popIn.value
                scope.scaleX = scale
                scope.scaleY = scale
            }
        }
    }

    /** Composition-park: true once another pane is selected AND this pane
     *  has fully faded → stop rendering it at all. */
    fun paneParked(pane: Int, selectedTab: Int): Boolean =
        selectedTab != pane && fadeTo != pane && paneAlpha(pane) <= 0.001f
}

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
