package chat.noko.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import chat.noko.shared.resources.Res
import chat.noko.shared.resources.common_back
import org.jetbrains.compose.resources.stringResource

// Shared composable lambda instances used by NokoScreenScaffold.
object NokoScreenScaffoldSlots {
  /**
   * Empty RowScope content, held once so every use passes the same object.
   */
  internal val emptyActions: @Composable RowScope.() -> Unit = {}

  /**
   * Back icon. Its label comes from the common_back resource, so screen readers announce it in the
   * current locale.
   */
  internal val backIcon: @Composable () -> Unit = {
    Icon(
      imageVector = nokoBackIcon,
      contentDescription = stringResource(Res.string.common_back),
    )
  }
}
