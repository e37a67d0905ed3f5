package chat.noko.ui.util

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.runtime.Stable
import androidx.compose.runtime.mutableStateListOf

/** The ids picked in a list's multi-select mode; the mode is on while any is picked. */
@Stable
class SelectionModeState {
    private val selected = mutableStateListOf<String>()
    val isActive: Boolean get() = selected.isNotEmpty()
    val selectedIds: List<String> get() = selected.toList()
    fun isSelected(id: String): Boolean = id in selected
    fun toggle(id: String) {
        if (!selected.remove(id)) selected.add(id)
    }
    fun clear() = selected.clear()
}

fun motionFadeIn(reduce: Boolean, durationMillis: Int): EnterTransition =
    if (reduce) EnterTransition.None else fadeIn(tween(durationMillis))

fun motionFadeOut(reduce: Boolean, durationMillis: Int): ExitTransition =
    if (reduce) ExitTransition.None else fadeOut(tween(durationMillis))

/** The plan's name for the account card; a missing tier is the free plan. */
fun accountPlanLabel(tier: String?): String =
    tier?.takeIf { it.isNotBlank() }?.replaceFirstChar { it.uppercase() } ?: "Free"
