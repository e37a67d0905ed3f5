package chat.noko.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material3.ButtonGroupMenuState
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.common_more
import org.jetbrains.compose.resources.stringResource

// Shared composable lambda instances used by NokoToggleGroup.
object NokoToggleGroupSlots {
  /**
   * Icon shown inside the overflow button. The button has no text, so common_more supplies the
   * label that screen readers read out.
   */
  internal val overflowIcon: @Composable () -> Unit = {
    // Resolved during composition, so the label follows locale changes.
    Icon(
      imageVector = Icons.Rounded.MoreHoriz,
      contentDescription = stringResource(Res.string.common_more),
    )
  }

  // Overflow button that toggles the group's menu.
  @OptIn(ExperimentalMaterial3ExpressiveApi::class)
  internal val overflowIndicator: @Composable (ButtonGroupMenuState) -> Unit = { menu ->
    FilledTonalIconButton(
      onClick = {
        if (menu.isShowing) menu.dismiss() else menu.show()
      },
      content = overflowIcon,
    )
  }

  /**
   * The null contentDescription marks this check mark as decorative, so accessibility services
   * skip it instead of reading out an icon name.
   */
  internal val checkIcon: @Composable () -> Unit = {
    Icon(
      imageVector = Icons.Rounded.Check,
      contentDescription = null,
    )
  }
}
