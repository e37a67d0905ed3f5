/*
 * Holds the small composable pieces a message bubble slots in: a regenerate icon, an animated
 * "auto format" footer and a pair of swipe arrows. Each is a property of an object, created once
 * on first access and shared by every caller. Every label comes from shared string resources, so
 * visible text and accessibility descriptions follow the locale. The pieces share no state and
 * need no call order.
 */
package chat.noko.ui.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.NavigateBefore
import androidx.compose.material.icons.automirrored.filled.NavigateNext
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.rounded.SendTimeExtension
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.bubble_auto_format
import chat.noko.shared.resources.bubble_regenerate
import chat.noko.shared.resources.bubble_swipe_next
import chat.noko.shared.resources.bubble_swipe_previous
import org.jetbrains.compose.resources.stringResource

internal object MessageBubbleSlots {
    /**
     * Its content description makes the icon readable by screen readers; the tint is the color
     * scheme's foreground for error-container surfaces.
     */
    val regenerateIconLambda: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Refresh,
            contentDescription = stringResource(Res.string.bubble_regenerate),
            tint = MaterialTheme.colorScheme.onErrorContainer,
        )
    }

    /**
     * The AnimatedVisibilityScope receiver lets this lambda be passed as AnimatedVisibility
     * content, though the body uses none of the scope's members.
     */
    val animatedFooterLambda: @Composable AnimatedVisibilityScope.() -> Unit = {
        Row(
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // A null content description marks the icon as decorative, so accessibility services
            // skip it and read only the label beside it.
            Icon(
                imageVector = Icons.Rounded.SendTimeExtension,
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
            )
            // Puts a fixed 3 dp gap between the 12 dp icon and the label.
            Spacer(Modifier.size(3.dp))
            Text(
                text = stringResource(Res.string.bubble_auto_format),
                color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }

    /**
     * AutoMirrored icons flip in right-to-left layouts, so "previous" points toward the reading
     * start in any locale; 16 dp keeps both arrows the same size.
     */
    val swipePreviousIconLambda: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.NavigateBefore,
            contentDescription = stringResource(Res.string.bubble_swipe_previous),
            modifier = Modifier.size(16.dp),
        )
    }

    /**
     * Matches the previous arrow's 16 dp size and mirroring so the pair looks the same on both
     * sides.
     */
    val swipeNextIconLambda: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.NavigateNext,
            contentDescription = stringResource(Res.string.bubble_swipe_next),
            modifier = Modifier.size(16.dp),
        )
    }
}
