package chat.noko.ui.screens

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.runtime.State

// Crossfade transition spec for an AnimatedContent keyed on a Boolean
// target state. Sizes are animated without clipping.
//
// When `reduceMotion` is true, the fades take no time (instant swap).
internal fun reduceMotionTransition(
    reduceMotionState: State<Boolean>,
): AnimatedContentTransitionScope<Boolean>.() -> ContentTransform = {
    if (reduceMotionState.value) {
        // Only the fades are zeroed here. SizeTransform keeps its default size animation spec in
        // this branch too, so a size change still animates.
        fadeIn(tween(0)) togetherWith fadeOut(tween(0)) using SizeTransform(clip = false)
    } else if (targetState) {
        // Switching to true: longer fade-in, started after a 60 ms delay.
        fadeIn(tween(220, delayMillis = 60)) togetherWith fadeOut(tween(140)) using SizeTransform(clip = false)
    } else {
        // Switching to false: short fades with no delay.
        fadeIn(tween(90)) togetherWith fadeOut(tween(60)) using SizeTransform(clip = false)
    }
}
