/*
 * Keeps a composable slot lambda in a property of an object, so every caller shares one instance
 * created once on first access; it shows the localized user-message preview text.
 */
package chat.noko.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.explore_submit_preview_user_message
import org.jetbrains.compose.resources.stringResource

internal object ChatPreviewCardSlots {
    /**
     * The text is capped at one line with 12 dp padding on all sides, so longer text is cut off at
     * the end, since no overflow option is set.
     */
    val previewUserMessageLambda: @Composable () -> Unit = {
        Text(
            stringResource(Res.string.explore_submit_preview_user_message),
            modifier = Modifier.padding(12.dp),
            maxLines = 1,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
