package chat.noko.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.MoreHoriz
import androidx.compose.material3.ButtonGroupMenuState
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.common_more
import org.jetbrains.compose.resources.stringResource

// Shared composable lambda instances used by NokoToggleGroup.
object ComposableSingletonsNokoToggleGroupKt {
  /**
   * Icon shown inside the overflow button. The button has no text, so common_more supplies the
   * label that screen readers read out.
   */
  internal val `lambda$_1134794056`: @Composable () -> Unit = composableLambdaInstance(
      -1134794056,
      false,
      @Composable {
        // Resolved during composition, so the label follows locale changes.
        val moko1 = stringResource(Res.string.common_more)
        Icon(
          imageVector = Icons.Rounded.MoreHoriz,
          contentDescription = moko1,
        )
      },
  ) as @Composable () -> Unit

  // Overflow button that toggles the group's menu.
  @OptIn(ExperimentalMaterial3ExpressiveApi::class)
  internal val `lambda$667026306`: @Composable (ButtonGroupMenuState) -> Unit =
      composableLambdaInstance(
          667026306, false,
      ) @Composable { menu: ButtonGroupMenuState ->
        FilledTonalIconButton(
            onClick = {
              if (menu.isShowing) menu.dismiss() else menu.show()
            },
            content = ComposableSingletonsNokoToggleGroupKt.`lambda$_1134794056`,
        )
      } as @Composable (ButtonGroupMenuState) -> Unit

  /**
   * The null contentDescription marks this check mark as decorative, so accessibility services
   * skip it instead of reading out an icon name.
   */
  internal val `lambda$_1091636188`: @Composable () -> Unit = composableLambdaInstance(
      -1091636188,
      false,
      @Composable {
        Icon(
          imageVector = Icons.Rounded.Check,
          contentDescription = null,
        )
      },
  ) as @Composable () -> Unit
}
